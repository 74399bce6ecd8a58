/*
 * Decides whether a certificate chain meets one of four compliance modes by checking, per
 * certificate, the optional AlgorithmConstraints on the signature algorithm name and then the
 * public key's size or curve together with the upper-cased signature algorithm. The first failing
 * certificate ends the check with false; an empty array passes.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.EnumSet;
import java.util.Locale;

import javax.crypto.interfaces.DHKey;

/**
 * Checks certificates against the SP 800-131 and Suite B rules.
 */
public final class ComplianceChecker {

    public enum ComplianceMode { SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192 }

    /**
     * @return whether every certificate's key and signature algorithm meet the mode, and,
     *      where constraints are given, its signature algorithm is permitted by them.
     */
    public static boolean isCompliant(X509Certificate[] certs, ComplianceMode mode, AlgorithmConstraints constraints) {
        for (X509Certificate cert : certs) {
            String sigAlg = cert.getSigAlgName();
            // Constraints see the name as the certificate reports it; only the mode checks use the
            // upper-cased form, so SHA256withRSA becomes SHA256WITHRSA for the patterns.
            if (constraints != null
                    && !constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), sigAlg, null)) {
                return false;
            }
            if (!isCompliant(cert.getPublicKey(), sigAlg.toUpperCase(Locale.ROOT), mode)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCompliant(PublicKey key, String sigAlg, ComplianceMode mode) {
        switch (mode) {
            case SP800_131_STRICT:
                // Strict mode needs 2048-bit RSA, DSA or DH moduli or 224-bit EC orders, and a
                // SHA-2 or SHA3 digest of at least 224 bits, so SHA1withRSA fails.
                return hasMinimumSize(key, 2048, 224) && sigAlg.matches("SHA(3-)?(224|256|384|512)WITH.*");
            case SP800_131_TRANS:
                // Transition mode lowers the sizes to 1024 and 160 bits and accepts any digest
                // except MD2 and MD5.
                return hasMinimumSize(key, 1024, 160) && !sigAlg.startsWith("MD2") && !sigAlg.startsWith("MD5");
            case SUITEB_128:
                return (isOnCurve(key, "secp256r1") || isOnCurve(key, "secp384r1"))
                        && (sigAlg.equals("SHA256WITHECDSA") || sigAlg.equals("SHA384WITHECDSA"));
            // Reached only for SUITEB_192, which needs P-384 with SHA-384 ECDSA.
            default:
                return isOnCurve(key, "secp384r1") && sigAlg.equals("SHA384WITHECDSA");
        }
    }

    private static boolean hasMinimumSize(PublicKey key, int finiteFieldBits, int ecBits) {
        if (key instanceof ECKey) {
            // EC size is the bit length of the group order, e.g. 256 for secp256r1.
            return ((ECKey) key).getParams().getOrder().bitLength() >= ecBits;
        }
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength() >= finiteFieldBits;
        }
        if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength() >= finiteFieldBits;
        }
        if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength() >= finiteFieldBits;
        }
        // Any other key type fails.
        return false;
    }

    private static boolean isOnCurve(PublicKey key, String curveName) {
        if (!(key instanceof ECKey)) {
            return false;
        }
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(curveName));
            ECParameterSpec named = parameters.getParameterSpec(ECParameterSpec.class);
            ECParameterSpec actual = ((ECKey) key).getParams();
            // Curve and order must both equal the named curve's; the generator is not compared.
            return named.getCurve().equals(actual.getCurve()) && named.getOrder().equals(actual.getOrder());
        } catch (GeneralSecurityException e) {
            // A curve name the platform cannot resolve counts as not matching.
            return false;
        }
    }
}
