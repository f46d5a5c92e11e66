/*
 * Wraps the PrivateKey that a signer passes to Signature.initSign.
 */
package JaldaTix;

import java.security.PrivateKey;

/**
 * The private key a signer signs with.
 */
class SigningKey
{
	final PrivateKey key;

	SigningKey(PrivateKey key)
	{
		this.key = key;
	}
}
