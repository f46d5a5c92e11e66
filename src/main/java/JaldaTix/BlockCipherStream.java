package JaldaTix;

/**
 * A block cipher run as a stream in cipher feedback (CFB) mode: each step enciphers the feedback
 * register and XORs segmentSize bytes of it into the data; the ciphertext feeds back. The MAC is
 * the enciphered register after the last step.
 */
abstract class BlockCipherStream
{
	protected byte[] block;
	protected boolean keyInitialized = false;
	protected boolean initialized = false;
	private byte[] register;
	private int segmentSize;
	private int macSize;

	BlockCipherStream(byte[] iv, int blockLength, int ivLength, int segmentSize, int macSize)
	{
		this.block = new byte[blockLength];
		this.register = new byte[blockLength];
		System.arraycopy(iv, 0, register, 0, Math.min(Math.min(iv.length, ivLength), blockLength));
		this.segmentSize = segmentSize;
		this.macSize = macSize;
	}

	/** Enciphers block in place under the key. */
	protected abstract void transformBlock() throws Exception;

	private void encipherRegister()
	{
		if (!keyInitialized || !initialized)
			throw new MailException("The cipher has no key.");
		System.arraycopy(register, 0, block, 0, block.length);
		try
		{
			transformBlock();
		}
		catch (Exception e)
		{
			throw new MailException(e);
		}
	}

	/** Enciphers (or deciphers) len bytes of data in place. */
	public void process(byte[] data, int off, int len, boolean encrypt)
	{
		for (int pos = off; pos < off + len; pos += segmentSize)
		{
			int n = Math.min(segmentSize, off + len - pos);
			encipherRegister();
			System.arraycopy(register, n, register, 0, register.length - n);
			for (int i = 0; i < n; i++)
			{
				byte c = encrypt ? (byte)(data[pos + i] ^ block[i]) : data[pos + i];
				data[pos + i] ^= block[i];
				register[register.length - n + i] = c;
			}
		}
	}

	public byte[] getMac()
	{
		encipherRegister();
		byte[] mac = new byte[macSize];
		System.arraycopy(block, 0, mac, 0, macSize);
		return mac;
	}
}
