/*
 * Tests BulkCipher through its array and ByteBuffer encrypt and decrypt forms for the null cipher,
 * a stream cipher, and CBC before and from TLS 1.1, plus padding checks, length checks, key
 * release and unavailable ciphers. The seal and open helpers handle one record each, and most
 * tests pair an encrypting and a decrypting instance made from the same suite and key, so records
 * must be opened in the order they were sealed.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BulkCipherTest {

    static final CipherSuites.CipherSuite AES_CBC = new CipherSuites.CipherSuite("AES/CBC/NoPadding", 16, true);
    static final SecretKey AES_KEY = new SecretKeySpec(bytes(16, 7), "AES");
    private static final byte TYPE = 23;

    /**
     * Fixed test bytes, b[i] = seed + 31 i truncated to a byte, e.g. bytes(3, 1) is 1, 32, 63.
     */
    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (seed + i * 31);
        }
        return b;
    }

    private static BulkCipher cipher(ProtocolVersion version, CipherSuites.CipherSuite suite, SecretKey key,
            IvParameterSpec iv, boolean encrypt) throws NoSuchAlgorithmException {
        return BulkCipher.create(version, suite, key, iv, null, encrypt);
    }

    // encrypts the plaintext in an array with room for IV and padding, returns the ciphertext
    private static byte[] seal(BulkCipher c, byte[] plain) {
        // 64 spare bytes cover a 16-byte explicit IV plus up to a block of padding.
        byte[] buf = Arrays.copyOf(plain, plain.length + 64);
        return Arrays.copyOf(buf, c.encrypt(buf, 0, plain.length, TYPE));
    }

    private static byte[] open(BulkCipher c, byte[] sealed) throws BadPaddingException {
        // Decryption works in place, so the caller's array is cloned and stays usable.
        byte[] buf = sealed.clone();
        // The MAC length passed is 0; the result is the plaintext length with padding removed.
        return Arrays.copyOf(buf, c.decrypt(buf, 0, buf.length, 0, TYPE));
    }

    // the same plaintext sealed twice gives two different records, which open in order
    private static void assertTwoRecordsDifferAndOpen(BulkCipher enc, BulkCipher dec, byte[] plain, int sealedLength)
            throws BadPaddingException {
        byte[] first = seal(enc, plain);
        byte[] second = seal(enc, plain);
        assertEquals(sealedLength, first.length);
        // Equal ciphertexts would mean the IV did not change between records.
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(plain, open(dec, first));
        assertArrayEquals(plain, open(dec, second));
    }

    @Test
    void nullCipherPassesDataUnchanged() throws Exception {
        BulkCipher c = cipher(ProtocolVersion.TLS12, CipherSuites.NULL_BULK_CIPHER, null, null, true);
        // The null suite maps to the shared NULL_CIPHER.
        assertSame(BulkCipher.NULL_CIPHER, c);
        assertTrue(c.isNull());
        byte[] data = bytes(5, 1);
        assertArrayEquals(bytes(5, 1), seal(c, data));
        assertArrayEquals(bytes(5, 1), open(c, data));
        ByteBuffer bb = ByteBuffer.wrap(data);
        assertEquals(5, c.encrypt(bb, TYPE));
        // The ByteBuffer form consumes the data up to its limit.
        assertEquals(5, bb.position());
    }

    @Test
    void streamCipherRoundTrip() throws Exception {
        CipherSuites.CipherSuite rc4 = new CipherSuites.CipherSuite("ARCFOUR", 0, false);
        SecretKey key = new SecretKeySpec(bytes(16, 3), "ARCFOUR");
        BulkCipher enc = cipher(ProtocolVersion.TLS12, rc4, key, null, true);
        BulkCipher dec = cipher(ProtocolVersion.TLS12, rc4, key, null, false);
        assertFalse(enc.isBlockMode());
        assertFalse(enc.isNull());

        byte[] plain = "stream record".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = seal(enc, plain);
        // A stream cipher adds neither IV nor padding.
        assertEquals(plain.length, sealed.length);
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, open(dec, sealed));

        // the second record, in the ByteBuffer forms, continues the key stream
        ByteBuffer bb = ByteBuffer.wrap(plain.clone());
        assertEquals(plain.length, enc.encrypt(bb, TYPE));
        // Flipping resets the position to zero so decrypt reads what encrypt wrote.
        bb.flip();
        assertEquals(plain.length, dec.decrypt(bb, 0, TYPE));
        assertArrayEquals(plain, bb.array());
    }

    @Test
    void cbcFromTls11SendsRandomExplicitIvAndDecryptsWithZeroIv() throws Exception {
        // A null IV, since TLS 1.2 sends a random IV in each record.
        BulkCipher enc = cipher(ProtocolVersion.TLS12, AES_CBC, AES_KEY, null, true);
        BulkCipher dec = cipher(ProtocolVersion.TLS12, AES_CBC, AES_KEY, null, false);
        assertTrue(enc.isBlockMode());

        byte[] plain = bytes(20, 5);
        // explicit IV block, then 20 bytes padded to 32
        assertTwoRecordsDifferAndOpen(enc, dec, plain, 48);

        // the ByteBuffer forms, on a heap and on a direct buffer
        for (ByteBuffer bb : new ByteBuffer[] { ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64) }) {
            bb.put(plain).flip();
            // Encrypting writes past the old limit of 20 up to 48 bytes, so the capacity must hold
            // the IV and padding.
            assertEquals(48, enc.encrypt(bb, TYPE));
            assertEquals(48, bb.position());
            bb.flip();
            assertEquals(plain.length, dec.decrypt(bb, 0, TYPE));
            byte[] out = new byte[bb.limit()];
            bb.position(0);
            bb.get(out);
            assertArrayEquals(plain, out);
        }
    }

    @Test
    void cbcBeforeTls11ChainsTheGivenIvAcrossRecords() throws Exception {
        // DESede has 8-byte blocks, so 13 bytes pad to 16, with no explicit IV before TLS 1.1.
        CipherSuites.CipherSuite des3 = new CipherSuites.CipherSuite("DESede/CBC/NoPadding", 8, true);
        SecretKey key = new SecretKeySpec(bytes(24, 9), "DESede");
        IvParameterSpec iv = new IvParameterSpec(bytes(8, 2));
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.SSL_3 }) {
            BulkCipher enc = cipher(version, des3, key, iv, true);
            BulkCipher dec = cipher(version, des3, key, iv, false);
            assertTwoRecordsDifferAndOpen(enc, dec, bytes(13, 4), 16);
        }
    }

    @Test
    void paddingIsCheckedOnDecryption() throws Exception {
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        byte[] plain = bytes(40, 6);    // padded with 8 bytes of 7

        // TLS: every padding byte must equal the length byte
        byte[] sealed = seal(cipher(ProtocolVersion.TLS10, AES_CBC, AES_KEY, iv, true), plain);
        // With a given IV TLS 1.0 sends no explicit IV, so sealed is 48 bytes; flipping byte 29 in
        // the second block flips plaintext byte 45 of the last block through CBC, a padding byte.
        sealed[sealed.length - 16 - 3] ^= 1;
        BulkCipher tls = cipher(ProtocolVersion.TLS10, AES_CBC, AES_KEY, iv, false);
        assertThrows(BadPaddingException.class, () -> open(tls, sealed));

        // SSLv3: only the length byte counts, and it may not pass the block size
        assertEquals(40, open(cipher(ProtocolVersion.SSL_3, AES_CBC, AES_KEY, iv, false), sealed).length);
        // Byte 31 maps to plaintext byte 47, the length byte: 7 ^ 0x20 = 39, more than the 16-byte
        // block.
        sealed[sealed.length - 16 - 1] ^= 0x20;
        BulkCipher ssl3 = cipher(ProtocolVersion.SSL_3, AES_CBC, AES_KEY, iv, false);
        assertThrows(BadPaddingException.class, () -> open(ssl3, sealed));

        // padding longer than the record leaves no room for the MAC
        byte[] shortRecord = seal(cipher(ProtocolVersion.TLS10, AES_CBC, AES_KEY, iv, true), bytes(3, 1));
        BulkCipher mac = cipher(ProtocolVersion.TLS10, AES_CBC, AES_KEY, iv, false);
        byte[] buf = shortRecord.clone();
        // The fourth argument is the MAC length, here 20.
        assertThrows(BadPaddingException.class, () -> mac.decrypt(buf, 0, buf.length, 20, TYPE));
    }

    @Test
    void hasEnoughDataCountsBlocksMacAndExplicitIv() throws Exception {
        BulkCipher tls12 = cipher(ProtocolVersion.TLS12, AES_CBC, AES_KEY, null, false);
        assertFalse(tls12.hasEnoughData(32, 50));       // not whole blocks
        assertFalse(tls12.hasEnoughData(32, 48));       // MAC and padding byte need 33, IV 16 more
        assertTrue(tls12.hasEnoughData(32, 64));
        BulkCipher tls10 = cipher(ProtocolVersion.TLS10, AES_CBC, AES_KEY, new IvParameterSpec(new byte[16]), false);
        // Without an explicit IV, 48 bytes suffice at TLS 1.0.
        assertTrue(tls10.hasEnoughData(32, 48));
        BulkCipher rc4 = cipher(ProtocolVersion.TLS12, new CipherSuites.CipherSuite("ARCFOUR", 0, false),
                new SecretKeySpec(bytes(16, 3), "ARCFOUR"), null, false);
        // A stream record needs at least the MAC length.
        assertFalse(rc4.hasEnoughData(20, 19));
        assertTrue(rc4.hasEnoughData(20, 20));
    }

    @Test
    void releaseRemovesATokenKey() throws Exception {
        TokenKey key = new TokenKey();
        // Release calls rm on the P11Key, which the flag records.
        cipher(ProtocolVersion.TLS12, AES_CBC, key, null, true).release();
        assertTrue(key.removed);

        // a record cut short leaves a part block in the cipher, so the final call fails
        TokenKey cut = new TokenKey();
        BulkCipher dec = cipher(ProtocolVersion.TLS12, AES_CBC, cut, null, false);
        // 5 bytes are not a whole AES block.
        assertThrows(RuntimeException.class, () -> open(dec, bytes(5, 1)));
        // The key is still removed after a failed decryption.
        dec.release();
        assertTrue(cut.removed);
    }

    @Test
    void unavailableCipherIsRefused() {
        CipherSuites.CipherSuite none = new CipherSuites.CipherSuite("NoSuchCipher/CBC/NoPadding", 16, true);
        // Availability is checked when the cipher is created.
        assertThrows(NoSuchAlgorithmException.class,
                () -> cipher(ProtocolVersion.TLS12, none, AES_KEY, null, true));
    }

    /**
     * A P11Key whose rm only sets a flag; it presents AES_KEY's bytes as a raw AES key.
     */
    private static final class TokenKey extends P11Key implements SecretKey {
        private static final long serialVersionUID = 1L;
        boolean removed;

        @Override
        public void rm() {
            removed = true;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

        @Override
        public byte[] getEncoded() {
            return AES_KEY.getEncoded();
        }
    }
}
