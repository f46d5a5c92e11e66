/*
 * Turns one attribute value and its parameters into formatted text.
 */
package JaldaTix;

/**
 * A formatter of an attribute value with parameters.
 */
public interface FormatterFunction
{
	String execute(String value, String[] params)
		throws ConnectorException;
}
