/*
 * A single-method contract that turns a record and a parameter list into text.
 */
package JaldaTix;

/**
 * Formats a record with parameters.
 */
public interface Formatter
{
	String format(Record record, String[] params)
		throws ConnectorException;
}
