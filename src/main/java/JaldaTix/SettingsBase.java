package JaldaTix;

/**
 * Settings of a cipher: key length and block length in bytes, whether the last block is padded,
 * and the kind of cipher they are for.
 */
class SettingsBase
{
	int keyLength;
	int blockLength;
	boolean padded;
	int kind;

	protected void configure(int keyLength, int blockLength, boolean padded)
	{
		this.keyLength = keyLength;
		this.blockLength = blockLength;
		this.padded = padded;
	}
}
