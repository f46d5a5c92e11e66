/*
 * Date-part functions for SQL expressions.
 */
package JaldaTix;

/**
 * The date parts of the SQL date functions.
 */
public class DateFunctionLibrary
{
	/**
	 * The day of the month of the date, read with the first format when one is given.
	 */
	public String getDay(String date, String[] formats)
		throws ConnectorException
	{
		// formats must not be null. Only its first entry is used, and with no entry the date is
		// read without a format. A null parse result gives null.
		DateParser d = ValueUtils.parseDate(date, null, formats.length > 0 ? formats[0] : null);
		return d == null ? null : ValueUtils.formatInt(d.value.getDayOfMonth());
	}
}
