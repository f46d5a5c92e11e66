/*
 * An immutable name and value pair; HtmlParser builds one per attribute and adds it to its
 * attributes vector.
 */
package JaldaTix;

/**
 * An attribute of the tag HtmlParser reports, its value with entities decoded.
 */
public class HtmlAttribute
{
	private String name;
	private String value;

	public HtmlAttribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
