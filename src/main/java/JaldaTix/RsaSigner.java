/*
 * Signs the data set on it with the key set on it, under the name of the chosen hash joined to
 * keyType: code 2 with RSA gives SHA256withRSA. Call setKey and setData before sign, then read
 * getSignature.
 */
package JaldaTix;

import java.security.Provider;
import java.security.Signature;

/**
 * Signs data with the JDK's Signature: the hash chosen by code (0 SHA1, 1 MD5, 2 SHA256, 3 SHA384,
 * 4 SHA512) with the signer's key type. A null provider takes the JDK's choice; sign runs under
 * the lock object.
 */
class RsaSigner
{
	private static final String[] HASHES = { "SHA1", "MD5", "SHA256", "SHA384", "SHA512" };
	protected String keyType = "RSA";
	private Provider provider;
	private Object lock;
	private String hash = "SHA1";
	private SigningKey key;
	private byte[] data;
	private byte[] signature;

	RsaSigner(Provider provider, Object lock)
	{
		this.provider = provider;
		this.lock = lock;
	}

	public void setHashAlgorithm(int code)
	{
		// A code outside 0 to 4 throws ArrayIndexOutOfBoundsException; until this is called the
		// hash is SHA1.
		hash = HASHES[code];
	}

	public void setKey(SigningKey key)
	{
		this.key = key;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void sign()
	{
		synchronized (lock)
		{
			try
			{
				String name = hash + "with" + keyType;
				Signature s = provider == null ? Signature.getInstance(name) : Signature.getInstance(name, provider);
				s.initSign(key.key);
				s.update(data);
				signature = s.sign();
			}
			catch (Exception e)
			{
				// Any failure, such as an unknown algorithm name or a null key, becomes a
				// MailException. signature is assigned only on success, so it keeps its earlier
				// value.
				throw new MailException(e);
			}
		}
	}

	public byte[] getSignature()
	{
		return signature;
	}
}
