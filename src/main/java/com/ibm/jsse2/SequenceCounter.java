/*
 * Counts records from zero and renders the count as eight big-endian bytes.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/*
 * A 64-bit record sequence number.
 */
final class SequenceCounter {

    private long value;

    byte[] getBytes() {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    void increment() {
        value++;
    }
}
