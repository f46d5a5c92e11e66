/*
 * Turns the text on the right of a comparison into the value to send, using resolveItem for a
 * single value and for each member of a parenthesised list.
 */
package JaldaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * The value a comparison compares with: a quoted literal without its quotes, a number as written,
 * a parameter ("@name" or ":name") by its value, an IN list as "(a,b)" of such values.
 */
public class ValueResolver
{
	public static String resolve(ComparisonExpression expr, List<QueryParameter> parameters)
		throws ConnectorException
	{
		String text = ValueUtils.orDefault(expr.value, "").trim();
		if (!text.startsWith("("))
			return resolveItem(text, parameters);
		ArrayList<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		boolean quoted = false;
		// The closing parenthesis is optional. Each quote flips the quoted flag, so commas inside
		// quotes do not split: "('a,b', @p)" with p = 1 gives "(a,b,1)".
		for (char c : text.substring(1, text.endsWith(")") ? text.length() - 1 : text.length()).toCharArray())
		{
			if (c == '\'')
				quoted = !quoted;
			if (c == ',' && !quoted)
			{
				items.add(resolveItem(item.toString().trim(), parameters));
				item.setLength(0);
			}
			else
				item.append(c);
		}
		items.add(resolveItem(item.toString().trim(), parameters));
		return "(" + String.join(",", items) + ")";
	}

	private static String resolveItem(String text, List<QueryParameter> parameters)
		throws ConnectorException
	{
		// A doubled quote inside a literal becomes one, so 'it''s' gives it's. A lone "'" has
		// length 1 and is returned as written.
		if (text.length() > 1 && text.startsWith("'") && text.endsWith("'"))
			return text.substring(1, text.length() - 1).replace("''", "'");
		if (text.startsWith("@") || text.startsWith(":"))
		{
			for (QueryParameter p : parameters)
			{
				// A parameter may be stored with or without its '@' or ':' prefix; both forms
				// match, case ignored, and the first match wins.
				if (p.name.equalsIgnoreCase(text) || p.name.equalsIgnoreCase(text.substring(1)))
					return p.value;
			}
			throw new ConnectorException("MarketoQueryItemImpl", "No value was given for the parameter " + text + ".");
		}
		return text;
	}
}
