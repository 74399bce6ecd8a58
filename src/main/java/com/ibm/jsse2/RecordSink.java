package com.ibm.jsse2;

/*
 * Receives the record bytes that an InputRecord delivers.
 */
interface RecordSink {

    void accept(byte[] buf, int offset, int length);
}
