/*
 * A mutable text for out-parameters; it starts empty, not null.
 */
package JaldaTix;

/**
 * A text handed back through a parameter.
 */
class TextHolder
{
	private String value = "";

	public String get()
	{
		return value;
	}

	public void set(String value)
	{
		this.value = value;
	}
}
