/*
 * Reuses RsaSigner with a different key type.
 */
package JaldaTix;

import java.security.Provider;

/**
 * DSA signer; the signature is r and s side by side, as XML signatures carry it.
 */
class DsaSigner extends RsaSigner
{
	DsaSigner(Provider provider, Object lock)
	{
		super(provider, lock);
		// Set after the parent constructor runs, replacing any value the parent set. The P1363
		// form gives r and s as fixed-width halves rather than a DER sequence.
		keyType = "DSAinP1363Format";
	}
}
