/*
 * Feed values live in the Record base: setProperty calls set with the value first, then add with
 * the data.
 */
package JaldaTix;

/**
 * The values of a feed. A property keeps its value and its data as the two values of its name.
 */
public class FeedData extends Record
{
	public void setProperty(String name, String value, String data)
	{
		set(name, value);
		add(name, data);
	}
}
