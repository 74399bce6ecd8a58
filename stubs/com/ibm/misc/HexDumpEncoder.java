/*
 * Stand-in for the platform's hex dump encoder, which no registry serves:
 * writes lines of an offset, 16 bytes in hex and their printable characters.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                sb.append(i < n ? String.format("%02X ", line[i]) : "   ");
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                sb.append(line[i] >= 0x20 && line[i] < 0x7F ? (char) line[i] : '.');
            }
            out.write(sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }

    public void encodeBuffer(byte[] buf, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(buf), out);
    }

    /**
     * Encodes the remaining bytes of the buffer.
     */
    public void encodeBuffer(ByteBuffer buf, OutputStream out) throws IOException {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        encodeBuffer(bytes, out);
    }
}
