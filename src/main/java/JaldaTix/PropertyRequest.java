/*
 * Parses one property string into a name, an optional index and a value, and tells a read from a
 * write.
 */
package JaldaTix;

/**
 * One property read or write given as "Name" or "Name[index]=value".
 */
public class PropertyRequest
{
	private String name;
	private String value = "";
	private int index = -1;
	private boolean get;

	public PropertyRequest(String setting)
	{
		// Splits at the first '=', so the value may itself contain '='. Only the name is trimmed.
		int eq = setting.indexOf('=');
		get = eq < 0;
		name = (get ? setting : setting.substring(0, eq)).trim();
		if (!get)
			value = setting.substring(eq + 1);
		int open = name.indexOf('[');
		// "Recipient[2]=x" gives name "Recipient", index 2 and value "x". -1 is the fallback
		// passed to toInt for an index that is not a number, and a '[' at position 0 stays in the
		// name.
		if (open > 0 && name.endsWith("]"))
		{
			index = ValueUtils.toInt(name.substring(open + 1, name.length() - 1), -1);
			name = name.substring(0, open);
		}
	}

	public boolean isNamed(String propertyName)
	{
		return name.equalsIgnoreCase(propertyName);
	}

	public boolean isGet()
	{
		return get;
	}

	public String getName()
	{
		return name;
	}

	public int getIndex()
	{
		return index;
	}

	public String getValue()
	{
		return value;
	}

	public int getIntValue()
	{
		return ValueUtils.toInt(value, 0);
	}

	public boolean getBooleanValue()
	{
		return ValueUtils.toBoolean(value, false);
	}
}
