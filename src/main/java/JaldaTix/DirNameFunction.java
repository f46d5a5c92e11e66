/*
 * Returns the directory part of a path held in an attribute value; empty input gives an empty
 * string, and if ValueUtils.getDirName throws, the value is cut at its last separator by hand.
 */
package JaldaTix;

public class DirNameFunction extends FunctionBase
	implements FormatterFunction
{
	public String getFunctionInfo()
	{
		StringBuilder sb = new StringBuilder()
				.append("<rsb:info title='[rss:attr | ").append(ValueUtils.nameOf(this)).append("()]' desc='")
				.append("Returns the directory name from the path represented by the attribute value.")
				.append("'>")
				.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />")
				.append("<output desc='The directory name.'/>")
				.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String execute(String value, String[] params)
		throws ConnectorException
	{
		if (ValueUtils.isEmpty(value))
			return "";

		try
		{
			return ValueUtils.getDirName(value);
		}
		catch (Exception e)
		{
			// simple dir parameter
			int backslash = value.lastIndexOf("\\");
			int slash = value.lastIndexOf("/");
			// The larger index means the last separator of either kind wins, so "a/b\c.txt" gives
			// "a/b"; with no separator the value is kept whole, and a result of "." or ".."
			// becomes empty.
			int separator = Math.max(backslash, slash);
			String res = value;
			if (separator >= 0)
			{
				res = value.substring(0, separator);
			}

			if (res.equals("..") || res.equals("."))
				res = "";

			return res;
		}
	}
}
