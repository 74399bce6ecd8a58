package com.ibm.jsse2;

import java.security.GeneralSecurityException;

/*
 * The bulk ciphers that records can be protected with.
 */
final class CipherSuites {

    static final CipherSuite NULL_BULK_CIPHER = new CipherSuite(null, 0, false);

    /*
     * A bulk cipher: its JCE transformation, IV size and kind.
     */
    static final class CipherSuite {

        final String transformation;
        final int ivSize;
        final boolean isBlockCipher;

        // whether CipherFactory can make this cipher here
        final boolean available;

        CipherSuite(String transformation, int ivSize, boolean isBlockCipher) {
            this.transformation = transformation;
            this.ivSize = ivSize;
            this.isBlockCipher = isBlockCipher;
            this.available = transformation == null || canMake(transformation);
        }

        private static boolean canMake(String transformation) {
            try {
                CipherFactory.getCipher(transformation);
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return transformation;
        }
    }
}
