/*
 * Holds block cipher parameters that configure sets together; configure leaves kind unchanged.
 */
package JaldaTix;

/**
 * Settings of a block cipher: its rounds, its key length in 32-bit words, whether the words of a
 * block are packed big-endian, and the kind of cipher they are for.
 */
class SettingsBase
{
	int rounds;
	int keyWords;
	boolean bigEndian;
	int kind;

	protected void configure(int rounds, int keyWords, boolean bigEndian)
	{
		this.rounds = rounds;
		this.keyWords = keyWords;
		this.bigEndian = bigEndian;
	}
}
