package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

class InputRecord extends ByteArrayInputStream implements Record {

    /*
     * Reads data from an input stream into SSL records held in this
     * buffer, checks and decrypts them, and converts SSLv2 client
     * hellos into TLS handshake records.
     */
    final static Debug   debug;

    /*
     * Whether the first record has already been read.
     */
    boolean      started;

    /*
     * Body of the SSLv2 client hello being read.
     */
    private byte fragment[];

    private ProtocolVersion version;
    private boolean closed;
    private boolean handshaking;

    /*
     * The sink that receives the delivered record bytes.
     */
    private RecordSink sink;

    /*
     * Tracking of input bytes, for demarcating record boundaries.
     */
    private int       bytesRead;
    private int       flushed;   // end of the data delivered to the sink
    private static final byte[] prefix;
    private static final String[] strings;

    static {
        String[] table = new String[31];
        table[0] = unmask(toChars(""));
        table[1] = unmask(toChars(""));
        table[2] = unmask(toChars(""));
        table[3] = unmask(toChars(""));
        table[4] = unmask(toChars(""));
        table[5] = unmask(toChars(""));
        table[6] = unmask(toChars(""));
        table[7] = unmask(toChars(""));
        table[8] = unmask(toChars(""));
        table[9] = unmask(toChars(""));
        table[10] = unmask(toChars(""));
        table[11] = unmask(toChars(""));
        table[12] = unmask(toChars(""));
        table[13] = unmask(toChars(""));
        table[14] = unmask(toChars(""));
        table[15] = unmask(toChars(""));
        table[16] = unmask(toChars(""));
        table[17] = unmask(toChars(""));
        table[18] = unmask(toChars(""));
        table[19] = unmask(toChars(""));
        table[20] = unmask(toChars(""));
        table[21] = unmask(toChars(""));
        table[22] = unmask(toChars(""));
        table[23] = unmask(toChars(""));
        table[24] = unmask(toChars(""));
        table[25] = unmask(toChars(""));
        table[26] = unmask(toChars(""));
        table[27] = unmask(toChars(""));
        table[28] = unmask(toChars(""));
        table[29] = unmask(toChars(""));
        table[30] = unmask(toChars(""));
        strings = table;
        debug = Debug.getInstance(unmask(toChars("")));
        prefix = new byte[]{};
    }

    /*
     * Make a record for reading from an input stream.
     */
    InputRecord() {
        super(new byte[16921]);
        setVersion(ProtocolVersion.DEFAULT);
        super.pos = 5;
        super.count = 5;
        flushed = pos;
        bytesRead = 0;
        fragment = null;
    }

    void setVersion(ProtocolVersion protocolVersion) {
        this.version = protocolVersion;
    }

     ProtocolVersion getVersion() {
        return version;
     }

    /*
     * Treat the next record read as the first one again.
     */
    void resetFirstRecord() {
        started = false;
    }

    boolean isHandshaking() {
        return handshaking;
    }

    void setHandshaking(boolean handshaking) {
        this.handshaking = handshaking;
    }

    /*
     * Returns the content type of the record previously read from
     * the data input stream.  This type is undefined until data
     * has been read, and ONLY if the full header has been read; as
     * well as after the record has been closed.
     */
    byte getContentType() {
        return buf[0];
    }

    /*
     * Set the destination's sink.
     */
    void setSink(RecordSink recordSink) {
        sink = recordSink;
    }

    RecordSink getSink() {
        return sink;
    }

    /*
     * Decrypt the data payload in the internal buffer unless the
     * cipher is null, then check the MAC.  Errors are collected and
     * only thrown after the MAC has been checked.
     */
    void decryptRecord(RecordMac mac, BulkCipher cipher) throws BadPaddingException {
        BadPaddingException bpe = null;
        int macLen = mac.macLength();

        int cipheredLength = count - 5;

        if (!cipher.isNull()) {
            if (!cipher.hasEnoughData(macLen, cipheredLength)) {
                throw new BadPaddingException(strings[8]);
            }

            try {
                count = 5 + cipher.decrypt(buf, 5,
                            cipheredLength, macLen, getContentType());
            } catch (BadPaddingException e) {
                bpe = e;
                //count unchanged
            }
        }

        if (macLen != 0) {
            int macOffset;              // offset to mac

            macOffset = count - macLen - 5;
            if (macOffset < 0) {
                macOffset = cipheredLength - macLen;
                // No mac present
                if (bpe == null) {
                    bpe = new BadPaddingException(strings[7]);
                }
            }

            count -= macLen;                        // subtract mac length
            boolean macError =
                checkMac(getContentType(), buf, 5,
                         macOffset, mac, false);

            if (macError && bpe == null) {
                bpe = new BadPaddingException(strings[6]);
            }

            if (cipher.isBlockMode()) {
                int extraLen = computeExtra(mac,
                        cipheredLength, macOffset);
                if (extraLen > buf.length) {
                    throw new RuntimeException(strings[5]);
                }
                checkMac(getContentType(), buf, 0,
                        extraLen, mac, true);
            }
        }

        if (bpe != null) {
            throw bpe;
        }
    }

    /*
     * Check the MAC; returns true if it does not match.
     */
    static boolean checkMac(byte type, byte[] buf, int offset, int len,
                   RecordMac mac, boolean needsCompute) {
        int macSize = mac.macLength();
        byte[] hash = mac.compute(type, buf, offset, len, needsCompute);
        if (hash == null || macSize != hash.length) {
            throw new RuntimeException(strings[9]);
        }
        return countMatches(buf, offset + len, hash)[0] != 0;
    }

    // Compares the tag with the buffer in fixed time.  Returns an array
    // whose first member is the count of differing bytes and whose
    // second member is the count of equal bytes.
    private static int[] countMatches(byte[] buf, int offset, byte[] tag) {
        int[] results = {0, 0};
        for (int i = 0; i < tag.length; i++) {
            if (buf[offset + i] != tag[i]) {
                results[0]++;
            } else {
                results[1]++;
            }
        }

        return results;
    }

    static int computeExtra(RecordMac mac, int cipheredLength,
            int macOffset) {

        int blockLen = mac.blockLength();
        int ivSize = mac.ivSize();

        return 1 + (int) (Math.ceil((cipheredLength + (13 - (blockLen - ivSize))) / (1.0 * blockLen))
                - Math.ceil((macOffset + (13 - (blockLen - ivSize))) / (1.0 * blockLen)))
                * mac.blockLength();
    }

    /* move the read position forward, counting the skipped data as delivered */
     void advance(int howMuch) {
          if (howMuch > 0) {
             pos += howMuch;
             flushed = pos;
        }
    }

    /*
     * Flush any remaining pending data to the destination.
     */
    void flushPending() {
        int howMuch = pos - flushed;
        if (howMuch > 0) {
            deliver(buf, flushed, howMuch);
            flushed = pos;
        }
    }

    private void deliver(byte buf[], int pos, int amount) {
        // save and write data
        if (debug != null && Debug.isOn(strings[1])) {
            try {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[2] + amount);
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                hd.encodeBuffer(new ByteArrayInputStream(buf, pos, amount),
                    bytesOut);
                System.out.println(bytesOut.toString(strings[0]));
            } catch (IOException e) { }
        }

        sink.accept(buf, pos, amount);
    }

    /*
     * Append a peer record's contents to this buffer.  Leaves pos
     * at the end of the existing data and the peer record as if
     * all had been read.
     */
    void append(InputRecord peer) throws IOException {

        /*
         * First, move any undelivered data that follows our records
         * to the next record boundary, to compress our data.
         */
        flushPending();
        if (pos > 5) {
            int howmuch = count - pos;
            if (howmuch != 0) {
                System.arraycopy(buf, pos, buf, 5, howmuch);
            }
            pos = 5;
            flushed = pos;
            count = 5 + howmuch;
        }

        /*
         * Try to grow this record to hold the full next packet
         */
        int newCount = count + peer.available();
        if (buf.length < newCount) {
            byte[] bigger = new byte[newCount];
            System.arraycopy(buf, 0, bigger, 0, count);
            buf = bigger;
        }

        /*
         * Copy in the peer record after the (compressed away)
         * portion of this one.
         */
        System.arraycopy(peer.buf, peer.pos, buf, count,
                         newCount - count);
        count = newCount;

        /*
         * Update flushed for the data the peer already delivered.
         */
        int howmuch = peer.flushed - peer.pos;
        if (pos == 5) {
            /* the delivered portion can be skipped as well */
            flushed += howmuch;
            peer.pos = peer.count;   // skip peer's whole buffer
        } else {
            throw new SSLProtocolException(strings[30]);
        }
    }

    /*
     * Make sure this record is closed (until it's re-opened).
     *
     * The "closed" flag is kept separately, so the byte array need
     * not be reallocated when the flag is cleared.
     */
    @Override
    public void close() {
        handshaking = false;
        closed = true;

        mark = 0;
        pos = 0;
        count = 0;
    }

    /*
     * Reads len bytes, or fewer if the stream ends first.
     */
    private int readInto(InputStream in,
                          byte[] buf, int offset, int len)
            throws IOException {
        int n, total = 0;

        while (total < len) {
            if ((n = in.read(buf, offset + total, len - total)) < 0) {
                return n;
            }

            if (debug != null && Debug.isOn(strings[29])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    ByteBuffer bb = ByteBuffer.wrap(buf, offset + total, n);
                    System.out.println(strings[28] + bb.remaining());
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(bb, bytesOut);
                    System.out.println(bytesOut.toString(strings[0]));
                } catch (IOException e) { }
            }

            total += n;

            // Increase the total bytes read.
            bytesRead += n;
        }

        return total;
    }

    void read(InputStream s, OutputStream o) throws IOException {
        if (closed) {
            return;
        }

        if (bytesRead < 5) {
            // read the rest of the record header
            int readAmount = readInto(s, buf, bytesRead,
                                      5 - bytesRead);

            if (readAmount == -1) {
                throw new EOFException(strings[3]);
            } else if (readAmount == -2) {
                bytesRead = 0;
                super.pos = 5;
                super.count = 5;
                flushed = pos;
                throw (SSLException)(new SSLException("").initCause
                        (new BufferUnderflowException()));
            } else if (bytesRead != 5) {
                throw new SSLProtocolException(strings[4] +
                        readAmount);
            }

            super.pos = 5;
            super.count = 5;
            flushed = pos;
        }

        if (started == false) {
            started = true;
            // TLS content types are 20 to 23
            if (buf[0] >= 20 &&
                buf[0] <= 23) {
                readTlsRecord(s, o);
            } else {
                readSslv2Record(s, o); // backlevel V2 hello messages
            }
        } else {
            readTlsRecord(s, o);
        }
    }

    static void checkVersion(ProtocolVersion version, boolean check2)
            throws SSLException {
        if (((version.major >= ProtocolVersion.MIN.major) &&
                ((version.minor&0xFF) <= (ProtocolVersion.MAX.minor&0xFF))) ||
                (check2 && (version.major == ProtocolVersion.SSL_2.major))) {
            return;
        }
        throw new SSLException(strings[15] + version);
    }

    /*
     * Most records will be regular TLS ones.  Read the
     * rest of the record.
     */
    private void readTlsRecord(InputStream s, OutputStream o)
            throws IOException {
        ProtocolVersion recordVersion =
            ProtocolVersion.fromBytes(buf[1], buf[2]);
        checkVersion(recordVersion, false);

        int packetLen = ((buf[3]&0x0ff) << 8) + (buf[4]&0x0ff);

        if (packetLen < 0 || packetLen > 33300) {
            throw new SSLProtocolException
                        (strings[17] +
                        packetLen + strings[21] + buf.length);
        }

        if (packetLen > (buf.length - 5)) {
            byte[] tmp = new byte[packetLen + 5];
            System.arraycopy(buf, 0, tmp, 0, 5);
            buf = tmp;
        }

        if (bytesRead < (packetLen + 5)) {
            readInto(s, buf, bytesRead, (packetLen + 5) - bytesRead);

            if ((bytesRead - 5) != packetLen) {
                SSLException e = new SSLException(strings[3]);

                if ((bytesRead - 5) < packetLen) {
                    // need to reset the "bytesRead" as the original
                    // error should be ignored.
                    bytesRead = 0;
                    super.pos = 0;
                    super.count = 0;
                    throw (SSLException)(e.initCause
                        (new BufferUnderflowException()));
                } else {
                    throw e;
                }
            }
        }


        if (bytesRead >= (packetLen + 5)) {
            super.count = packetLen + 5;
            bytesRead = 0;
        }

        if (debug != null && Debug.isOn(strings[22])) {
            if ((count < 0) || (count > 16916)) {
                System.out.println(
                    Thread.currentThread().getName() +
                    strings[19] + strings[18] + count);
            }
            System.out.println(
                    Thread.currentThread().getName()
                    + strings[20] + recordVersion +
                    " " + contentTypeName(getContentType()) +
                    strings[16] + available());
        }
    }

    /*
     * While most records will be regular TLS ones, we need to be
     * backward compatible with clients speaking SSLv2 ... and SSLv2
     * has a different record structure (header length is 2 bytes,
     * not 5).
     */
    private void readSslv2Record(InputStream s, OutputStream o)
            throws IOException {
        // SSLv2, there is no version number and two bytes for length
        if (((buf[0]&0x080) == 0x080) && (buf[2] == 1)) {
            // Get SS_Version.
            ProtocolVersion ver = ProtocolVersion.fromBytes(buf[3], buf[4]);
            if (ver == ProtocolVersion.SSL_2) {
                try {
                    writeBytes(o, prefix, 0, prefix.length);
                } catch (Exception ex) {
                    // ignore
                }
                throw new SSLException(strings[27]);
            }

            int packetLen =
                ((buf[0]&0x07f) << 8) + (buf[1]&0xff) - 3;
            if (packetLen < 0) {
                throw new SSLProtocolException(
                        "Invalid SSLv2 record length: " + packetLen);
            }

            // handle the V2 Client Hello message
            if (fragment == null) fragment = new byte[packetLen];

            if (bytesRead < packetLen + 5) {
                int readAmount = readInto(s, fragment,
                                          (bytesRead - 5),
                                          packetLen + 5 - bytesRead);

                if (readAmount < 0) {
                    if (readAmount == -2) {
                      // reset here, since code above expect >= 0 value
                      bytesRead = 0;
                      super.pos = 0;
                      super.count = 0;
                      throw (SSLException)(new SSLException("")
                                            .initCause(new BufferUnderflowException()));
                    }
                    throw new EOFException
                                    (strings[3]);
                }
                bytesRead = 0;

            }
            // deliver the raw message, then do the conversion
            deliver(buf, 2, 3);
            deliver(fragment, 0, packetLen);
            convertV2ClientHello(fragment);
            fragment = null;

            flushed = count;


            if (debug != null && Debug.isOn(strings[22])) {
                System.out.println( Thread.currentThread().getName()
                    + strings[24]
                    + contentTypeName(getContentType())
                    + strings[25] + available());
            }

        } else if (((buf[0]&0x080) == 0x080) && (buf[2] == 4)) {
            throw new SSLException(strings[26]);
        } else {
            // not a SSL2 ClientHello message; compare with the prefix
            for (int i = 0; i < prefix.length; i++) {
                if (buf[i] != prefix[i]) {
                    throw new SSLException(strings[23]);
                }
            }

            throw new SSLException(strings[26]);
        }
    }

     void writeBytes(OutputStream out, byte[] b, int offset, int len)
         throws IOException {
         // write the message
         out.write(b, 0, len);
         out.flush();
     }


    /*
     * Convert the body of a V2 client hello into a V3 handshake
     * record in the internal buffer.
     */
    private void convertV2ClientHello(byte hello[]) throws SSLException {
        if (hello.length < 6) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello message");
        }

        // lengths of the V2 message parts
        int cs_len = ((hello[0] & 0x0ff) << 8) + (hello[1] & 0x0ff);
        int sess_len = ((hello[2] & 0x0ff) << 8) + (hello[3] & 0x0ff);
        int rand_len = ((hello[4] & 0x0ff) << 8) + (hello[5] & 0x0ff);

        if ((cs_len % 3) != 0 || sess_len > 32 ||
                (6 + cs_len + sess_len + rand_len) > hello.length) {
            throw new SSLProtocolException("Invalid SSLv2 ClientHello message");
        }

        // make room for the converted message
        int needed = 11 + 32 + 1 + sess_len + 2 + (cs_len / 3) * 2 + 2;
        if (needed > buf.length) {
            byte[] tmp = new byte[needed];
            System.arraycopy(buf, 0, tmp, 0, 5);
            buf = tmp;
        }

        // record header and handshake header of the V3 message
        buf[0] = 22;

        buf[1] = buf[3];        // SS_Version
        buf[2] = buf[4];        // SS_Version

        buf[5] = 1;             // handshake message type

        buf[9] = buf[1];        // client version
        buf[10] = buf[2];

        count = 11;

        int rand_offset = 6 + cs_len + sess_len;

        // random number, padded or cut to 32 bytes
        if (rand_len < 32) {
            for (int i = 0; i < (32 - rand_len); i++) {
                buf[count++] = 0;
            }
            System.arraycopy(hello, rand_offset, buf, count, rand_len);
            count += rand_len;
        } else {
            System.arraycopy(hello, (rand_offset + (rand_len - 32)),
                             buf, count, 32);
            count += 32;
        }

        // SessionID
        int sess_offset = rand_offset - sess_len;
        buf[count++] = (byte) sess_len;
        System.arraycopy(hello, sess_offset, buf, count, sess_len);
        count += sess_len;

        // CipherSuites, keeping only those with a zero first byte
        int cs_offset = sess_offset - cs_len;
        int offset = count + 2;
        for (int i = 0; i < cs_len; i += 3) {
            if (hello[cs_offset + i] == 0) {
               buf[offset++] = hello[cs_offset + i + 1];
               buf[offset++] = hello[cs_offset + i + 2];
            }
        }

        int newCsLen = offset - (count + 2);

        // write the shorter CipherSuite vector
        buf[count++] = (byte) (newCsLen >>> 8);
        buf[count++] = (byte) newCsLen;
        count += newCsLen;

        // no compression
        buf[count++] = 1;
        buf[count++] = 0;

        // fix-up record and handshake message lengths
        buf[3] = (byte) ((count - 5) >>> 8);
        buf[4] = (byte) (count - 5);

        buf[6] = 0;
        buf[7] = (byte) ((count - 5 - 4) >>> 8);
        buf[8] = (byte) (count - 5 - 4);

        pos = 5; // start consumer at SSLv2 converted byte!
    }

    // map record type into  string
    static String contentTypeName(int type) {
        switch (type) {
        case 20:
            return strings[14];
        case 21:
            return strings[13];
        case 22:
            return strings[11];
        case 23:
            return strings[12];
        default:
            return strings[10] + type;
        }
    }

    // First step of restoring a string table entry
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x69;
        }
        return chars;
    }

    // Removes the repeating five-value mask from a string table entry
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 108;
                break;
            case 1:
                key = 78;
                break;
            case 2:
                key = 95;
                break;
            case 3:
                key = 27;
                break;
            default:
                key = 105;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
