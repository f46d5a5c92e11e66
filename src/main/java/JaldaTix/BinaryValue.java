/*
 * Wraps a byte array without copying it and hands out copies of its tail.
 */
package JaldaTix;

import java.util.Arrays;

/**
 * A block of bytes: a transferred stage of a message or a certificate's text.
 */
public class BinaryValue
{
	private byte[] data;

	public BinaryValue(byte[] data)
	{
		this.data = data;
	}

	/**
	 * The bytes from the given offset to the end.
	 */
	public byte[] dataAt(long offset)
	{
		// An offset equal to the length gives an empty array.
		return Arrays.copyOfRange(data, (int)offset, data.length);
	}
}
