/*
 * Wraps a JDK MessageDigest: construction looks up the algorithm and digests any initial data,
 * update adds more bytes, and digest finishes the hash.
 */
package JaldaTix;

import java.security.MessageDigest;

/**
 * A hash over the JDK's message digest of the given name; data given to the constructor is
 * digested first.
 */
class HashBase extends HashAlgorithm
{
	private MessageDigest digest;

	HashBase(String algorithm, byte[] data) throws MailException
	{
		try
		{
			digest = MessageDigest.getInstance(algorithm);
		}
		catch (Exception e)
		{
			// Any lookup failure, such as an unknown algorithm name, is rethrown as MailException.
			throw new MailException(e);
		}
		if (data != null)
			digest.update(data);
	}

	public void update(byte[] data, int off, int len)
	{
		digest.update(data, off, len);
	}

	/** The hash of all data given so far; the hash then starts anew. */
	public byte[] digest()
	{
		return digest.digest();
	}
}
