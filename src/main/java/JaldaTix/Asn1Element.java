/*
 * Parses one DER element from a byte array in stages. read checks the one-byte tag, the length in
 * short or long form, and that all content bytes are present. It then hands the content to a
 * subclass's decode, which must end with finishDecode. If any part is missing, the caller gets its
 * own offset back and can retry once more bytes arrive.
 */
package JaldaTix;

/**
 * A DER element: its tag, its encoding, and reading it back from bytes that may still be
 * incomplete.
 */
abstract class Asn1Element
{
	int tag;
	/** Whether the last read found the whole element. */
	boolean decoded = false;
	/** The offset just past the content of the element being read. */
	protected int end;

	public abstract void encode(DerBuffer dest) throws MailException;

	/** Reads the content that starts at offset; returns the offset reached. */
	protected abstract int decode(byte[] data, int offset);

	/**
	 * Reads the element at offset and returns the offset after it; when the bytes hold less than
	 * the whole element, decoded stays false and offset comes back unchanged.
	 */
	public int read(byte[] data, int offset)
	{
		decoded = false;
		int pos = offset + 2;
		if (pos > data.length)
			return offset;
		int len = data[offset + 1] & 0xFF;
		// Long form: the bytes 0x82 0x01 0x00 give n = 2 and len = 0x0100 = 256, and pos moves
		// past the two length bytes.
		if (len > 0x80)
		{
			int n = len - 0x80;
			if (pos + n > data.length)
				return offset;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (data[pos++] & 0xFF);
		}
		if (pos + len > data.length)
			return offset;
		// tag and end change only once the whole element is known to be present, so an incomplete
		// read leaves them as they were.
		tag = data[offset] & 0xFF;
		end = pos + len;
		int reached = decode(data, pos);
		return decoded ? reached : offset;
	}

	/** Ends the content: anything left in it is skipped and the element is decoded. */
	protected int finishDecode(byte[] data, int offset)
	{
		decoded = true;
		return end;
	}
}
