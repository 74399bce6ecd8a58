package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

final class BulkCipher
{
    static final BulkCipher NULL_CIPHER;

    private static final Debug debug;

    // the protocol version in use
    private final ProtocolVersion protocolVersion;

    // Cipher object
    private final Cipher cipher;

    // secret key in use
    private final SecretKey key;

    // block size of cipher operation, or zero if stream cipher
    private int blockSize;

    private final boolean blockMode;

    private SecureRandom random;

    private AlgorithmParameterSpec paramSpec;

    private SequenceCounter sequence;

    static final int TAG_LENGTH = 16;

    private static Hashtable<Integer, IvParameterSpec> ivCache;

    private static final String[] strings;

    static {
        strings = new String[] {
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))
        };
        NULL_CIPHER = new BulkCipher();
        debug = Debug.getInstance(decode(toChars("")));
    }

    /**
     * Null cipher.
     */
    private BulkCipher() {
        protocolVersion = ProtocolVersion.DEFAULT;
        cipher = null;
        blockMode = false;
        key = null;
    }

    private BulkCipher(ProtocolVersion protocolVersion, CipherSuites.CipherSuite algorithm, SecretKey key,
            IvParameterSpec iv, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException {
        try {
            this.protocolVersion = protocolVersion;

            cipher = CipherFactory.getCipher(algorithm.transformation);
            this.key = key;
           
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            
            this.blockMode = algorithm.isBlockCipher;

            if (random == null) {
                random = CipherFactory.getSecureRandom();
            }
            this.random = random;
            
            //
            // decryption from TLS 1.1 on uses an all-zero IV when none is given
            //
            if (iv == null 
                    && algorithm.ivSize != 0
                    && mode == Cipher.DECRYPT_MODE
                    && protocolVersion.version >= ProtocolVersion.TLS11.version) {
                iv = getZeroIv(algorithm.ivSize);
            }
            this.paramSpec = iv;
            
            if (!isAeadCipher(cipher)) {
                cipher.init(mode, key, this.paramSpec, random);
      
                if (debug != null &&
                                Debug.isOn(strings[14])) {
                    
                    System.out.println(strings[13] + algorithm.transformation
                        + strings[12] + cipher.getProvider());
                }
            } else { // AEAD cipher
                byte[] dummyAad = new byte[] {1, 1, 1, 1, 1, 1};
                GCMParameterSpec gcmParameterSpec =
                    new GCMParameterSpec(TAG_LENGTH * 8, new byte[0]);
                cipher.init(mode, key, gcmParameterSpec);
                cipher.updateAAD(dummyAad, 0, dummyAad.length);
            }
    
            this.blockSize = cipher.getBlockSize();
            //
            // a block size of 1 means a stream cipher
            //
            if (this.blockSize == 1) {
                this.blockSize = 0;
            }
            
            if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                if (isAeadCipher(cipher)) {
                    sequence = new SequenceCounter();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new NoSuchAlgorithmException(
                    strings[11] + algorithm, e);
        } catch (ExceptionInInitializerError e) {
            throw new NoSuchAlgorithmException(
                    strings[11] + algorithm, e);
        }
    }

    static BulkCipher create(ProtocolVersion protocolVersion, CipherSuites.CipherSuite algorithm, 
            SecretKey key, IvParameterSpec iv, SecureRandom secureRandom, boolean encrypt) throws NoSuchAlgorithmException {
        if (algorithm.available == false) {
            throw new NoSuchAlgorithmException(strings[21]
                + algorithm);
        }
        if (algorithm == CipherSuites.NULL_BULK_CIPHER) {
            return BulkCipher.NULL_CIPHER;
        }
        return new BulkCipher(protocolVersion, algorithm, key, iv,
                                                        secureRandom, encrypt);
    }

    //
    // Returns a cached all-zero IV of the given size.
    //
    private static IvParameterSpec getZeroIv(int blockSize) {
        if (ivCache == null) {
            // lazy creation of ivcache
            ivCache = new Hashtable<Integer, IvParameterSpec>(5);
        }
        Integer key = blockSize;
        IvParameterSpec iv;
        iv = ivCache.get(key);
        if (iv == null) {
            iv = new IvParameterSpec(new byte[blockSize]);
            ivCache.put(key, iv);
        }
        return iv;
    }

    /**
     * Encrypts in place and returns the length of the encrypted data.
     */
    int encrypt(byte m[], int offset, int len, byte contentType) {
        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAead(m, offset, len, contentType);
        }

        try {
            if (blockSize != 0) {
                // TLS 1.1, need an explicit IV.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);

                    System.arraycopy(m, offset, m, offset + iv.length, len);
                    System.arraycopy(iv, 0, m, offset, iv.length);
                    len += iv.length;
                }
                len = addPadding(m, offset, len, blockSize);
            }
            if (debug != null && Debug.isOn(strings[0])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[8]
                    + len);

                dumpHex(hd, m, offset, len);
            }

            int newLen = cipher.update(m, offset, len, m, offset);
            if (newLen != len) {
                // catching buffer overflow problem
                throw new RuntimeException(strings[7] + cipher.getProvider().getName());
            }

            return newLen;
        } catch (ShortBufferException e) {
            // catching buffer overflow problem
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /** Encrypt the content of a ByteBuffer.
     * 
     * The content of the ByteBuffer will be modified.
     * position will be the start of the ciphertext, and the limit
     * will be set to the end of the ciphertext.<br>
     * Note that the data between limit and capacity will be modified.
     */
    int encrypt(ByteBuffer bb, Byte contentType) {
        int len = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return encryptAeadBuffer(bb, contentType.byteValue());
        }

        try {
            int pos = bb.position();
            if (blockSize != 0) {
                // TLS 1.1, need an explicit IV.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    byte[] iv = new byte[blockSize];
                    random.nextBytes(iv);

                    byte[] tmp = null;
                    int limit = bb.limit();
                    if (bb.hasArray()) {
                        int offset = bb.arrayOffset();
                        byte[] array = bb.array();
                        // insert iv.
                        System.arraycopy(array, pos + offset, array,
                                         pos + offset + iv.length, limit - pos);
                        // adjust visible length.
                        bb.limit(limit + iv.length);
                    } else {
                        tmp = new byte[limit - pos];
                        bb.get(tmp, 0, limit - pos);
                        bb.position(pos + iv.length);
                        bb.limit(limit + iv.length);
                        bb.put(tmp);
                    }
                    bb.position(pos);
                    bb.put(iv);
                    bb.position(pos);
                }
                len = addPadding(bb, blockSize);
                bb.position(pos);
            }
            if (debug != null && Debug.isOn(strings[0])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                System.out.println(strings[8]
                    + len);
                dumpHex(hd, bb);
                bb.position(pos);
            }

            ByteBuffer src = bb.duplicate();
            int len2 = cipher.update(src, bb);
            if (bb.position() != src.position()) {
                throw new RuntimeException(strings[10]);
            }

            if (len2 != len) {
                // catching buffer overflow problem
                throw new RuntimeException(strings[7] + cipher.getProvider().getName());
            }

            return len2;
        } catch (ShortBufferException e) {
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    }

    int encryptAeadBuffer(ByteBuffer bb,
                          byte contentType) {

        int pos = bb.position();
        int len = bb.remaining();
        int limit = bb.limit();

        // generate explicit nonce
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        
        // compute the additional authentication data for AEAD cipher
        byte[] aad = buildAad(sequence.getBytes(),
                                        contentType,
                                        len);
        // compute the nonce spec
        byte[] staticIv = ((IvParameterSpec)paramSpec).getIV();
        byte[] nonceSpec = buildNonce(staticIv, nonce);
                                             
        // prepare the plain text buffer        
        byte[] plaintext = new byte[limit - pos];
        for (int i = 0; i < plaintext.length; i++) {
            plaintext[i] = bb.get(pos + i);
        }

        if (debug != null && Debug.isOn(strings[0])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[5]);

            System.out.println(strings[3]);
            dumpHex(hd, nonceSpec);

            System.out.println(strings[2]);
            dumpHex(hd, aad);

            System.out.println(strings[6] + len);
            dumpHex(hd, plaintext);
        }
        
        // create complete output        
        byte[] ciphertext = new byte[(limit - pos) + TAG_LENGTH];
        
        GCMParameterSpec gcmParameterSpec =
            new GCMParameterSpec(TAG_LENGTH * 8, nonceSpec);
        
        // init the cipher object
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);
            
            // update the AAD
            cipher.updateAAD(aad, 0, aad.length);
            
            cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
            
            if (debug != null && Debug.isOn(strings[0])) {
                HexDumpEncoder hd = new HexDumpEncoder();
                System.out.println(strings[4]);
                dumpHex(hd, ciphertext);
            }
        } catch (Exception e) {
            throw new RuntimeException(strings[1] + e.getMessage());
        }
    
        // combine the explicit nonce and encrypted block
        byte[] fragment = new byte[ciphertext.length + nonce.length];
        System.arraycopy(nonce, 0, fragment, 0, nonce.length);
        System.arraycopy(ciphertext, 0, fragment, nonce.length,
                            ciphertext.length);
        sequence.increment();
        
        pos += fragment.length;
        bb.limit(pos);
        bb.position(pos - fragment.length);        
        bb.put(fragment, 0, fragment.length);
        bb.position(pos);
        return fragment.length;
    }    

    /**
     * Decrypts in place and returns the length of the plaintext.
     */
    int decrypt(byte m[], int offset, int len, int tagLen,
                byte contentType) throws BadPaddingException {
        if (cipher == null) {
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAead(m, offset, len, contentType);
        }

        try {
            int newLen = cipher.update(m, offset, len, m, offset);

            if (newLen != len) {
                // catching buffer overflow problem
                throw new RuntimeException(
                        strings[7] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[0])) {
                HexDumpEncoder hd = new HexDumpEncoder();

                dumpHex(hd, m, offset, newLen);
            }

            if (blockSize != 0) {
                newLen = checkPadding(m, offset, newLen, tagLen, blockSize, protocolVersion);

                // TLS 1.1, need to exclude the IV.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[25]);
                    }
                    System.arraycopy(m, offset + blockSize, m, offset,
                                                        newLen - blockSize);
                    newLen -= blockSize;
                }
            }

            return newLen;
        } catch (ShortBufferException e) {
            // catching buffer overflow problem
            throw new ArrayIndexOutOfBoundsException(e.toString());
        }
    }

    /**
     * Decrypt a ByteBuffer in place.
     * 
     * Returns the length of the plaintext.
     */
    int decrypt(ByteBuffer bb, int tagLen,
                byte contentType) throws BadPaddingException {
        int len = bb.remaining();
        if (cipher == null) {
            bb.position(bb.limit());
            return len;
        }

        if (isAeadCipher(cipher)) {
            return decryptAeadBuffer(bb, contentType);
        }

        try {
            int pos = bb.position();
            ByteBuffer src = bb.duplicate();
            int newLen = cipher.update(src, bb);

            if (newLen != len) {
                // catching buffer overflow problem
                throw new RuntimeException(strings[7] + cipher.getProvider().getName());
            }

            if (debug != null && Debug.isOn(strings[0])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    System.out.println(strings[26] + newLen);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    hd.encodeBuffer(bb.duplicate().position(pos), bo);
                    System.out.println(bo.toString(strings[27]));

                } catch (IOException ioe) {
                }
            }

            if (blockSize != 0) {
                bb.position(pos);
                newLen = checkPadding(bb, tagLen, blockSize, protocolVersion);

                // TLS 1.1, need to exclude the IV.
                if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
                    if (newLen < blockSize) {
                        throw new BadPaddingException(strings[25]);
                    }
                    int limit = bb.limit();
                    byte[] tmp = null;
                    if (bb.hasArray()) {
                        int offset = bb.arrayOffset();
                        byte[] array = bb.array();
                        System.arraycopy(array, pos + offset + blockSize,
                                         array, pos + offset,
                                         limit - pos - blockSize);
                                         bb.limit(limit - blockSize);
                    } else {
                        tmp = new byte[limit - pos - blockSize];
                        bb.position(pos + blockSize);
                        bb.get(tmp);
                        bb.position(pos);
                        bb.put(tmp);
                                         bb.limit(limit - blockSize);
                    }
                    bb.position(bb.limit());
                    newLen -= blockSize;
                }
            }


            return newLen;
        } catch (ShortBufferException e) {
            RuntimeException exc = new RuntimeException(e.toString());
            exc.initCause(e);
            throw exc;
        }
    }

    /* Add standard Padding to the buffer.
     * The last byte of the padding contains the number of padding bytes added.
     */
    private static int addPadding(byte[] buf, int offset, int len,
                int blockSize) {

        int newlen = len + 1;

        /*
         * Calculate the pad length. (minimum 1 byte pad length)
         */
        if (newlen % blockSize != 0) {
           newlen += blockSize - 1;
           newlen -= newlen % blockSize;
        }

        byte pad = (byte)(newlen - len);

        /*
         * The buffer must already have room for the padding.
         */
        if (buf.length < newlen + offset) {
            // catching buffer overflow problem
            throw new IllegalArgumentException(strings[9]);
        }

        int i = offset + len;

        for (int j = 0; j < pad; j++) {
            buf[i++] = (byte)(pad - 1);
        }
        return newlen;
    }


    /* Add standard Padding to the buffer.
     * The last byte of the padding contains the number of padding bytes added.
     */
    private static int addPadding(ByteBuffer bb,
                int blockSize) {

        int len = bb.remaining();
        int pos = bb.position();
        int newlen = len + 1;

        /*
         * Calculate the pad length. (minimum 1 byte pad length)
         */
        if (newlen % blockSize != 0) {
           newlen += blockSize - 1;
           newlen -= newlen % blockSize;
        }

        byte pad = (byte)(newlen - len);

        bb.limit(pos + newlen);

        int i = pos + len;

        for (int j = 0; j < pad; j++) {
            bb.put(i++, (byte)(pad - 1));
        }
        bb.position(i);
        bb.limit(i);
        return newlen;
    }

    /*
     * Counts the bytes that differ from and equal the given value.
     * The range is cycled over until 257 bytes have been checked,
     * so the work done does not depend on the padding length.
     */
    private static int[] countMatches(byte[] bytes, int offset, int len, byte value) {
        // Edge case for missing padding.
        if (len <= 0) {
            throw new RuntimeException(strings[32]);
        }

        // The returned value: result[0]: unequals; result[1]: equals.
        int[] result = new int[] {0, 0};

        int checked = 0;
        while (checked <= 256) {
            for (int i = 0; i < len && checked <= 256; i++, checked++) {
                if (bytes[offset + i] != value) {
                    result[0]++;        // Not equals.
                } else {
                    result[1]++;        // Equals.
                }
            }
        }

        return result;
    }

    /*
     * Counts the remaining bytes that differ from and equal the given value.
     * The remaining bytes are cycled over until 257 bytes have been checked,
     * so the work done does not depend on the padding length.
     */
    private static int[] countMatches(ByteBuffer padding, byte value) {
        // Edge case for missing padding.
        if (!padding.hasRemaining()) {
            throw new RuntimeException(strings[28]);
        }

        // The returned value: result[0]: unequals; result[1]: equals.
        int[] result = new int[] {0, 0};

        padding.mark();

        int checked = 0;
        while (checked <= 256) {
            for (; padding.hasRemaining() && checked <= 256; checked++) {
                if (padding.get() != value) {
                    result[0]++;        // Not equals.
                } else {
                    result[1]++;        // Equals.
                }
            }

            // reset to the marked position.
            padding.reset();
        }

        return result;
    }

    /*
     * check the padding and return the length of content
     */
    private static int checkPadding(byte[] buf, int offset, int len,
                        int tagLen, int blockSize, ProtocolVersion protocolVersion)
                        throws BadPaddingException {

        int pad = buf[offset + len - 1] & 0xFF;
        int newlen = len - (pad + 1);

        /*
         * The padding leaves no room for the MAC; the bytes are still
         * checked before failing.
         */
        if ((newlen - tagLen) < 0) {
            countMatches(buf, offset, len, (byte)(pad & 0xFF));

            throw new BadPaddingException(strings[23] + pad);
        }

        int[] results = countMatches(buf, offset + newlen, pad + 1, (byte)(pad&0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[24]);
            }
        } else {    // SSLv3
            if (pad > blockSize) {
                throw new BadPaddingException(strings[22]);
            }
        }

        // return the length of the content
        return newlen;
    }

    /*
     * check the padding and return the length of content
     */
    private static int checkPadding(ByteBuffer bb, int tagLen, int blockSize,
                ProtocolVersion protocolVersion) throws BadPaddingException {

        int len = bb.remaining();
        int pos = bb.position();

        int pad = bb.get(pos + len - 1) & 0x0FF;
        int newlen = len - (pad + 1);

        /*
         * The padding leaves no room for the MAC; the bytes are still
         * checked before failing.
         */
        if ((newlen - tagLen) < 0) {
            countMatches(bb.duplicate(), (byte)(pad & 0xFF));

            throw new BadPaddingException(strings[23] + pad);
        }

        int[] results = countMatches(bb.duplicate().position(
                        pos + newlen), (byte)(pad&0xFF));
        if (protocolVersion.version >= ProtocolVersion.TLS10.version) {
            if (results[0] != 0) {
                throw new BadPaddingException(strings[24]);
            }
        } else {    // SSLv3
            if (pad > blockSize) {
                throw new BadPaddingException(strings[22]);
            }
        }

        bb.position(pos + newlen);
        bb.limit(pos + newlen);

        // return the length of the content
        return newlen;
    }



    byte [] finish(byte out[]) {
        try {
            return cipher.doFinal(out);
        } catch (Exception ex) {
        }
        return null;
    }

    /*
     * Releases any resources held by the bulk cipher.
     */
    void release() {
        try {
            if (cipher != null)
                cipher.doFinal();
        } catch (Exception e) {
        }
        try {
            if ((key != null) && (key instanceof P11Key)) {
                if (debug != null &&
                                Debug.isOn(strings[14])) {
                    System.out.println(strings[30]);
                }
                ((P11Key)key).rm();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Return whether the cipher is a block cipher
     */
    boolean isBlockMode() {
        return blockMode;
    }

    /*
     * Return whether the cipher is null
     */
    boolean isNull() {
        return (cipher == null);
    }

    /**
     * Returns whether the fragment is long enough for the known data.
     */
    boolean hasEnoughData(int knownDataLen, int computedFragLen) {
        if (!blockMode) {
            if (computedFragLen < knownDataLen) {
                return false;
            }
            return true;
        }

        if (computedFragLen % blockSize != 0) {
            return false;
        }

        // ensure at least a block of minimum MAC size after the known data
        int chunkSize = knownDataLen + 1;
        if (chunkSize < blockSize) {
            chunkSize = blockSize;
        }
        // the explicit IV takes one more block
        if (protocolVersion.version >= ProtocolVersion.TLS11.version) {
            chunkSize += blockSize;
        }
        if (computedFragLen < chunkSize) {
            return false;
        }

        return true;
    }

    /*
     * Encrypts the content of the array in place with the AEAD cipher.
     *
     * The result is the explicit nonce followed by the ciphertext and the tag;
     * its length is returned.
     */
    private int encryptAead(byte m[], int offset, int len, byte contentType) {
        // get the plaintext
        byte[] plaintext = new byte[len];
        System.arraycopy(m, offset, plaintext, 0, len);

        // generate explicit nonce
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);

        // compute the additional authentication data for AEAD cipher
        byte[] aad = buildAad(sequence.getBytes(), 
                                                contentType,
                                                len);

        // compute the nonce spec
        byte[] staticIv = ((IvParameterSpec)paramSpec).getIV();
        byte[] nonceSpec = buildNonce(staticIv, nonce);

        if (debug != null && Debug.isOn(strings[0])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[5]);

            System.out.println(strings[3]);
            dumpHex(hd, nonceSpec);

            System.out.println(strings[2]);
            dumpHex(hd, aad);

            System.out.println(strings[6] + len);
            dumpHex(hd, plaintext);
        }

        // ciphertext followed by the tag
        byte[] ciphertext = new byte[len + TAG_LENGTH];

        GCMParameterSpec gcmParameterSpec =
            new GCMParameterSpec(TAG_LENGTH*8, nonceSpec);

        // init the cipher object
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec);

            if (debug != null && Debug.isOn(strings[14])) {
                System.out.println(
                        strings[13] + cipher.getAlgorithm() +
                        strings[12] + cipher.getProvider());
            }
    
            // update the AAD
            cipher.updateAAD(aad, 0, aad.length);

            // operation
            cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[1]
                                       + e.getMessage());
        }

        // combine the explicit nonce and encrypted block
        byte[] fragment = new byte[ciphertext.length + nonce.length];
        System.arraycopy(nonce, 0, fragment, 0, nonce.length);
        System.arraycopy(ciphertext, 0, fragment, nonce.length,
                            ciphertext.length);

        // update original buffer
        System.arraycopy(fragment, 0, m, offset, fragment.length);

        if (debug != null && Debug.isOn(strings[0])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[33]
                                + ciphertext.length);
            dumpHex(hd, ciphertext);
        }

        sequence.increment();

        return fragment.length;
    }

    /**
     * Decrypt the content of a ByteBuffer in place.
     *
     * Returns the length of the plaintext.
     */
    private int decryptAeadBuffer(ByteBuffer bb,
                byte contentType) {

        int pos = bb.position();
        int limit = bb.limit();

        // analyze the message
        byte[] nonce = new byte[8];
        if (limit - pos < nonce.length + TAG_LENGTH) {
            throw new RuntimeException(
                    "Insufficient buffer remaining for AEAD cipher fragment");
        }
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = bb.get(pos + i);
        }

        // compute the nonce spec
        byte[] staticIv = ((IvParameterSpec)paramSpec).getIV();
        byte[] nonceSpec = buildNonce(staticIv, nonce);

        // compute the ciphertext length
        int cipheredLength = limit - pos - nonce.length - TAG_LENGTH;

        // compute the additional authentication data
        byte[] aad = buildAad(sequence.getBytes(),
                                        contentType,
                                        cipheredLength);

        byte[] ciphertext = new byte[cipheredLength + TAG_LENGTH];
        byte[] plaintext = new byte[cipheredLength];

        // ciphertext and tag follow the explicit nonce
        for (int i = 0; i < (cipheredLength + TAG_LENGTH); i++) {
            ciphertext[i] = bb.get(pos + nonce.length + i);
        }

        // decryption         
        try {
            GCMParameterSpec gcmParameterSpec =
                new GCMParameterSpec(TAG_LENGTH*8, nonceSpec);
    
            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
            if (debug != null && Debug.isOn(strings[14])) {
                System.out.println(
                        strings[13] + cipher.getAlgorithm() +
                        strings[12] + cipher.getProvider());
            }

            // update the AAD
            cipher.updateAAD(aad, 0, aad.length);

            // operation
            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[18]
                                        + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[0])) {        
            HexDumpEncoder hd = new HexDumpEncoder();
            System.out.println(strings[15]);

            System.out.println(strings[16]);
            dumpHex(hd, nonceSpec);

            System.out.println(strings[19]);
            dumpHex(hd, aad);

            System.out.println(strings[17] + plaintext.length);
            dumpHex(hd, plaintext);
        }

        // the plaintext replaces the nonce at the head of the buffer.
        bb.put(plaintext, 0, cipheredLength);
        bb.limit(pos + cipheredLength);

        sequence.increment();

        return cipheredLength;
    }

    /**
     * Decrypt the content in place; the explicit nonce and the tag are
     * removed.
     */
    private int decryptAead(byte m[], int offset, int len,
                byte contentType) throws BadPaddingException {

        // analyze the message
        if (len < 8 + TAG_LENGTH) {
            throw new BadPaddingException(
                    "Insufficient buffer remaining for AEAD cipher fragment");
        }
        byte[] blob = new byte[len];
        System.arraycopy(m, offset, blob, 0, blob.length);

        byte[] nonce = new byte[8];
        System.arraycopy(blob, 0, nonce, 0, nonce.length);

        // compute the nonce spec
        byte[] staticIv = ((IvParameterSpec)paramSpec).getIV();
        byte[] nonceSpec = buildNonce(staticIv, nonce);

        byte[] ciphertext = new byte[blob.length - nonce.length];
        System.arraycopy(blob, nonce.length, ciphertext, 0,
                            ciphertext.length);

        // compute the additional authentication data
        byte[] aad = buildAad(sequence.getBytes(), 
                                                contentType,
                                                ciphertext.length - TAG_LENGTH);

        byte[] plaintext = new byte[ciphertext.length - TAG_LENGTH];

        if (debug != null && Debug.isOn(strings[0])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[15]);

            System.out.println(strings[16]);
            dumpHex(hd, nonceSpec);

            System.out.println(strings[19]);
            dumpHex(hd, aad);

            System.out.println(strings[20]
                                + ciphertext.length);
            dumpHex(hd, ciphertext);
        }

        // init the cipher object
        try {
            GCMParameterSpec gcmParameterSpec =
                new GCMParameterSpec(TAG_LENGTH*8, nonceSpec);

            cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);

            if (debug != null && Debug.isOn(strings[14])) {
                System.out.println(
                        strings[13] + cipher.getAlgorithm() +
                        strings[12] + cipher.getProvider());
            }

            // update the AAD
            cipher.updateAAD(aad, 0, aad.length);

            // operation
            cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
        } catch (Exception e) {
            throw new RuntimeException(strings[18]
                                        + e.getMessage());
        }

        if (debug != null && Debug.isOn(strings[0])) {
            HexDumpEncoder hd = new HexDumpEncoder();

            System.out.println(strings[17]
                                + plaintext.length);
            dumpHex(hd, plaintext);
        }

        // the plaintext replaces the nonce at the head of the buffer.
        len -= (nonce.length + TAG_LENGTH);
        System.arraycopy(plaintext, 0, m, offset, plaintext.length);

        sequence.increment();

        return len;
    }

    /**
     * Check if the cipher is a AEAD cipher.
     */
    private boolean isAeadCipher(Cipher c) {
        String algName = c.getAlgorithm();
        return algName.equalsIgnoreCase(strings[31]);
    }

    private byte[] buildAad(byte[] seq, byte type, int len) {
        // sequence number, content type, protocol version and length
        byte[] aad = new byte[13];
        System.arraycopy(seq, 0, aad, 0, seq.length);
        aad[8] = type;
        aad[9] = protocolVersion.major;
        aad[10] = protocolVersion.minor;
        aad[aad.length-2] = (byte)(len >> 8);
        aad[aad.length-1] = (byte)len;

        return aad;
    }

    private byte[] buildNonce(byte[] staticIv, byte[] nonce) {
        // the fixed IV followed by the 8-byte explicit nonce
        byte[] nonceSpec = new byte[12];
        int fixedIvLength = staticIv.length;

        System.arraycopy(staticIv, 0, nonceSpec, 0, fixedIvLength);
        System.arraycopy(nonce, 0, nonceSpec, fixedIvLength, nonce.length);

        return nonceSpec;
    }    
    //
    // Dump hex data
    //
    private static void dumpHex(HexDumpEncoder hd, byte[] b) {
        ByteArrayOutputStream outs =
            new ByteArrayOutputStream();
        if (b == null) {
            System.out.println(strings[29]);
        } else {
            try {
                hd.encodeBuffer(b, outs);
                System.out.println(outs.toString(strings[27]));
                outs.reset();
            } catch (IOException ioe) {
            }
        }
    }

    private static void dumpHex(HexDumpEncoder hd, byte[] b, int o, int l) {
        byte[] c = new byte[l];
        System.arraycopy(b, o, c, 0, l);
        dumpHex(hd, c);
    }

    private static void dumpHex(HexDumpEncoder hd, ByteBuffer b) {
        ByteArrayOutputStream outs =
            new ByteArrayOutputStream();
        if (b.limit() == 0) {
            System.out.println(strings[29]);
        } else {
            try {
                    hd.encodeBuffer(b, outs);
                System.out.println(outs.toString(strings[27]));
                outs.reset();
            } catch (IOException ioe) {
            }
        }
    }

    // first step of the string table decoding: single-character strings get their char masked
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x4d;
        return chars;
    }

    // second step of the string table decoding: each char is masked with a five-value key cycle
    private static String decode(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 42;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
}
