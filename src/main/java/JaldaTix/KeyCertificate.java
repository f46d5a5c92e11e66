/*
 * Opens a key store file, picks one entry and reads its key algorithm in the constructor. A wrong
 * path, password or alias fails there rather than later.
 */
package JaldaTix;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A certificate with its private key, read from a key store file (PKCS#12 or JKS).
 */
public class KeyCertificate {

  private KeyStore store;
  private String alias;
  private char[] password;
  private String keyAlgorithm;

  public KeyCertificate(String path, String password, String alias) throws Exception {
    // One password both opens the store and unlocks the key.
    this.password = password.toCharArray();
    // This KeyStore.getInstance overload detects the store type from the file itself.
    store = KeyStore.getInstance(new File(path), this.password);
    // An empty or null alias takes the first alias the store lists. A store with no entries throws
    // here.
    this.alias = ValueUtils.isEmpty(alias) ? store.aliases().nextElement() : alias;
    // Fails if the alias has no key entry.
    keyAlgorithm = getPrivateKey().getAlgorithm();
  }

  public String getAlias() {
    return alias;
  }

  public String getKeyAlgorithm() {
    return keyAlgorithm;
  }

  public Certificate[] getCertificateChain() throws Exception {
    return store.getCertificateChain(alias);
  }

  public PrivateKey getPrivateKey() throws Exception {
    return (PrivateKey) store.getKey(alias, password);
  }
}
