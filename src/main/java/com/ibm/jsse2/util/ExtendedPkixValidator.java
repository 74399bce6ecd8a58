package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;

import java.security.AccessController;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.action.GetBooleanAction;
import sun.security.action.GetPropertyAction;

/**
 * A utility class for performing PKIX path validation.
 */
@SuppressWarnings("nls")
public final class ExtendedPkixValidator extends PkixValidator {

    /**
     * Encoded string constants, decoded once when the class is loaded.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a repeating five-value key and interns the result.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 42;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private final Set<X509Certificate> trustedCerts;

    private final PKIXBuilderParameters params;

    private int pathLength = -1;

    /**
     * Map from each trusted CA certificate subject to the public key. The
     * public key is stored separately since there could be multiple
     * roots with the same subject but different keys.
     */
    private final Map<X500Principal, List<PublicKey>> issuerKeys;
    
    private final CertificateFactory certFactory;

    private final boolean verifySignatures;

    /**
     * Read from a boolean system property; used as the revocation setting
     * for the variants that allow revocation checking.
     */
    private static final boolean revocationEnabled = AccessController.doPrivileged(
            new GetBooleanAction(strings[20]));

    private static final boolean defaultEnabled = true;

    // Whether the CA checks on trust anchors are skipped
    private static final boolean skipCaChecks = ExtendedPkixValidator.isPropertyEnabled();

    private static boolean isPropertyEnabled() {
        String s = GetPropertyAction.privilegedGetProperty(strings[15]);
        if (s != null)
            return s.isEmpty()
                    || s.equalsIgnoreCase(strings[14]);
        
        return false;
    }

    /**
     * Creates a new validator for the specified variant and trust material.
     */
    ExtendedPkixValidator(String variant, Collection<X509Certificate> trustedCerts) {
        super(strings[7], variant);
        if (trustedCerts instanceof Set<?>) {
            this.trustedCerts = (Set<X509Certificate>) trustedCerts;
        } else {
            this.trustedCerts = new HashSet<X509Certificate>(trustedCerts);
        }

        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (X509Certificate cert : trustedCerts) {
            anchors.add(new TrustAnchor(cert, null));
        }

        try {
            params = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(strings[1] + e.toString(), e); //$NON-NLS-1$
        }
        configureRevocation(variant);

        this.issuerKeys = new HashMap<X500Principal, List<PublicKey>>();

        for (X509Certificate trustedCert : trustedCerts) {
            X500Principal caPrinc = trustedCert.getSubjectX500Principal();
            List<PublicKey> principalKeys;
            if (issuerKeys.containsKey(caPrinc)) {
                principalKeys = issuerKeys.get(caPrinc);
            } else {
                principalKeys = new ArrayList<PublicKey>();
                issuerKeys.put(caPrinc, principalKeys);
            }
            principalKeys.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[3], strings[2]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[5], e); //$NON-NLS-1$
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e); //$NON-NLS-1$
        }
        verifySignatures = variant.equals(strings[4]);
    }

    /**
     * Creates a new validator for the specified variant and trust material,
     * including PKIXBuilderParameters.
     */
    ExtendedPkixValidator(String variant, PKIXBuilderParameters parameters) {
        super(strings[7], variant);

        this.trustedCerts = new HashSet<X509Certificate>();
        for (TrustAnchor anchor: parameters.getTrustAnchors()) {
            X509Certificate trustedCert = anchor.getTrustedCert();
            if (trustedCert != null) {
                trustedCerts.add(trustedCert);
            }
        }

        this.params = parameters;

        this.issuerKeys = new HashMap<X500Principal, List<PublicKey>>();

        for (X509Certificate trustedCert : trustedCerts) {
            X500Principal caPrinc = trustedCert.getSubjectX500Principal();
            List<PublicKey> principalKeys;
            if (issuerKeys.containsKey(caPrinc)) {
                principalKeys = issuerKeys.get(caPrinc);
            } else {
                principalKeys = new ArrayList<PublicKey>();
                issuerKeys.put(caPrinc, principalKeys);
            }
            principalKeys.add(trustedCert.getPublicKey());
        }

        try {
            certFactory = CertificateFactory.getInstance(strings[3], strings[2]);
        } catch (CertificateException e) {
            throw new RuntimeException(strings[5], e); //$NON-NLS-1$
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[6], e); //$NON-NLS-1$
        }
        verifySignatures = variant.equals(strings[4]);
    }

    /**
     * @return The trusted certificates for this validator.
     */
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    /**
     * @return the length of the path validated by the most recent call to
     *      validatePath. Return value is meaningless if no calls have been
     *      made.
     */
    public int getPathLength() {
        return pathLength;
    }

    /**
     * Enables revocation checking (as configured) only for the two variants
     * that allow it, and disables it for all others.
     * 
     * @param variant The variant of validator being created.
     */
    private void configureRevocation(String variant) {

        if (variant == strings[16] || variant == strings[17]) {
            params.setRevocationEnabled(revocationEnabled);
        } else {
            params.setRevocationEnabled(false);
        }
    }

    /**
     * Get the parameters for building trust paths.
     * 
     * @return The PKIXBuilderParameters
     */
    public PKIXBuilderParameters getParameters() {
        return this.params;
    }

    @Override
    X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[19]); //$NON-NLS-1$
        }

        // Work on a copy, since the parameters are modified below
        PKIXBuilderParameters suppliedParams = (PKIXBuilderParameters) params.clone();
        
        /* Add an algorithm constraints checker.  */
        if (constraints != null) {
            suppliedParams.addCertPathChecker(new AlgorithmChecker(constraints, null, variant));
        }

        // We want to determine whether to use buildPath or validatePath
        X500Principal previousSubject = null;
        X509Certificate cert = null;
        for (int i = 0; i < chain.length; i++) {
            cert = chain[i];

            X500Principal subject = cert.getSubjectX500Principal();

            if (i == 0) {
                // If the first certificate itself is trusted, the chain is
                // just that certificate
                if (trustedCerts.contains(cert)) {
                    return new X509Certificate[]{chain[0]};
                }
            } else {
                // Nth cert should be the issuer of the (N-1)th cert
                if (!subject.equals(previousSubject)) {
                    // Chain is broken
                    // cannot verify that cert subject matches previous issuer principal,
                    // buildPath is needed
                    return buildPath(chain, otherCerts, suppliedParams);
                }

                // If this cert is trusted, or its subject and key match a
                // trusted cert, validate the chain up to, but excluding, this cert
                if (trustedCerts.contains(cert)
                        || (issuerKeys.containsKey(subject) && issuerKeys.get(subject).contains(cert.getPublicKey()))) {

                    X509Certificate[] partialChain = new X509Certificate[i];
                    System.arraycopy(chain, 0, partialChain, 0, i);
                    return validatePath(partialChain, suppliedParams);
                }
            }

            previousSubject = cert.getIssuerX500Principal();
        }

        // By now, cert is the last cert in the chain
        X500Principal certIssuer = cert.getIssuerX500Principal();
        X500Principal certSubject = cert.getSubjectX500Principal();

        if (issuerKeys.containsKey(certIssuer)
                && isSignedByAny(issuerKeys.get(certIssuer), cert)) {

            // The issuer of this cert is in our trusted list, and is valid
            // issuer of the cert. So we know the full chain is valid
            return validatePath(chain, suppliedParams);
        } else {
            // Unknown cert
            if (verifySignatures) {
                if (chain.length > 1) {
                    X509Certificate[] verifyChain = new X509Certificate[chain.length - 1];
                    System.arraycopy(chain, 0, verifyChain, 0, verifyChain.length);

                    // validatePath should check whether the rest of the chain is signed by
                    // the last cert, so use it as the only trust anchor
                    try {
                        suppliedParams.setTrustAnchors(Collections.singleton(new TrustAnchor(chain[chain.length - 1], null)));
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new CertificateException(e);
                    }
                    validatePath(verifyChain, suppliedParams);
                }
                throw new PathValidationException(PathValidationException.NO_TRUST_ANCHOR);
            } else {
                // The issuer of the last cert is not known, so buildPath is needed
            	return buildPath(chain, otherCerts, suppliedParams);
            }
        }
    }

    private boolean isSignedByAny(List<PublicKey> publicKeys, X509Certificate trustCert) {
        if (verifySignatures) {
            for (PublicKey key : publicKeys) {
                try {
                    trustCert.verify(key);
                    return true;
                } catch (Exception ex) {
                    // ignore
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private static X509Certificate[] toChainWithAnchor(CertPath certPath, TrustAnchor anchor)
            throws CertificateException {
        X509Certificate trustedCert = anchor.getTrustedCert();
        if (trustedCert == null) {
            throw new PathValidationException(strings[0]);
        }
        checkCaCertificate(trustedCert);

        List<? extends Certificate> certs = certPath.getCertificates();
        X509Certificate[] chain = new X509Certificate[certs.size() + 1];

        certs.toArray(chain);
        chain[chain.length - 1] = trustedCert;

        return chain;
    }

    private void applyDate(PKIXBuilderParameters params) {
        Date date = this.validationDate;
        if (date != null) {
            params.setDate(date);
        }
    }

    private X509Certificate[] validatePath(X509Certificate[] chain,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);

            CertPathValidator validator = CertPathValidator.getInstance(strings[7], strings[10]);
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(chain));
            pathLength = chain.length;
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, params);
            return toChainWithAnchor(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // Convert to CertificateException
            throw new PathValidationException(strings[18] + e.toString(), e); //$NON-NLS-1$
        }

    }

    private static void checkCaCertificate(X509Certificate anchor) throws PathValidationException {
        // check for CA certificate
        if (skipCaChecks) {
            return;
        }
        // only need to check for basic constraints if its a v3 cert.
        if (anchor.getVersion() < 3) {
            return;
        }

        // Check basic constraints
        if (anchor.getBasicConstraints() == -1) {
            throw new PathValidationException(strings[12] //$NON-NLS-1$
                    + anchor.getSubjectX500Principal()
                    + strings[13]); //$NON-NLS-1$
        }

        boolean[] keyUsage = anchor.getKeyUsage();
        if (keyUsage != null && keyUsage[5] == false) {
            // Cert could not be used to validate a certificate signature
            throw new PathValidationException(strings[12] //$NON-NLS-1$
                    + anchor.getSubjectX500Principal()
                    + strings[11]); //$NON-NLS-1$
        }
    }

    private X509Certificate[] buildPath(X509Certificate[] chain, Collection<X509Certificate> otherCerts,
            PKIXBuilderParameters params) throws CertificateException {
        try {
            applyDate(params);

            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(chain[0]);
            params.setTargetCertConstraints(selector);

            Collection<X509Certificate> certs = new ArrayList<X509Certificate>();
            certs.addAll(Arrays.asList(chain));
            if (otherCerts != null) {
                certs.addAll(otherCerts);
            }

            CertStore store = CertStore.getInstance(strings[9], //$NON-NLS-1$
                    new CollectionCertStoreParameters(certs), strings[10]); //$NON-NLS-1$
            params.addCertStore(store);

            CertPathBuilder builder = CertPathBuilder.getInstance(strings[7], strings[10]); //$NON-NLS-1$
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);

            CertPath certPath = result.getCertPath();
            
            return toChainWithAnchor(certPath, result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            // Convert to CertificateException
            throw new PathValidationException(strings[8] + e.toString(), e); //$NON-NLS-1$
        }
    }

}
