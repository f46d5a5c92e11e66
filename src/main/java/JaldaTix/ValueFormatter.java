/*
 * Contract for turning one value and its parameters into formatted text.
 */
package JaldaTix;

/**
 * A formatter of an attribute value with parameters.
 */
public interface ValueFormatter
{
	String evaluate(String value, String[] params)
		throws ConnectorException;
}
