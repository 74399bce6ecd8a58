/*
 * Tests InputRecord. It covers reading TLS records from a stream and refusing bad headers, turning
 * an SSLv2 ClientHello into a TLS handshake record, handing consumed bytes to a sink, appending
 * and closing records, and undoing record protection with decryptRecord. The helpers frame, concat
 * and seal build the input bytes by hand. seal protects a record on the sending side, so each
 * decrypt test checks decryptRecord against an independently built record. Each test collects sink
 * output in its own delivered buffer, since JUnit Jupiter creates a new test instance for each
 * test method by default.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class InputRecordTest {

    /**
     * One key for every RecordMac in these tests, so tags computed by a sender match those checked
     * by a receiver.
     */
    private static final SecretKey MAC_KEY = new SecretKeySpec(BulkCipherTest.bytes(32, 11), "HmacSHA256");

    private final ByteArrayOutputStream delivered = new ByteArrayOutputStream();

    /**
     * Builds a 5-byte header (type, major, minor, big-endian 16-bit length) followed by the first
     * length bytes of body, so body must hold at least length bytes. For example, a length of 300
     * gives the header bytes 0x01 and 0x2C. Only the low 16 bits of length reach the header.
     */
    static byte[] frame(int type, int major, int minor, byte[] body, int length) {
        byte[] record = new byte[5 + length];
        record[0] = (byte) type;
        record[1] = (byte) major;
        record[2] = (byte) minor;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        System.arraycopy(body, 0, record, 5, length);
        return record;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Both directions use the same key, so an instance made with encrypt true and one made with
     * false form a matching pair.
     */
    private static BulkCipher aesCbc(boolean encrypt) throws NoSuchAlgorithmException {
        return BulkCipher.create(ProtocolVersion.TLS12, BulkCipherTest.AES_CBC, BulkCipherTest.AES_KEY, null, null, encrypt);
    }

    private static RecordMac hmac() throws GeneralSecurityException {
        return new RecordMac("HmacSHA256", MAC_KEY, ProtocolVersion.TLS12);
    }

    /**
     * The sink copies every range the record delivers into delivered, which the tests then compare
     * with the bytes they expect.
     */
    private InputRecord record() {
        InputRecord r = new InputRecord();
        r.setSink((buf, offset, length) -> delivered.write(buf, offset, length));
        return r;
    }

    private static InputRecord readFrom(InputRecord r, byte[] stream) throws IOException {
        r.read(new ByteArrayInputStream(stream), new ByteArrayOutputStream());
        return r;
    }

    // MAC by RecordMac.compute, then BulkCipher.encrypt, then the record header
    static byte[] seal(RecordMac mac, BulkCipher cipher, byte[] plain) {
        // The 80 spare bytes hold the 32-byte HMAC-SHA256 tag plus whatever encrypt adds. encrypt
        // works in place and returns the sealed length, which frame then uses both as the header
        // length and as the number of bytes to copy.
        byte[] buf = Arrays.copyOf(plain, plain.length + 80);
        byte[] tag = mac.compute((byte) 23, buf, 0, plain.length, false);
        System.arraycopy(tag, 0, buf, plain.length, tag.length);
        int length = cipher.encrypt(buf, 0, plain.length + tag.length, (byte) 23);
        return frame(23, 3, 3, buf, length);
    }

    @Test
    void readsTlsRecordsOneAfterAnother() throws IOException {
        InputRecord r = record();
        ByteArrayInputStream in = new ByteArrayInputStream(concat(
                frame(22, 3, 3, new byte[] { 1, 2, 3 }, 3), frame(23, 3, 1, new byte[] { 9, 8 }, 2)));
        // Each read(in, null) call consumes exactly one record, leaving in positioned at the next
        // one. The second record carries version 3.1 and is still accepted.
        r.read(in, null);
        assertEquals(22, r.getContentType());
        assertEquals(3, r.available());
        assertArrayEquals(new byte[] { 1, 2, 3 }, r.readAllBytes());
        r.read(in, null);
        assertEquals(23, r.getContentType());
        assertArrayEquals(new byte[] { 9, 8 }, r.readAllBytes());
    }

    @Test
    void badTlsRecordsAreRefused() {
        assertThrows(SSLException.class, () -> readFrom(record(), frame(23, 3, 4, new byte[1], 1)));
        assertThrows(SSLException.class, () -> readFrom(record(), frame(23, 2, 0, new byte[1], 1)));
        // The header claims 0x8215 = 130 * 256 + 21 = 33,301 bytes, one more than the maximum.
        byte[] tooLong = frame(23, 3, 3, new byte[0], 0);
        tooLong[3] = (byte) 0x82;       // 33,300 is the maximum
        tooLong[4] = (byte) 0x15;
        assertThrows(SSLException.class, () -> readFrom(record(), tooLong));
        // A header cut after two bytes gives EOFException. A full header with a short body, 9 of
        // the 15 bytes below, gives SSLException instead.
        assertThrows(EOFException.class, () -> readFrom(record(), new byte[] { 23, 3 }));
        byte[] cut = Arrays.copyOf(frame(23, 3, 3, new byte[10], 10), 9);
        assertThrows(SSLException.class, () -> readFrom(record(), cut));
    }

    @Test
    void sslv2ClientHelloIsConvertedToATlsHandshakeRecord() throws IOException {
        byte[] challenge = BulkCipherTest.bytes(16, 40);
        // The body holds a cipher-spec length of 9, a session-id length of 0 and a challenge
        // length of 16. Three 3-byte cipher specs and the challenge follow.
        byte[] body = concat(new byte[] { 0, 9, 0, 0, 0, 16 },
                new byte[] { 0, 0, 0x2F, 7, 0, (byte) 0xC0, 0, 0, 0x35 }, challenge);
        // The length byte is 31 + 3 = 34, which counts the message type and the two version bytes
        // after the 2-byte header.
        byte[] hello = concat(new byte[] { (byte) 0x80, (byte) (body.length + 3), 1, 3, 1 }, body);

        InputRecord r = readFrom(record(), hello);
        // The sink receives the SSLv2 message as it arrived, without its 2-byte header, even
        // though the record is converted.
        assertArrayEquals(Arrays.copyOfRange(hello, 2, hello.length), delivered.toByteArray());
        assertEquals(22, r.getContentType());

        // The converted random is the 16-byte challenge, right-aligned in 32 bytes behind 16 zero
        // bytes.
        byte[] random = concat(new byte[16], challenge);
        // The handshake length of 43 counts 2 version bytes, 32 random bytes, 1 session-id length
        // byte, 2 + 4 cipher-suite bytes and 2 compression bytes. Only the two specs whose first
        // byte is 0 survive, as 0x002F and 0x0035. The record length is 43 + 4 = 47.
        byte[] handshake = concat(new byte[] { 1, 0, 0, 43, 3, 1 }, random,
                new byte[] { 0, 0, 4, 0, 0x2F, 0, 0x35, 1, 0 });
        r.reset();      // back to the record header
        assertArrayEquals(concat(new byte[] { 22, 3, 1, 0, 47 }, handshake), r.readAllBytes());
    }

    @Test
    void otherSslv2MessagesAreRefused() {
        // This ClientHello carries version bytes 0,2 rather than 3,x. The next message has type 4
        // instead of 1.
        byte[] v2only = { (byte) 0x80, 12, 1, 0, 2, 0, 3, 0, 0, 0, 0, 7, 0, (byte) 0xC0 };
        assertThrows(SSLException.class, () -> readFrom(record(), v2only));
        byte[] serverHello = { (byte) 0x80, 3, 4, 0, 2 };
        assertThrows(SSLException.class, () -> readFrom(record(), serverHello));
    }

    @Test
    void deliversAppendsAndCloses() throws IOException {
        InputRecord r = readFrom(record(), frame(22, 3, 3, new byte[] { 1, 2, 3, 4, 5, 6 }, 6));
        // The two bytes read here, 1 and 2, reach the sink only at flushPending. The next read()
        // consumes 5, which the second flush delivers, leaving 6 unread.
        r.read(new byte[2], 0, 2);
        r.flushPending();
        r.advance(2);                   // skipped bytes are not delivered
        r.read();
        r.flushPending();
        assertArrayEquals(new byte[] { 1, 2, 5 }, delivered.toByteArray());

        InputRecord peer = readFrom(record(), frame(22, 3, 3, new byte[] { 7, 8 }, 2));
        // append moves the peer's unread 7 and 8 behind this record's 6, leaving the peer empty.
        r.append(peer);
        assertEquals(0, peer.available());
        assertArrayEquals(new byte[] { 6, 7, 8 }, r.readAllBytes());

        r.close();
        assertEquals(0, r.available());
        ByteArrayInputStream in = new ByteArrayInputStream(frame(22, 3, 3, new byte[1], 1));
        r.read(in, null);
        // 6 is the whole frame (5 header bytes + 1 body byte), so a closed record reads nothing
        // from the stream.
        assertEquals(6, in.available());
    }

    @Test
    void decryptRecordChecksTheMacOfASealedRecord() throws Exception {
        BulkCipher enc = aesCbc(true);
        BulkCipher dec = aesCbc(false);
        RecordMac sender = hmac();
        RecordMac receiver = hmac();

        // Both records go through the same sender and encrypter and come back through the same
        // receiver and decrypter, in the same order on both sides.
        ByteArrayInputStream in = new ByteArrayInputStream(concat(
                seal(sender, enc, "first".getBytes(StandardCharsets.US_ASCII)),
                seal(sender, enc, "second".getBytes(StandardCharsets.US_ASCII))));
        InputRecord r = record();
        for (String expected : new String[] { "first", "second" }) {
            r.read(in, null);
            r.decryptRecord(receiver, dec);
            assertEquals(expected, new String(r.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void decryptRecordRefusesTamperedRecords() throws Exception {
        // a changed byte under the MAC
        byte[] macOnly = seal(hmac(), BulkCipher.NULL_CIPHER, new byte[] { 1, 2, 3 });
        // Index 5 is the first body byte, so this flips the plaintext byte 2. NULL_CIPHER leaves
        // it readable, and only the MAC check can notice the change.
        macOnly[6] ^= 1;
        RecordMac receiver = hmac();
        assertThrows(BadPaddingException.class, () -> readFrom(record(), macOnly).decryptRecord(receiver, BulkCipher.NULL_CIPHER));

        // a changed padding byte
        BulkCipher enc = aesCbc(true);
        byte[] sealed = seal(hmac(), enc, new byte[4]);
        // Four plain bytes plus the 32-byte tag make 36, so padding fills the last 12 bytes of the
        // 48-byte ciphertext. In CBC, flipping a ciphertext bit flips the same bit of the next
        // block's plaintext. Flipping length - 18 therefore changes byte 14 of the final block,
        // which is padding.
        sealed[sealed.length - 18] ^= 1;
        BulkCipher dec = aesCbc(false);
        RecordMac fresh = hmac();
        assertThrows(BadPaddingException.class, () -> readFrom(record(), sealed).decryptRecord(fresh, dec));

        // too short for IV, MAC and padding
        byte[] tooShort = frame(23, 3, 3, new byte[32], 32);
        assertThrows(BadPaddingException.class, () -> readFrom(record(), tooShort).decryptRecord(fresh, dec));
    }

    @Test
    void nullMacAndNullCipherLeaveTheRecordAsItIs() throws Exception {
        // With both null transforms, no tag is stripped and no byte is changed.
        InputRecord r = readFrom(record(), frame(23, 3, 3, new byte[] { 4, 5 }, 2));
        r.decryptRecord(RecordMac.NULL_MAC, BulkCipher.NULL_CIPHER);
        assertArrayEquals(new byte[] { 4, 5 }, r.readAllBytes());
    }
}
