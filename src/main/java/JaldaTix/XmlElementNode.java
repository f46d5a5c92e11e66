/*
 * Holds a tag and its attribute list as given; the no-argument constructor leaves both null.
 * Cloneable lets Object.clone copy the fields one by one, so a copy shares the same attribute
 * list.
 */
package JaldaTix;

/**
 * An XML element: its tag and attributes.
 */
public class XmlElementNode implements Cloneable
{
	private String tag;
	private XmlAttributeList attributeList;

	public XmlElementNode()
	{
	}

	public XmlElementNode(String tag, XmlAttributeList attributeList)
	{
		this.tag = tag;
		this.attributeList = attributeList;
	}

	public String getTag()
	{
		return tag;
	}

	public XmlAttributeList getAttributeList()
	{
		return attributeList;
	}
}
