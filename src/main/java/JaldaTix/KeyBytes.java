/*
 * Holds key bytes by reference; getBytes returns the very same array.
 */
package JaldaTix;

/**
 * The bytes of a secret key.
 */
class KeyBytes
{
	private byte[] data;

	KeyBytes(byte[] data)
	{
		this.data = data;
	}

	public int length()
	{
		return data.length;
	}

	public byte[] getBytes()
	{
		return data;
	}
}
