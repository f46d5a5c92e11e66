/*
 * Static helpers for checking and converting string values. Most of them treat null as empty or
 * return a given default instead of throwing.
 */
package JaldaTix;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Vector;

/**
 * Value helpers shared by the operations, formatters and functions.
 */
public class ValueUtils
{
	public static String orDefault(String value, String defaultValue)
	{
		return value == null ? defaultValue : value;
	}


	/**
	 * The date in the value, read with the Java input format when one is given; the default when
	 * the value is empty.
	 */
	public static DateParser parseDate(String value, DateParser defaultDate, String inputFormat)
		throws ConnectorException
	{
		if (isEmpty(value))
			return defaultDate;
		if (isEmpty(inputFormat))
			return DateParser.parse(value);
		// Locale.US fixes month and day names. Non-lenient parsing rejects values such as
		// 2024-02-30 instead of rolling them into March. The parsed instant is placed in the
		// system default zone.
		SimpleDateFormat parser = new SimpleDateFormat(inputFormat, Locale.US);
		parser.setLenient(false);
		try
		{
			return new DateParser(parser.parse(value).toInstant().atZone(ZoneId.systemDefault()));
		}
		catch (ParseException e)
		{
			throw new ConnectorException("parse", "Error parsing Date value [" + value + "].");
		}
	}

	public static boolean isEmpty(String value)
	{
		return value == null || value.length() == 0;
	}


	/**
	 * A value as it is sent in a request: trimmed, and "" for null.
	 */
	public static String prepareValue(String value)
	{
		return value == null ? "" : value.trim();
	}

	public static String formatInt(int value)
	{
		return Integer.toString(value);
	}

	/**
	 * The name a formatter or function is called by: its class name less the Formatter or Function suffix, lower case.
	 */
	public static String nameOf(Object o)
	{
		String name = o.getClass().getSimpleName();
		// Only one suffix is removed, and Formatter is checked first: DateFormatter gives "date",
		// MathAddFunction gives "mathadd".
		if (name.endsWith("Formatter"))
			name = name.substring(0, name.length() - "Formatter".length());
		else if (name.endsWith("Function"))
			name = name.substring(0, name.length() - "Function".length());
		return name.toLowerCase();
	}

	/**
	 * A short one-line form of a value for a message.
	 */
	public static String toDisplayText(String value)
	{
		if (value == null)
			return "";
		// Runs of whitespace, newlines included, become single spaces before the 200-character
		// cut, so a shortened text is 203 characters including "...".
		String text = value.replaceAll("\\s+", " ").trim();
		return text.length() > 200 ? text.substring(0, 200) + "..." : text;
	}


	public static boolean toBoolean(String value, boolean defaultValue)
	{
		if (isEmpty(value))
			return defaultValue;
		String v = value.trim().toLowerCase();
		// Words are compared after trim and lower-casing. Anything else, such as "maybe", returns
		// the default rather than false.
		if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"))
			return true;
		if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0"))
			return false;
		return defaultValue;
	}

	/**
	 * Splits at each occurrence of the separator text, keeping empty parts; null gives no parts.
	 */
	public static String[] split(String value, String separator)
	{
		if (value == null)
			return new String[0];
		Vector<String> parts = new Vector<String>();
		int start = 0;
		int ix;
		// Searching again from just past the separator keeps parts from overlapping and keeps
		// empty ones: "a,,b" split on "," gives "a", "", "b".
		while ((ix = value.indexOf(separator, start)) >= 0)
		{
			parts.add(value.substring(start, ix));
			start = ix + separator.length();
		}
		parts.add(value.substring(start));
		return parts.toArray(new String[0]);
	}


	public static int toInt(String value, int defaultValue)
	{
		try
		{
			// A null value throws in trim and lands in the catch, so null, blank and non-numeric
			// text all give the default.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static double toDouble(String value, double defaultValue)
	{
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * A number without a fraction when it is whole: 6.0 gives "6", 7.5 gives "7.5".
	 */
	public static String formatNumber(double value)
	{
		// NaN fails the rint comparison and is printed as "NaN". Whole values of 1e15 or more keep
		// the Double.toString form, such as "1.0E15".
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		return Double.toString(value);
	}


	public static String replace(String value, String oldText, String newText)
	{
		return value == null ? null : value.replace(oldText, newText);
	}

	/**
	 * The parent folder of a path, "" when it has none.
	 */
	public static String getDirName(String path)
	{
		// File.getParent returns null for a bare name such as "b.txt", which becomes "".
		String parent = new File(path).getParent();
		return parent == null ? "" : parent;
	}

	/**
	 * The message of an exception, or its class name when it has none.
	 */
	public static String errorMessage(Throwable e)
	{
		String message = e.getMessage();
		return isEmpty(message) ? e.getClass().getName() : message;
	}
}
