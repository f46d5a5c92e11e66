/*
 * Computes text from text arguments and may fail with a ConnectorException.
 */
package JaldaTix;

/**
 * A SQL function of its arguments.
 */
public interface SqlFunction
{
	String evaluate(String[] args)
		throws ConnectorException;
}
