/*
 * Computes an HMAC in three steps: set the algorithm, key and data, call compute, then read
 * getResult. compute runs while holding the lock object passed in, builds a fresh Mac on each call
 * from the given provider or the JDK default, and wraps any failure in MailException.
 */
package JaldaTix;

import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC of data with the JDK's Mac: algorithm codes 10 MD5, 11 SHA1, 12 SHA256, 13 SHA384, 14
 * SHA512. The result is raw bytes, or the bytes of its hex text when hex output is set.
 */
class HmacCalculator extends KeyedHashAlgorithm
{
	private static final String[] HASHES = { "MD5", "SHA1", "SHA256", "SHA384", "SHA512" };
	private Provider provider;
	private Object lock;
	private boolean hexOutput = false;
	private String algorithm = "HmacSHA1";
	private byte[] key = new byte[0];
	private byte[] data;
	private byte[] result;

	HmacCalculator(Provider provider, Object lock)
	{
		this.provider = provider;
		this.lock = lock;
	}

	public void setHexOutput(boolean value)
	{
		hexOutput = value;
	}

	public void setAlgorithm(int code)
	{
		// Codes map by offset, so 12 picks HASHES[2] and gives HmacSHA256; a code outside 10 to 14
		// throws ArrayIndexOutOfBoundsException.
		algorithm = "Hmac" + HASHES[code - 10];
	}

	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void compute()
	{
		synchronized (lock)
		{
			try
			{
				Mac mac = provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
				mac.init(new SecretKeySpec(key, algorithm));
				result = mac.doFinal(data);
				if (hexOutput)
					result = ByteUtil.toBytes(ByteUtil.toHex(result));
			}
			catch (Exception e)
			{
				throw new MailException(e);
			}
		}
	}

	public byte[] getResult()
	{
		return result;
	}
}
