/*
 * Builds a PKIX trust manager over the Java runtime's cacerts store through PkixTrustProvider and
 * prints how many issuers it accepts. It then sends two application-data records through a TLS 1.2
 * AES-CBC record path and reads them back. Sending computes each record's HMAC with one RecordMac,
 * appends it to the content, encrypts both with one BulkCipher and writes a five-byte header
 * before the ciphertext into one stream. Receiving uses a second BulkCipher and RecordMac built
 * from the same keys, and an InputRecord that reads one record and decrypts it with decryptRecord.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * A trust manager over the JDK's cacerts through the provider, then two
 * application-data records sealed, framed, read back and checked.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        KeyStore cacerts = KeyStore.getInstance(
                new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", new PkixTrustProvider());
        tmf.init(cacerts);
        // The factory hands out a single trust manager, so index 0 is the one built over cacerts.
        X509Certificate[] issuers = ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers();
        System.out.println("Accepted issuers: " + issuers.length);
        if (issuers.length > 0) {
            System.out.println("First issuer: " + issuers[0].getSubjectX500Principal());
        }

        ProtocolVersion tls12 = ProtocolVersion.TLS12;
        CipherSuites.CipherSuite aes = new CipherSuites.CipherSuite("AES/CBC/NoPadding", 16, true);
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        SecretKey macKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
        BulkCipher sealer = BulkCipher.create(tls12, aes, key, null, null, true);
        RecordMac sendMac = new RecordMac("HmacSHA256", macKey, tls12);

        // each record: header, then the content and its MAC, encrypted with an explicit IV and padding
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        for (String text : new String[] { "Hello from the first record", "And from the second" }) {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            // Room for the 5-byte header, a 16-byte explicit IV, the content, the 32-byte
            // HMAC-SHA256 value and up to 16 bytes of padding, e.g. 5 + 16 + 27 + 32 + 16 = 96 for
            // the first text.
            byte[] buf = new byte[5 + 16 + plain.length + 32 + 16];
            System.arraycopy(plain, 0, buf, 5, plain.length);
            // The MAC covers only the content at offset 5; passing false advances the sender's
            // sequence number, so the receiving MAC must see the records in the same order.
            byte[] mac = sendMac.compute((byte) 23, buf, 5, plain.length, false);
            System.arraycopy(mac, 0, buf, 5 + plain.length, mac.length);
            // Encrypts content and MAC from offset 5 and returns the sealed length, IV and padding
            // included: 27 + 32 = 59 bytes pad to 64, and the 16-byte IV makes 80.
            int length = sealer.encrypt(buf, 5, plain.length + mac.length, (byte) 23);
            buf[0] = 23;
            buf[1] = tls12.major;
            buf[2] = tls12.minor;
            // Big-endian 16-bit length of the sealed fragment, e.g. 80 becomes 0x00 0x50.
            buf[3] = (byte) (length >> 8);
            buf[4] = (byte) length;
            wire.write(buf, 0, 5 + length);
        }

        // A null IV suits TLS 1.2, where each record carries its own IV.
        BulkCipher opener = BulkCipher.create(tls12, aes, key, null, null, false);
        RecordMac receiveMac = new RecordMac("HmacSHA256", macKey, tls12);
        ByteArrayInputStream in = new ByteArrayInputStream(wire.toByteArray());
        InputRecord record = new InputRecord();
        // Two reads for the two records written; each is read and decrypted before the next, so
        // the receiving MAC's sequence number steps as the sender's did.
        for (int i = 1; i <= 2; i++) {
            record.read(in, null);
            record.decryptRecord(receiveMac, opener);
            System.out.println("Record " + i + ": " + new String(record.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
