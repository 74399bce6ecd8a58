/*
 * Stand-in for a key held on a PKCS#11 token, a device this project does not
 * rebuild: the token's provider hands in its keys as subclasses.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {

    private static final long serialVersionUID = 1L;

    /**
     * Removes the key from its token.
     */
    public abstract void rm();
}
