/*
 * Wraps a session's socket in TLS. A subclass sets up keys, trust and the SSLSocket, then calls
 * onSslSocketCreated, which sets the mode and runs the handshake. Only after the handshake does it
 * swap the session's socket. Errors from any step are kept by reportError, where the first one
 * wins, and are thrown once the socket is done. Certificate checks go to the owner when it is a
 * TlsComponent; otherwise the accept flag is left as it came.
 */
package JaldaTix;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLSocket;

/**
 * Secures a session's socket with TLS: the subclass builds the socket, this base enables the
 * requested protocols, runs the handshake, hands the certificate decisions to the owner and
 * raises the first error reported on the way.
 */
abstract class SecureSocketBase {

  protected final Object certLock = new Object();
  /** The certificate this side shows, if any. */
  protected KeyCertificate certificate;
  /** A server certificate the user accepted. */
  protected X509Certificate acceptedCertificate;
  /** The text of the last server certificate checked. */
  protected BinaryValue certificateData;
  protected Object owner;
  protected NetworkSession session;
  protected SSLSocket sslSocket;
  protected String protocol = "TLS";
  protected String provider = "";
  protected String trustProvider = "";
  protected String certificateAlgorithm = "PKIX";
  protected String trustAlgorithm = "PKIX";
  /**
   * protocolFlags and protocolNames are parallel arrays: flag 4 is TLSv1.2 and flag 8 is TLSv1.3,
   * so the default mask 4 | 8 = 12 selects those two.
   */
  protected int[] protocolFlags = {1, 2, 4, 8};
  protected String[] protocolNames = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
  /** The flags of the protocols to enable. */
  protected int protocolMask = 4 | 8;

  private Exception error;

  SecureSocketBase(NetworkSession ns, Object owner) {
    session = ns;
    this.owner = owner;
  }

  protected abstract void initKeyManagers();

  protected abstract void initTrustManagers() throws MailException;

  protected abstract void resetContext();

  protected abstract void createSslSocket(java.net.Socket s, String serverAddress, boolean reuseCtx,
      boolean autoClose) throws MailException;

  /**
   * Enables the protocols and runs the handshake; the session then talks over the TLS socket.
   */
  protected void onSslSocketCreated() throws MailException {
    try {
      // Each step runs only while no error is pending, so an error reported while the socket was
      // being created skips both the protocol setup and the handshake.
      if (error == null) {
        configureProtocols(false);
      }
      if (error == null) {
        sslSocket.startHandshake();
        // The session switches to the TLS socket only after the handshake completes.
        session.socket = sslSocket;
      }
    } catch (IOException ex) {
      reportError(ex);
    }
    if (error != null) {
      Exception ex = error;
      // The error is cleared before it is thrown, so the next socket starts with no stale error.
      error = null;
      // A MailException passes through unchanged; any other exception is wrapped with code 273 and
      // a TLS failure message.
      throw ex instanceof MailException ? (MailException) ex
          : new MailException(ex, 273, "TLS failure: " + ValueUtils.errorMessage(ex));
    }
  }

  protected void configureProtocols(boolean isServer) {
    sslSocket.setUseClientMode(!isServer);
  }

  /**
   * Keeps the first error, raised when the socket is done.
   */
  protected void reportError(Exception ex) {
    // Later errors are dropped, so the exception that is thrown is the earliest cause.
    if (error == null) {
      error = ex;
    }
  }

  protected void log(String message) {
    System.getLogger(getClass().getName()).log(System.Logger.Level.DEBUG, message);
  }

  /**
   * The certificate in PEM form.
   */
  protected String describeCertificate(X509Certificate cert) {
    try {
      // The MIME encoder breaks lines at 76 characters with CRLF, which matches the PEM layout; if
      // encoding fails, the certificate's toString is returned instead.
      return "-----BEGIN CERTIFICATE-----\r\n"
          + new String(Base64.getMimeEncoder().encode(cert.getEncoded()), "US-ASCII")
          + "\r\n-----END CERTIFICATE-----";
    } catch (CertificateEncodingException | IOException ex) {
      return cert.toString();
    }
  }

  protected void verifyServerCertificate(byte[] cert, String subject, String issuer, String status,
      boolean[] accept) {
    // When the owner is not a TlsComponent, accept[0] keeps the value the caller passed in.
    if (owner instanceof TlsComponent) {
      ((TlsComponent) owner).onCertificate(true, cert, subject, issuer, status, accept);
    }
  }

  protected void verifyClientCertificate(byte[] cert, String subject, String issuer, String status,
      boolean[] accept) {
    if (owner instanceof TlsComponent) {
      ((TlsComponent) owner).onCertificate(false, cert, subject, issuer, status, accept);
    }
  }
}
