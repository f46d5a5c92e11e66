package JaldaTix;

/**
 * An owner of a secure socket that decides on the certificates the peer shows.
 */
public interface TlsComponent {

  /** Whether the certificate text given to onCertificate holds the whole chain. */
  boolean reportsFullChain();

  /**
   * Called with the peer's certificate text (PEM); accept[0] holds the verdict so far and may be
   * changed.
   */
  void onCertificate(boolean server, byte[] certificate, String subject, String issuer, String status,
      boolean[] accept);
}
