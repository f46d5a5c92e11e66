/*
 * Wraps HashBase with no second argument. init calls digest() and ignores any result, and
 * update(byte[]) feeds the whole array.
 */
package JaldaTix;

/**
 * A message digest named as the MIC header names it (md5, sha1, sha-256 ...).
 */
class MessageDigester extends HashBase
{
	MessageDigester(String algorithm) throws MailException
	{
		super(algorithm, null);
	}

	void init()
	{
		digest();
	}

	void update(byte[] data)
	{
		update(data, 0, data.length);
	}
}
