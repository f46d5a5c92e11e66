/*
 * Decodes a DER SET OF by reading items made by createItem one after another until the element's
 * end offset.
 */
package JaldaTix;

import java.util.Vector;

/**
 * A DER SET OF: items of the kind createItem makes.
 */
abstract class SetOfElement extends Asn1Element
{
	int typeTag;
	Vector<Asn1Element> items = new Vector<Asn1Element>();

	protected abstract Asn1Element createItem();

	@Override
	protected int decode(byte[] data, int offset)
	{
		// The list is cleared so that decoding again does not append to old items. An item that
		// fails stops the loop and returns its offset without finishDecode.
		items.clear();
		while (offset < end)
		{
			Asn1Element item = createItem();
			offset = item.read(data, offset);
			if (!item.decoded)
				return offset;
			items.add(item);
		}
		return finishDecode(data, offset);
	}
}
