/*
 * Keeps a DER element's content bytes as they are, so an element with any tag can be read and
 * written back unchanged.
 */
package JaldaTix;

import java.util.Arrays;

/**
 * A DER element kept as its tag and raw content (by default an empty NULL).
 */
class Asn1Field extends Asn1Element
{
	byte[] value = new byte[0];

	public Asn1Field()
	{
		tag = 5;
	}

	@Override
	public void encode(DerBuffer dest)
	{
		DerBuffer b = new DerBuffer();
		b.append(value);
		b.wrap(tag);
		dest.append(b.toByteArray());
	}

	@Override
	protected int decode(byte[] data, int offset)
	{
		// end was set by read, so the copy takes exactly the content bytes.
		value = Arrays.copyOfRange(data, offset, end);
		return finishDecode(data, end);
	}
}
