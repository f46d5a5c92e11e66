package JaldaTix;

public class AsciiFunction extends SqlFunctionBase
	implements ScalarFunction
{
	public String getFunctionInfo()
	{
		StringBuilder sb = new StringBuilder()
				.append("<rsb:info title='ASCII(character_expression)' desc='")
				.append("Returns the ASCII code value of the left-most character of the character expression.")
				.append("'>")
				.append("<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />")
				.append("<input name='character_expression' desc='The character expression.' req='true' />")
				.append("<output desc='The ASCII code value of the left-most character of the character expression.' xs:type='int'/>")
				.append("</rsb:info>");
		return sb.toString();
	}

	@Override
	public String execute(String[] params, String[] outParams)
		throws ConnectorException
	{
		String v = "0";

		// A missing, null or empty argument yields "0". The result is the UTF-16 value of the first
		// char, so "Abc" gives "65" and "é" gives "233".
		if (params.length > 0 && params[0] != null && params[0].length() > 0)
		{
			char ch = params[0].charAt(0);	
			v = (int)ch + "";
		}

		return v;
	}
}
