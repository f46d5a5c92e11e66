/*
 * The contract for a named function that returns text from text arguments.
 */
package JaldaTix;

/**
 * A SQL function of its arguments; outParams takes no part in the functions here.
 */
public interface ScalarFunction
{
	String execute(String[] args, String[] outParams)
		throws ConnectorException;
}
