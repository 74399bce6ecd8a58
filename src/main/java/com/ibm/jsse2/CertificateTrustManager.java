package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A trust manager based on X.509 certificate path validation.  An object of this class carries out validation of certificate
 * paths received from SSL/TLS peers.  The trusted certificates are returned by getAcceptedIssuers().
 * 
 * <p>This class also provides hostname checking if specified by the endpoint identification algorithm.
 */
final class CertificateTrustManager extends X509ExtendedTrustManager implements X509TrustManager
{
  /**
   * Name passed to every validator created by this trust manager.
   */
  private final String alias;

  /**
   * An object containing all trusted certificates represented by this object.
   */
  private final Collection<X509Certificate> trustedCerts;

  /**
   * Object used to initialize validators and to determine if this trust manager was created from a KeyStore or PKIXBuilderParameters.
   */
  private final PKIXBuilderParameters pkixParams;

  /**
   * Validator used to check client certificates.
   */
  private volatile com.ibm.jsse2.util.PkixValidator clientValidator;

  /**
   * Validator used to check server certificates.
   */
  private volatile com.ibm.jsse2.util.PkixValidator serverValidator;

  private static final Debug debug;
  private static final String strings[];

  static
  {
    strings = new String[23];
    int index = 0;
    String encoded = "";
    char chars[] = decodeChars(encoded);
    String decoded = decodeString(chars);
    decode:
    while (true)
      switch (index)
      {
        case 0:
          strings[0] = decoded;
          index = 1;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 1:
          strings[1] = decoded;
          index = 2;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 2:
          strings[2] = decoded;
          index = 3;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 3:
          strings[3] = decoded;
          index = 4;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 4:
          strings[4] = decoded;
          index = 5;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 5:
          strings[5] = decoded;
          index = 6;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 6:
          strings[6] = decoded;
          index = 7;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 7:
          strings[7] = decoded;
          index = 8;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 8:
          strings[8] = decoded;
          index = 9;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 9:
          strings[9] = decoded;
          index = 10;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 10:
          strings[10] = decoded;
          index = 11;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 11:
          strings[11] = decoded;
          index = 12;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 12:
          strings[12] = decoded;
          index = 13;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 13:
          strings[13] = decoded;
          index = 14;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 14:
          strings[14] = decoded;
          index = 15;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 15:
          strings[15] = decoded;
          index = 16;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 16:
          strings[16] = decoded;
          index = 17;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 17:
          strings[17] = decoded;
          index = 18;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 18:
          strings[18] = decoded;
          index = 19;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 19:
          strings[19] = decoded;
          index = 20;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 20:
          strings[20] = decoded;
          index = 21;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 21:
          strings[21] = decoded;
          index = 22;
          encoded = "";
          decoded = decodeString(decodeChars(encoded));
          break;

        case 22:
          strings[22] = decoded;
          break decode;
      }
    debug = Debug.getInstance(decodeString(decodeChars("")));
  }

  /**
   * Constructor.  This constructor accepts the trusted certificates in a KeyStore.  The trusted certificates will appear in the accepted issuer
   * array getAcceptedIssuers().
   * 
   * @param alias Name to use when initializing validators for this trust manager.
   * @param ks The certificate KeyStore.
   * @throws KeyStoreException if the certificates could not be retrieved from the KeyStore.
   */
  CertificateTrustManager(String alias, KeyStore ks) throws KeyStoreException
  {
    // Set the name used to initialize validators.
    this.alias = alias;

    // No PKIXBuilderParameters.
    pkixParams = null;

    // If the keystore is null, then there are no trusted certificates.
    if (ks == null)
    {
      trustedCerts = Collections.emptySet();
    }
    else
    {
      // Otherwise read all certificates from the keystore.
      trustedCerts = com.ibm.jsse2.util.CertificateLoader.loadTrustedCertificates(ks);
    }

    // Log debug information.
    logTrustedCertificates();
  }

  /**
   * Constructor.  This constructor accepts the trusted certificates in a PKIXBuilderParameters object.  The trusted certificates will appear
   * in the accepted issuer array getAcceptedIssuers().
   * 
   * @param alias Name to use when initializing validators for this trust manager.
   * @param parameters Parameters used to initialize validators, and to determine which certificates are trusted for authentication.
   */
  CertificateTrustManager(String alias, PKIXBuilderParameters parameters)
  {
    // Set the name used to initialize validators.
    this.alias = alias;

    // Store the PKIXBuilderParameters object for later use.
    pkixParams = parameters;

    // Create the validator used for server certificates.
    com.ibm.jsse2.util.PkixValidator validator = createValidator(strings[10]);

    // Set the validator as the serverValidator.  The client validator is not created until it is first needed.
    trustedCerts = validator.getTrustedCertificates();
    serverValidator = validator;

    // Log debug information.
    logTrustedCertificates();
  }


  /*
   *
   * Required public methods of X509TrustManager.
   *
   */

  /**
   * Checks the certificate chain of a client.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    validateChain(chain, authType, (Socket)null, true);
  }

  /**
   * Checks the certificate chain of a server.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    validateChain(chain, authType, (Socket)null, false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
   */
  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // Create an X509Certificate array to return the trusted certificates.
    X509Certificate[] issuers = new X509Certificate[trustedCerts.size()];

    // Copy the certificates into the array and return the trusted certificates.
    trustedCerts.toArray(issuers);
    return issuers;
  }

  /*
   *
   * Required public methods of X509ExtendedTrustManager.
   *
   */

  /**
   * Checks the certificate chain of a client.  If the socket is a connected SSLSocket, extended checks are performed, including
   * hostname verification if required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param socket The socket.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length.
   * @throws IllegalArgumentException if authType is null or the zero-length string.
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
  {
    validateChain(chain, authType, socket, true);
  }

  /**
   * Checks the certificate chain of a server.  If the socket is a connected SSLSocket, extended checks are performed, including
   * hostname verification if required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param socket The socket.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
  {
    validateChain(chain, authType, socket, false);
  }

  /**
   * Checks the certificate chain of a client.  If an engine is given, extended checks are performed, including hostname
   * verification if required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param engine An SSLEngine object for the current connection.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
  {
    validateChain(chain, authType, engine, true);
  }

  /**
   * Checks the certificate chain of a server.  If an engine is given, extended checks are performed, including hostname
   * verification if required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param engine An SSLEngine object for the current connection.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
  {
    validateChain(chain, authType, engine, false);
  }

  /*
   *
   * Convenience methods for validating SSL certificate chains.
   *
   */

  /**
   * Finds the appropriate validator to check a chain of certificates.
   * 
   * @param chain The chain of certificates to check.
   * @param algorithm The authentication type; it must not be null or empty.
   * @param client True if this is called from client certificate chain validation code.
   * @return The appropriate validator.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if algorithm is null or the zero-length string
   */
  private com.ibm.jsse2.util.PkixValidator getValidator(X509Certificate chain[], String algorithm, boolean client)
  {
    com.ibm.jsse2.util.PkixValidator validator = null;

    // Always throw an exception if the certificate chain or the authentication type is invalid.
    if (chain == null || chain.length == 0)
    {
      throw new IllegalArgumentException(strings[22]);
    }
    if (algorithm == null || algorithm.length() == 0)
    {
      throw new IllegalArgumentException(strings[20]);
    }

    // Pick the client or server validator, creating it on first use.
    if (client)
    {
      // Set up the clientValidator if it has not already been initialized.
      validator = clientValidator;
      if (validator == null)
      {
        synchronized (this)
        {
          // Do a null check again just in case the validator was initialized since we entered the synchronized block.
          validator = clientValidator;
          if (validator == null)
          {
            validator = createValidator(strings[21]);
            clientValidator = validator;
          }
        }
      }
    }
    else
    {
      // Set up the serverValidator if it has not already been initialized.
      validator = serverValidator;
      if (validator == null)
      {
        synchronized (this)
        {
          // Do a null check again just in case the validator was initialized since we entered the synchronized block.
          validator = serverValidator;
          if (validator == null)
          {
            validator = createValidator(strings[10]);
            serverValidator = validator;
          }
        }
      }
    }

    // The correct validator has been initialized and is ready for use.
    return validator;
  }

  /**
   * Checks a certificate chain.  If the socket is a connected SSLSocket, extended checks are performed, including hostname
   * verification if required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param socket The socket.
   * @param client Boolean set if this is called from client certificate chain validation code.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  private void validateChain(X509Certificate chain[], String authType, Socket socket, boolean client) throws CertificateException
  {
    // Retrieve the validator used to check the certificate chain.
    com.ibm.jsse2.util.PkixValidator validator = getValidator(chain, authType, client);

    // Build algorithm constraints from the handshake of a connected SSLSocket.
    CompositeAlgorithmConstraints constraints = null;
    if (socket != null && socket.isConnected())
    {
      if (socket instanceof SSLSocket)
      {
        SSLSocket sslSocket = (SSLSocket)socket;

        // Get the handshake session.
        SSLSession sslSession = sslSocket.getHandshakeSession();
        if (sslSession == null)
        {
          throw new CertificateException(strings[1]);
        }

        // Perform hostname verification if required by the endpoint identification algorithm.
        String algo = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
        if (algo != null && algo.length() != 0)
        {
          checkEndpointIdentity(sslSession.getPeerHost(), chain[0], algo);
        }

        ProtocolVersion version = ProtocolVersion.fromName(sslSession.getProtocol());
        if (version.version >= ProtocolVersion.TLS12.version)
        {
          // From TLS 1.2 on, the locally supported signature algorithms of an extended session are used.
          if (sslSession instanceof ExtendedSSLSession)
          {
            ExtendedSSLSession extSession = (ExtendedSSLSession)sslSession;
            constraints = new CompositeAlgorithmConstraints(sslSocket, extSession.getLocalSupportedSignatureAlgorithms(), false);
          }
          else
          {
            constraints = new CompositeAlgorithmConstraints(sslSocket, false);
          }
        }
        else
        {
          constraints = new CompositeAlgorithmConstraints(sslSocket, false);
        }
      }
    }

    X509Certificate[] certList = null;

    // Client chains are validated without an authentication type.
    if (client)
    {
      certList = validatePath(validator, chain, constraints, null);
    }
    else
    {
      certList = validatePath(validator, chain, constraints, authType);
    }

    // Check the chain against the configured SP 800-131 or Suite B policy.
    checkAlgorithmConstraints(certList, constraints);

    // Log debug information.
    if (debug != null && Debug.isOn(strings[2]))
    {
      System.out.println(strings[0]);
      System.out.println(certList[certList.length - 1]);
    }
  }

  /**
   * Checks a certificate chain.  If an engine is given, extended checks are performed, including hostname verification if
   * required by the SSL configuration.
   * 
   * @param chain The certificate chain of the peer.
   * @param authType The authentication type.
   * @param engine An SSLEngine object for the current connection.
   * @param client Boolean set if this is called from client certificate chain validation code.
   * @throws IllegalArgumentException if the certificate chain is null or has zero length
   * @throws IllegalArgumentException if authType is null or the zero-length string
   * @throws CertificateException if the path cannot be built or is invalid.
   */
  private void validateChain(X509Certificate chain[], String authType, SSLEngine engine, boolean client) throws CertificateException
  {
    // Retrieve the validator used to check the certificate chain.
    com.ibm.jsse2.util.PkixValidator validator = getValidator(chain, authType, client);

    // Build algorithm constraints from the handshake of the engine.
    CompositeAlgorithmConstraints constraints = null;
    if (engine != null)
    {
      // Get the handshake session.
      SSLSession sslSession = engine.getHandshakeSession();
      if (sslSession == null)
      {
        throw new CertificateException(strings[1]);
      }

      // Perform hostname verification if required by the endpoint identification algorithm.
      String algo = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
      if (algo != null && algo.length() != 0)
      {
        checkEndpointIdentity(sslSession.getPeerHost(), chain[0], algo);
      }

      ProtocolVersion version = ProtocolVersion.fromName(sslSession.getProtocol());
      if (version.version >= ProtocolVersion.TLS12.version)
      {
        // From TLS 1.2 on, the locally supported signature algorithms of an extended session are used.
        if (sslSession instanceof ExtendedSSLSession)
        {
          ExtendedSSLSession extSession = (ExtendedSSLSession)sslSession;
          constraints = new CompositeAlgorithmConstraints(engine, extSession.getLocalSupportedSignatureAlgorithms(), false);
        }
        else
        {
          constraints = new CompositeAlgorithmConstraints(engine, false);
        }
      }
      else
      {
        constraints = new CompositeAlgorithmConstraints(engine, false);
      }
    }

    X509Certificate[] certList = null;

    // Client chains are validated without an authentication type.
    if (client)
    {
      certList = validatePath(validator, chain, constraints, null);
    }
    else
    {
      certList = validatePath(validator, chain, constraints, authType);
    }

    // Check the chain against the configured SP 800-131 or Suite B policy.
    checkAlgorithmConstraints(certList, constraints);

    // Log debug information.
    if (debug != null && Debug.isOn(strings[2]))
    {
      System.out.println(strings[0]);
      System.out.println(certList[certList.length - 1]);
    }
  }

  /**
   * Logs trusted certificates.  This method will be called by this class's constructors.
   */
  private void logTrustedCertificates()
  {
    if (debug != null && Debug.isOn(strings[2]))
    {
      Iterator<X509Certificate> iter = trustedCerts.iterator();
      while (iter.hasNext())
      {
        X509Certificate cert = iter.next();
        String algo = cert.getPublicKey().getAlgorithm();

        System.out.println(strings[4]);
        System.out.println(strings[8] + cert.getSubjectX500Principal());
        System.out.println(strings[7] + cert.getIssuerX500Principal());
        System.out.println(strings[3] + algo + strings[9] + cert.getSerialNumber().toString(16));
        System.out.println(strings[5] + cert.getNotBefore() + strings[6] + cert.getNotAfter());
        System.out.println();
      }
    }
  }

  /**
   * Creates and returns a validator.
   * 
   * @param type the type to use when initializing the validator.
   */
  private com.ibm.jsse2.util.PkixValidator createValidator(String type)
  {
    com.ibm.jsse2.util.PkixValidator validator = null;

    // Create different validators depending on if this object was configured with a KeyStore or a PKIXBuilderParameters.
    if (pkixParams == null)
    {
      // If the PKIXBuilderParameters object is null, then this object was configured for a keystore.
      validator = com.ibm.jsse2.util.PkixValidator.fromTrustedCertificates(alias, type, trustedCerts);
    }
    else
    {
      // Otherwise the validator was configured with a PKIXBuilderParameters object.
      validator = com.ibm.jsse2.util.PkixValidator.fromParameters(alias, type, pkixParams);
    }

    return validator;
  }

  /**
   * Checks a chain of certificates using the specified validator.
   * 
   * @param validator the validator to use.
   * @param chain the certificate chain to validate.
   * @param algorithmConstraints the algorithm constraints to use
   * @param authType the authentication type for server chains, or null for client chains.
   * @return the validated certificate chain.
   */
  private static X509Certificate[] validatePath(com.ibm.jsse2.util.PkixValidator validator, X509Certificate chain[], AlgorithmConstraints algorithmConstraints, String authType) throws CertificateException
  {
    return validator.validate(chain, null, algorithmConstraints, authType);
  }

  /**
   * Checks if the hostname in the certificate matches the hostname the peer is connected to.  This check is only performed if
   * an endpoint identification algorithm is specified.
   * 
   * @param hostname The hostname of the peer.
   * @param cert The certificate returned by the endpoint.
   * @param algorithm The endpoint identification algorithm.
   * @throws CertificateException If the algorithm is not supported or the hostname does not match the hostname in the certificate.
   */
  static void checkEndpointIdentity(String hostname, X509Certificate cert, String algorithm) throws CertificateException
  {
    // If the endpoint identification algorithm has not been specified, then do not check the hostname.
    if (algorithm == null || algorithm.length() == 0)
    {
      return;
    }
    if (hostname != null && hostname.startsWith("") && hostname.endsWith(""))
    {
      hostname = hostname.substring(1, hostname.length() - 1);
    }
    if (algorithm.equalsIgnoreCase(strings[12]))
    {
      com.ibm.jsse2.util.EndpointVerifier verifier = com.ibm.jsse2.util.EndpointVerifier.getInstance((byte)1);
      verifier.verify(hostname, cert);
    }
    else if (algorithm.equalsIgnoreCase(strings[13]) || algorithm.equalsIgnoreCase(strings[11]))
    {
      com.ibm.jsse2.util.EndpointVerifier verifier = com.ibm.jsse2.util.EndpointVerifier.getInstance((byte)2);
      verifier.verify(hostname, cert);
    }
    else
    {
      throw new CertificateException(strings[14] + algorithm);
    }
  }

  /**
   * Checks the validated chain, without its last certificate, against the configured SP 800-131 or Suite B policy.
   * Exceptions are thrown if the certificates do not comply.
   * 
   * @param certList the validated certificate chain.
   * @param constraints the algorithm constraints to use
   */
  private void checkAlgorithmConstraints(X509Certificate[] certList, AlgorithmConstraints constraints) throws CertificateException
  {
    // Perform no checks if only one certificate is present.
    if (certList.length == 1)
    {
      return;
    }

    // Copy the chain into a new array without its last certificate.
    X509Certificate certificates[] = new X509Certificate[certList.length - 1];
    for (int i = 0; i < certList.length - 1; i++)
    {
      certificates[i] = certList[i];
    }

    if (SecurityLevel.getSp800131Mode() == 1)
    {
      boolean isValid = com.ibm.jsse2.util.ComplianceChecker.isCompliant(certificates, com.ibm.jsse2.util.ComplianceChecker.ComplianceMode.SP800_131_STRICT, constraints);
      if (!isValid)
      {
        if (debug != null && Debug.isOn(strings[2]))
        {
          System.out.println(strings[17]);
        }
        throw new CertificateException(strings[15]);
      }
    }
    else if (SecurityLevel.getSp800131Mode() == 2)
    {
      boolean isValid = com.ibm.jsse2.util.ComplianceChecker.isCompliant(certificates, com.ibm.jsse2.util.ComplianceChecker.ComplianceMode.SP800_131_TRANS, constraints);

      if (!isValid)
      {
        if (debug != null && Debug.isOn(strings[2]))
        {
          System.out.println(strings[19]);
        }
        throw new CertificateException(strings[16]);
      }
    }
    else if (SecurityLevel.getSuiteBMode() != 0)
    {
      boolean isValid = true;
      switch (SecurityLevel.getSuiteBMode())
      {
        case 2:
          isValid = com.ibm.jsse2.util.ComplianceChecker.isCompliant(certificates, com.ibm.jsse2.util.ComplianceChecker.ComplianceMode.SUITEB_192, constraints);
          break;

        case 1:
          isValid = com.ibm.jsse2.util.ComplianceChecker.isCompliant(certificates, com.ibm.jsse2.util.ComplianceChecker.ComplianceMode.SUITEB_128, constraints) || com.ibm.jsse2.util.ComplianceChecker.isCompliant(certificates, com.ibm.jsse2.util.ComplianceChecker.ComplianceMode.SUITEB_192, null);
          break;

      }
      if (!isValid)
      {
        if (debug != null && Debug.isOn(strings[2]))
        {
          debug.println(strings[18]);
        }
        throw new CertificateException(strings[18]);
      }
    }
  }

  /**
   * Undoes the first masking step of an encoded string: a single character is unmasked, longer strings are left as they are.
   */
  private static char[] decodeChars(String s)
  {
    char c[] = s.toCharArray();
    if (c.length != 1)
    {
      return c;
    }
    c[0] = (char)(c[0] ^ 0x4c);
    return c;
  }

  /**
   * Undoes the second masking step with a repeating five-value key and interns the result.
   */
  private static String decodeString(char ac[])
  {
    int length = ac.length;
    int k = 0;
    while (k < length)
    {
      int key;
      switch (k % 5)
      {
        case 0:
          key = 14;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 52;
          break;
        case 3:
          key = 88;
          break;
        default:
          key = 76;
          break;
      }
      ac[k] = (char)(ac[k] ^ key);
      k++;
    }
    return (new String(ac)).intern();
  }
}
