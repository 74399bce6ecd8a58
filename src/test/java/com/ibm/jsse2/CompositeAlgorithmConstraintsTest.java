/*
 * Tests CompositeAlgorithmConstraints built on an SSLEngine or SSLSocket, with and without an
 * allow list of signature algorithms, plus its shared permissive and restricted instances. The
 * allow-list tests show that listed names match regardless of case and that key-only checks ignore
 * the list. The SSLParameters test shows the engine's own constraints are consulted as well, so a
 * listed name can still be refused, and the last test shows which arguments are refused outright.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class CompositeAlgorithmConstraintsTest {

    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);
    private static final String[] ALLOWED = { "SHA256withRSA", "SHA384withECDSA" };

    private static PublicKey rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits; the shared instances below still accept a key of this size.
        generator.initialize(1024);
        return generator.generateKeyPair().getPublic();
    }

    @Test
    void allowListPermitsOnlyListedSignatureAlgorithms() throws Exception {
        SSLContext context = SSLContext.getDefault();
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        PublicKey key = rsaKey();
        // Both constructors, on an engine and on a socket, must behave alike.
        for (AlgorithmConstraints constraints : new AlgorithmConstraints[] {
                new CompositeAlgorithmConstraints(context.createSSLEngine(), ALLOWED, false),
                new CompositeAlgorithmConstraints(socket, ALLOWED, false) }) {
            assertTrue(constraints.permits(SIGNATURE, "SHA256withRSA", null));
            assertFalse(constraints.permits(SIGNATURE, "SHA1withRSA", null));
            // Matching against the list ignores case.
            assertTrue(constraints.permits(SIGNATURE, "sha384withecdsa", key, null));
            // Passing a key does not bypass the list.
            assertFalse(constraints.permits(SIGNATURE, "MD5withRSA", key, null));
            // The key-only form is not limited by the list.
            assertTrue(constraints.permits(SIGNATURE, key));
        }
    }

    @Test
    void sslParametersConstraintsAreConsulted() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        SSLParameters parameters = engine.getSSLParameters();
        // Refuses every name starting with SHA256 and every RSA key.
        parameters.setAlgorithmConstraints(new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters ap) {
                return !algorithm.startsWith("SHA256");
            }

            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return !key.getAlgorithm().equals("RSA");
            }

            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
                    AlgorithmParameters ap) {
                return permits(primitives, algorithm, ap) && permits(primitives, key);
            }
        });
        engine.setSSLParameters(parameters);
        PublicKey key = rsaKey();

        AlgorithmConstraints listed = new CompositeAlgorithmConstraints(engine, ALLOWED, false);
        // Listed, yet refused by the parameters' constraints: both must allow a name.
        assertFalse(listed.permits(SIGNATURE, "SHA256withRSA", null));
        assertTrue(listed.permits(SIGNATURE, "SHA384withECDSA", null));
        AlgorithmConstraints unlisted = new CompositeAlgorithmConstraints(engine, true);
        // With no list, a name the parameters' constraints allow passes, even SHA1withRSA.
        assertTrue(unlisted.permits(SIGNATURE, "SHA1withRSA", null));
        // The RSA key is refused by the parameters' key check.
        assertFalse(unlisted.permits(SIGNATURE, key));
        // The combined form fails on the key although SHA384withRSA alone would pass.
        assertFalse(unlisted.permits(SIGNATURE, "SHA384withRSA", key, null));
    }

    @Test
    void sharedConstraintsAnswer() throws Exception {
        PublicKey key = rsaKey();
        for (AlgorithmConstraints constraints : new AlgorithmConstraints[] {
                CompositeAlgorithmConstraints.permissiveConstraints,
                CompositeAlgorithmConstraints.restrictedConstraints }) {
            // Both shared instances accept these, with or without a key.
            assertTrue(constraints.permits(SIGNATURE, "SHA256withRSA", null));
            assertTrue(constraints.permits(SIGNATURE, key));
            assertTrue(constraints.permits(SIGNATURE, "SHA256withRSA", key, null));
        }
    }

    @Test
    void missingAlgorithmOrPrimitivesAreRefused() throws Exception {
        AlgorithmConstraints listed = new CompositeAlgorithmConstraints(
                SSLContext.getDefault().createSSLEngine(), ALLOWED, false);
        Set<CryptoPrimitive> none = Collections.emptySet();
        // A null or empty algorithm name, or an empty primitive set, is refused with
        // IllegalArgumentException rather than answered with false.
        assertThrows(IllegalArgumentException.class, () -> listed.permits(SIGNATURE, null, null));
        assertThrows(IllegalArgumentException.class, () -> listed.permits(SIGNATURE, "", null));
        assertThrows(IllegalArgumentException.class, () -> listed.permits(none, "SHA256withRSA", null));
        assertThrows(IllegalArgumentException.class, () -> listed.permits(SIGNATURE, "", rsaKey(), null));

        // The restricted shared instance applies the same argument checks.
        AlgorithmConstraints restricted = CompositeAlgorithmConstraints.restrictedConstraints;
        assertThrows(IllegalArgumentException.class, () -> restricted.permits(none, "SHA256withRSA", null));
        assertThrows(IllegalArgumentException.class, () -> restricted.permits(SIGNATURE, "", rsaKey(), null));
    }
}
