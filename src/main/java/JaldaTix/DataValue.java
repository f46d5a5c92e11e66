/*
 * Base for typed values that write themselves to, and read themselves from, a ValueStream.
 */
package JaldaTix;

/**
 * A typed value written to and read from a value stream; each value ends with a trailer flag.
 */
abstract class DataValue
{
	int type;

	public abstract void writeValue(ValueStream writer) throws MailException;

	public abstract void readValue(ValueStream reader) throws MailException;

	/** Reads the flag that ends a value. */
	protected void readTrailer(ValueStream reader) throws MailException
	{
		// The flag is read and discarded; it only has to be consumed so that the next value starts
		// in the right place.
		reader.readBoolean();
	}
}
