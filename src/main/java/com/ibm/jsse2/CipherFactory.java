/*
 * Hands out JCE ciphers by transformation name and one process-wide SecureRandom for the record
 * layer.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/*
 * Makes the JCE objects the record layer uses.
 */
final class CipherFactory {

    private static final SecureRandom secureRandom = new SecureRandom();

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // A new Cipher on each call, so callers never share cipher state.
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        return secureRandom;
    }
}
