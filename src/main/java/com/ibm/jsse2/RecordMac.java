package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/*
 * The MAC of TLS records: an HMAC over the sequence number, the record
 * header and the content.
 */
final class RecordMac {

    static final RecordMac NULL_MAC = new RecordMac();

    private final Mac mac;
    private final ProtocolVersion version;
    private final SequenceCounter sequence = new SequenceCounter();

    // the hash's block size and its minimal padding
    private final int blockLength;
    private final int ivSize;

    private RecordMac() {
        mac = null;
        version = null;
        blockLength = 0;
        ivSize = 0;
    }

    RecordMac(String macAlgorithm, SecretKey key, ProtocolVersion version)
            throws NoSuchAlgorithmException, InvalidKeyException {
        mac = Mac.getInstance(macAlgorithm);
        mac.init(key);
        this.version = version;
        boolean longBlock = macAlgorithm.endsWith("384") || macAlgorithm.endsWith("512");
        blockLength = longBlock ? 128 : 64;
        ivSize = longBlock ? 17 : 9;
    }

    int macLength() {
        return mac == null ? 0 : mac.getMacLength();
    }

    int blockLength() {
        return blockLength;
    }

    int ivSize() {
        return ivSize;
    }

    /*
     * Computes the MAC of len bytes; the sequence number advances
     * unless the computation only needs doing (needsCompute).
     */
    byte[] compute(byte type, byte[] buf, int offset, int len, boolean needsCompute) {
        if (mac == null) {
            return new byte[0];
        }
        mac.update(sequence.getBytes());
        mac.update(type);
        mac.update(version.major);
        mac.update(version.minor);
        mac.update((byte) (len >> 8));
        mac.update((byte) len);
        mac.update(buf, offset, len);
        if (!needsCompute) {
            sequence.increment();
        }
        return mac.doFinal();
    }
}
