/*
 * Keeps names and values in two parallel vectors that add fills together, so index i in both is
 * one attribute. Duplicates are kept, in insertion order.
 */
package JaldaTix;

import java.util.Vector;

/**
 * The attributes of an XML element, in order.
 */
public class XmlAttributeList
{
	private Vector<String> names = new Vector<String>();
	private Vector<String> values = new Vector<String>();

	public void add(String name, String value)
	{
		names.add(name);
		values.add(value);
	}

	public int size()
	{
		return names.size();
	}

	public String getName(int i)
	{
		return names.get(i);
	}

	public String getValue(int i)
	{
		return values.get(i);
	}
}
