/*
 * Checked exception that carries a source code, such as MarketoADO, beside its message.
 */
package JaldaTix;

/**
 * The error raised by operations, formatters and functions: a code naming where it came from and a message.
 */
public class ConnectorException extends Exception
{
	private String code;

	public ConnectorException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
