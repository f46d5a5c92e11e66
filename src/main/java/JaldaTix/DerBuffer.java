/*
 * Accumulates bytes, and on wrap prefixes them with a tag and a definite length. wrap can be
 * called again to nest the result.
 */
package JaldaTix;

import java.io.ByteArrayOutputStream;

/**
 * Builds DER encodings: bytes are appended, then wrapped in a tag and a definite length.
 */
class DerBuffer
{
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public void append(byte[] bytes)
	{
		data.write(bytes, 0, bytes.length);
	}

	/** Puts the tag and the length of the content before the content. */
	public void wrap(int tag)
	{
		byte[] content = data.toByteArray();
		data.reset();
		data.write(tag);
		int len = content.length;
		// A length below 128 takes one byte.
		if (len < 0x80)
			data.write(len);
		else
		{
			// n is the number of bytes len needs. For example, 300 needs 9 bits, so n = 2 and the
			// length is written as 0x82 0x01 0x2C.
			int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
			data.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				data.write(len >>> (8 * i));
		}
		append(content);
	}

	public byte[] toByteArray()
	{
		return data.toByteArray();
	}
}
