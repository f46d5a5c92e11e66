/*
 * Turns an attribute value into text using the given parameters, failing with ConnectorException.
 */
package JaldaTix;

/**
 * A formatter of an attribute value with parameters.
 */
public interface AttributeFormatter
{
	String format(String value, String[] params)
		throws ConnectorException;
}
