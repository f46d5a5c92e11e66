/*
 * Both constructors pass SHA512 to the base class; the no-argument form passes null data.
 */
package JaldaTix;

/** 
 * SHA-512 implementation of #HashBase.
 */
public class Sha512Hash
	extends HashBase
{
	public Sha512Hash()
		throws MailException
	{
		this(null);
	}

	public Sha512Hash(byte[] data)
		throws MailException
	{
		super("SHA512", data);
	}
}
