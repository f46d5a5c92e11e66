/*
 * Reports a failed temp-table batch step as a ConnectorException with MarketoADO as its source.
 */
package JaldaTix;

/**
 * A batch operation on a temp table that could not be carried out.
 */
public class BatchException extends ConnectorException
{
	public BatchException(String message)
	{
		super("MarketoADO", message);
	}
}
