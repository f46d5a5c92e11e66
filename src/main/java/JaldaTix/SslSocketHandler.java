/*
 * Layers TLS over an already connected socket using JSSE, building an SSLContext that later
 * sockets can reuse. Key material comes from the certificate field through ClientKeyManager, and
 * every system trust manager is wrapped in ValidatingTrustManager, which combines the system
 * verdict, a user-accepted server certificate and the verify callbacks. createSslSocket builds
 * both manager arrays on first need, and resetContext drops only the context. configureProtocols
 * must run after a socket exists because it reads and sets that socket's protocols.
 */
package JaldaTix;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

class SslSocketHandler extends SecureSocketBase {

  private SSLContext sslContext;
  private KeyManager[] keyManagers;
  private X509TrustManager[] trustManagers;

  /**
   * Offers the one configured certificate for both client and server roles; under certLock an
   * alias matches when the certificate's key algorithm ends with a requested key type, e.g. key
   * algorithm RSA with keyType RSA, and no match gives null.
   */
  class ClientKeyManager implements X509KeyManager {

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
      synchronized (certLock) {
        if (certificate != null) {
          String pType = certificate.getKeyAlgorithm();

          for (int i = 0; i < keyType.length; i++) {
            if (pType.endsWith(keyType[i])) {
              return certificate.getAlias();
            }
          }
        }
      }

      return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      synchronized (certLock) {
        if (certificate != null) {
          if (certificate.getKeyAlgorithm().endsWith(keyType)) {
            return certificate.getAlias();
          }
        }
      }

      return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
      X509Certificate[] ret = null;

      // Get the whole chain
      try {
        Certificate[] chain = null;

        // Get the certificate chain
        if (certificate != null) {
          chain = certificate.getCertificateChain();
        }

        // With no certificate or no chain the result is an empty array; a failed lookup or a cast
        // that fails is reported and gives null instead.
        ret = new X509Certificate[(chain != null) ? chain.length : 0];

        for (int i = 0; i < ret.length; i++) {
          ret[i] = (X509Certificate) chain[i];
        }
      } catch (Exception ex) {
        reportError(new MailException(ex));
        ret = null;
      }

      return ret;
    }

    /**
     * Alias listing is not supported here; aliases come only from the two choose methods.
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
      // Any exception while reading the private key is reported through reportError and null is
      // returned rather than thrown.
      try {
        return (certificate != null) ? certificate.getPrivateKey() : null;
      } catch (Exception ex) {
        reportError(new MailException(ex));

        return null;
      }
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return null;
    }

  }

  /**
   * Wraps a system X509TrustManager so that its verdict becomes a starting point that the verify
   * callbacks can override; accepted issuers come straight from the delegate.
   */
  class ValidatingTrustManager implements X509TrustManager {

    private X509TrustManager delegate;

    public ValidatingTrustManager(X509TrustManager delegate) {
      this.delegate = delegate;
    }

    private void validateChain(X509Certificate[] chain, String authType, boolean isServer)
        throws CertificateException {
      String errorMsg = null;

      // Test the certificate chain using the system security
      CertificateException systemErr = null;
      // The delegate's verdict is kept in systemErr rather than thrown at once, so the callback
      // below can still accept a rejected chain, and errorMsg tells the callback why.
      try {
        if (isServer) {
          delegate.checkServerTrusted(chain, authType);
        } else {
          delegate.checkClientTrusted(chain, authType);
        }

        errorMsg = "Certificate is trusted by the system";
      } catch (CertificateException ex) {
        systemErr = ex;
        errorMsg = "Certificate is not trusted by the system because \"" + ex.getMessage() + "\"";
      }

      // Get the first certificate
      String certText = "";
      String subjectDN = "";
      String issuerDN = "";
      // Only the first certificate supplies the subject, the issuer and the described text; a null
      // or empty chain leaves all three as empty strings.
      if (chain != null && chain.length > 0) {
        X509Certificate cert = chain[0];

        certText = describeCertificate(cert);
        subjectDN = cert.getSubjectDN().toString();
        issuerDN = cert.getIssuerDN().toString();

        // The system rejected it, but the user accepted this certificate before
        if (isServer && systemErr != null && cert.equals(acceptedCertificate)) {
          // Clearing systemErr makes the callback start from accept, and a later refusal then
          // throws the user message rather than the system one.
          systemErr = null;
          errorMsg = "Certificate is trusted by the user";
        }

        // With full-chain reporting each further certificate is appended after CRLF, so a chain of
        // three yields three descriptions in certText.
        if (owner instanceof TlsComponent && ((TlsComponent) owner).reportsFullChain()) {
          for (int i = 1; i < chain.length; i++) {
            cert = chain[i];
            certText += "\r\n" + describeCertificate(cert);
          }
        }
      }

      // Notify the caller so they can decide if they like this certificate
      boolean[] acceptFlag = new boolean[1];
      // A one-element array lets the callback change the decision; it starts true only when the
      // system or the user-accepted certificate passed.
      acceptFlag[0] = systemErr == null;
      if (isServer) {
        // For a server chain the described text, as bytes, is also stored in certificateData
        // before the callback sees it.
        byte[] fingerprint = ByteUtil.toBytes(certText);
        certificateData = new BinaryValue(fingerprint);
        verifyServerCertificate(fingerprint, subjectDN, issuerDN, errorMsg, acceptFlag);
      } else {
        verifyClientCertificate(ByteUtil.toBytes(certText), subjectDN, issuerDN, errorMsg, acceptFlag);
      }
      // A refusal rethrows the system's own exception when there was one, otherwise a
      // CertificateException for user distrust.
      if (!acceptFlag[0]) {
        // If we got a system error, throw it here
        if (systemErr != null) {
          throw systemErr;
        } else {
          throw new CertificateException("Server not trusted by the user");
        }
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      validateChain(chain, authType, true);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      validateChain(chain, authType, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return delegate.getAcceptedIssuers();
    }
  }

  SslSocketHandler(NetworkSession ns, Object owner)
      throws Exception {
    super(ns, owner);

    // Set the default trust manager
    try {
      // The platform default trust algorithm fills both certificateAlgorithm and trustAlgorithm;
      // if the lookup throws, both fields keep their prior values.
      String trustAlg = TrustManagerFactory.getDefaultAlgorithm();
      certificateAlgorithm = trustAlg;
      trustAlgorithm = trustAlg;
    } catch (Exception ex) {
    }

    // Initialize an SSL context for the protocol once
    try {
      String sslProtocol = protocol;
      SSLContext ctx = SSLContext.getInstance(sslProtocol);
      ctx.init(null, null, null);
    } catch (Exception ex) {
    }
  }

  @Override
  protected void initKeyManagers() {
    // Set the key manager
    if (certificate != null) {
      // Without a certificate the array stays null, which sslContext.init takes as the default key
      // managers.
      keyManagers = new X509KeyManager[]{new ClientKeyManager()};
    } else {
      keyManagers = null;
    }
  }

  @Override
  protected void initTrustManagers()
      throws MailException {
    try {
      // Get the system defaults
      trustManagers = null;
      // An empty trustProvider selects the default provider; a named provider that getInstance
      // cannot find throws, and that becomes a MailException.
      TrustManagerFactory tmf =
          (trustProvider.length() == 0) ?
          TrustManagerFactory.getInstance(trustAlgorithm) :
          TrustManagerFactory.getInstance(trustAlgorithm, trustProvider);

      // A null KeyStore makes the factory load the runtime's default trust store.
      tmf.init((KeyStore) null);

      // Wrap every trust manager for validation
      TrustManager[] delegates = tmf.getTrustManagers();

      trustManagers = new X509TrustManager[delegates.length];
      for (int i = 0; i < delegates.length; i++) {
        // Each delegate is wrapped; a delegate that is not an X509TrustManager fails the cast and
        // becomes a MailException.
        trustManagers[i] = new ValidatingTrustManager((X509TrustManager) delegates[i]);
      }
    } catch (Exception ex) {
      throw new MailException(ex);
    }

  }

  @Override
  protected void resetContext() {
    // keyManagers and trustManagers are kept, so the next createSslSocket builds a fresh context
    // over the same managers.
    sslContext = null;
  }

  @Override
  protected void createSslSocket(Socket s, String serverAddress, boolean reuseCtx, boolean autoClose)
      throws MailException {
    try {
      // Create the context
      if (!reuseCtx || sslContext == null) {
        // Prepare JSSE
        String providerName = provider;
        // A provider of "*" or an empty one uses the default provider for protocol; a context is
        // rebuilt only when reuseCtx is false or none exists yet.
        sslContext = !providerName.equals("*") && providerName.length() != 0 ?
                     SSLContext.getInstance(protocol, providerName) :
                     SSLContext.getInstance(protocol);

        // Initialize the SSL context
        if (keyManagers == null) {
          // The managers are built once and then reused by every later context.
          initKeyManagers();
        }

        if (trustManagers == null) {
          initTrustManagers();
        }

        sslContext.init(keyManagers, trustManagers, null);
      }

      // Fall back to the peer address when no server name is given
      String serverName;
      // A null or blank serverAddress falls back to the peer's numeric IP address text.
      if (serverAddress != null && serverAddress.trim().length() != 0) {
        serverName = serverAddress;
      } else {
        serverName = s.getInetAddress().getHostAddress();
      }

      int port = s.getPort();

      log("Creating SSL socket.");
      // The TLS socket wraps the connected socket s on its peer port; autoClose decides whether
      // closing the TLS socket also closes s.
      sslSocket = (SSLSocket)
          sslContext.getSocketFactory().createSocket
          (s,
              serverName,
              port,
              autoClose);
    } catch (Exception ex) {
      // Failures go to reportError instead of propagating, and onSslSocketCreated runs afterwards
      // in either case.
      reportError(new MailException(ex));
    }

    onSslSocketCreated();
  }

  @Override
  protected void configureProtocols(boolean isServer) {
    // Must follow createSslSocket, because it reads sslSocket, and a null sslSocket throws here.
    super.configureProtocols(isServer);

    // Start adding protocols
    String[] available = sslSocket.getSupportedProtocols();
    Vector requested = new Vector();
    StringBuilder enabledProtocols = new StringBuilder();
    // protocolFlags and protocolNames are read at the same index, so protocolNames needs at least
    // as many entries; e.g. with flags for names A and B set and only A supported, B is logged as
    // unsupported and A alone is enabled.
    for (int i = 0; i < protocolFlags.length; i++) {
      if ((protocolMask & protocolFlags[i]) != 0) {
        int oldLength = enabledProtocols.length();
        for (int j = 0; j < available.length; j++) {
          if (protocolNames[i].equals(available[j])) {
            requested.addElement(protocolNames[i]);
            enabledProtocols.append(enabledProtocols.length() > 0 ? "; " + protocolNames[i] : protocolNames[i]);
            break;
          }
        }

        // An unchanged length shows that no supported match was appended for this name.
        if (oldLength == enabledProtocols.length()) {
          log(protocolNames[i] + " is not supported in the current JRE.");
        }
      }
    }

    // Fail when none of the requested protocols is supported
    Exception err = null;
    // When nothing matched, the error is reported and logged, and the socket's enabled protocols
    // are left as they were.
    if (enabledProtocols.length() == 0) {
      err = new Exception("The specified TLS versions are not supported in this runtime environment.");
    }

    if (err == null) {
      // Add the allowed versions of the protocol
      log("Enabling requested protocols [" + enabledProtocols.toString() + "]");

      String[] enableList = new String[requested.size()];
      requested.toArray(enableList);
      sslSocket.setEnabledProtocols(enableList);
    } else {
      reportError(err);
      log(err.getMessage());
    }
  }

}
