/*
 * Keeps a feedback register the size of a block. process enciphers the register into block
 * whenever segmentSize bytes have been used, XORs that keystream into the data, and shifts each
 * ciphertext byte into the register's tail. used counts the keystream bytes taken from the current
 * block, so a call can continue mid-segment.
 */
package JaldaTix;

import java.util.Arrays;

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
	private int used;

	BlockCipherStream(byte[] iv, int blockLength, int ivLength, int segmentSize, int macSize)
	{
		this.block = new byte[blockLength];
		this.register = new byte[blockLength];
		System.arraycopy(iv, 0, register, 0, Math.min(Math.min(iv.length, ivLength), blockLength));
		this.segmentSize = segmentSize;
		// Starting used at segmentSize makes the first byte processed encipher the IV register.
		this.used = segmentSize;
		this.macSize = macSize;
	}

	/** Enciphers block in place under the key. */
	protected abstract void transformBlock() throws Exception;

	private void encipherRegister()
	{
		// Both flags must be true before any keystream is made; a failure in transformBlock comes
		// out as a MailException.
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

	/** Enciphers (or deciphers) len bytes of data in place; calls may split the data anywhere. */
	public void process(byte[] data, int off, int len, boolean encrypt)
	{
		for (int i = off; i < off + len; i++)
		{
			if (used == segmentSize)
			{
				encipherRegister();
				System.arraycopy(register, segmentSize, register, 0, register.length - segmentSize);
				used = 0;
			}
			// c is always the ciphertext byte: the result when encrypting, the input when
			// decrypting.
			byte c = encrypt ? (byte)(data[i] ^ block[used]) : data[i];
			data[i] ^= block[used];
			register[register.length - segmentSize + used++] = c;
		}
	}

	public byte[] getMac()
	{
		// block still holds keystream for the rest of the current segment, so it is saved here and
		// put back after the MAC is made.
		byte[] keyStream = block.clone();
		encipherRegister();
		byte[] mac = Arrays.copyOf(block, macSize);
		System.arraycopy(keyStream, 0, block, 0, block.length);
		return mac;
	}
}
