/*
 * Implements QUOTENAME: wraps a name of 1 to 128 characters in delimiters, doubling each closing
 * delimiter inside it, and returns null for a null, empty or longer name.
 */
package JaldaTix;

public class QuoteNameFunction extends SqlFunctionBase
	implements ScalarFunction
{
	public String getFunctionInfo()
	{
		StringBuilder sb = new StringBuilder()
				.append("<rsb:info title='QUOTENAME(character_string [, quote_character])' desc='")
				.append("Returns a valid SQL Server-delimited identifier by adding the necessary delimiters to the specified Unicode string.")
				.append("'>")
				.append("<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />")
				.append("<input name='character_string' desc='The string of Unicode character data. The string is limited to 128 characters. Inputs greater than 128 characters return null.' req='true' />")
				.append("<input name='quote_character' desc='The optional single character to be used as the delimiter. Can be a single quotation mark, a left or right bracket, or a double quotation mark. If quote_character is not specified brackets are used.' />")
				.append("<output desc='The quoted string.'/>")
				.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String execute(String[] params, String[] outParams)
		throws ConnectorException
	{		
		if (params.length < 1)
			throw MessageCatalog.createError(
					ValueUtils.nameOf(this),
					"At least one parameter is required.");

		// One or two arguments are accepted; a third makes the call fail.
		if (params.length > 2)
			throw MessageCatalog.createError(
					ValueUtils.nameOf(this),
					"You must set two parameters.");

		if (params[0] != null && params[0].length() > 0 && params[0].length() <= 128)
		{
			String name = params[0];
			char quoteDelimiter;

			// Only the first character of the second argument counts, and without one brackets are
			// used; '[' is turned into ']' so both bracket forms open with '[' and close with ']'.
			if (params.length > 1 && params[1] != null && params[1].length() > 0)
				quoteDelimiter = params[1].charAt(0);
			else
				quoteDelimiter = ']';

			if (quoteDelimiter == '[')
				quoteDelimiter = ']';

			StringBuffer buffer = new StringBuffer();

			if (quoteDelimiter == ']')
				buffer.append('[');
			else
				buffer.append(quoteDelimiter);

			for (int i = 0; i < name.length(); i++)
			{
				char c = name.charAt(i);

				// Only the closing delimiter is doubled, so "a]b" gives "[a]]b]", and with '"' the
				// name a"b gives "a""b".
				if (c == quoteDelimiter)
					buffer.append(c).append(c);
				else
					buffer.append(c);
			}	

			buffer.append(quoteDelimiter);

			return buffer.toString();
		}
		else
			return null;
	}
}
