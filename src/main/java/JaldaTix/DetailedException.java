/*
 * Carries an extra detail text beside the code and message of a ConnectorException.
 */
package JaldaTix;

/**
 * A ConnectorException that carries a detail text besides its message.
 */
class DetailedException extends ConnectorException
{
	private String detail;

	public DetailedException(String code, String message, String detail)
	{
		super(code, message);
		this.detail = detail;
	}

	public String getDetail()
	{
		return detail;
	}
}
