/*
 * Parses date text into a zoned date-time and formats it back. parse tries an ISO form and then an
 * M/d/yyyy form, and takes the most complete result each one gives. format maps an empty format or
 * a single letter to a pattern, handles file time separately and turns zzz into an offset.
 */
package JaldaTix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Hashtable;
import java.util.Locale;

/**
 * A date and time read from text in the usual forms and written with a Java pattern, a .NET-style
 * letter or "file" (the Windows file time: 100 ns ticks since 1601-01-01 UTC).
 */
public class DateParser
{
	/**
	 * Milliseconds from the file-time base to the Java epoch; adding them turns epoch milliseconds
	 * into file-time milliseconds.
	 */
	private static final long FILE_TIME_EPOCH_MS = 11644473600000L;

	/**
	 * STRICT resolving rejects a day past the end of its month rather than rolling it into the
	 * next month.
	 */
	private static final DateTimeFormatter[] FORMS = {
		new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_LOCAL_DATE)
			.optionalStart().appendPattern("['T'][' ']").append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
			.appendPattern("[XXX][XX]").toFormatter().withResolverStyle(ResolverStyle.STRICT),
		DateTimeFormatter.ofPattern("M/d/uuuu[ H:mm[:ss]]").withResolverStyle(ResolverStyle.STRICT)
	};

	/**
	 * Maps single format letters to the Java patterns they stand for. Letters are case-sensitive.
	 */
	private static final Hashtable<String, String> LETTERS = new Hashtable<String, String>();

	static
	{
		LETTERS.put("d", "MM/dd/yyyy");
		LETTERS.put("D", "EEEE, dd MMMM yyyy");
		LETTERS.put("f", "EEEE, dd MMMM yyyy HH:mm");
		LETTERS.put("F", "EEEE, dd MMMM yyyy HH:mm:ss");
		LETTERS.put("g", "MM/dd/yyyy HH:mm");
		LETTERS.put("G", "MM/dd/yyyy HH:mm:ss");
		LETTERS.put("r", "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
		LETTERS.put("R", "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
		LETTERS.put("s", "yyyy-MM-dd'T'HH:mm:ss");
		LETTERS.put("t", "HH:mm");
		LETTERS.put("T", "HH:mm:ss");
	}

	ZonedDateTime value;

	DateParser(ZonedDateTime value)
	{
		this.value = value;
	}

	/**
	 * The current date and time.
	 */
	public static DateParser getInstance()
	{
		return new DateParser(ZonedDateTime.now());
	}

	/**
	 * ISO 8601 with or without time and zone (T or a space before the time), or M/d/yyyy with an
	 * optional time; a value without zone is local time.
	 */
	public static DateParser parse(String text)
		throws ConnectorException
	{
		String s = text == null ? "" : text.trim();
		for (DateTimeFormatter form : FORMS)
		{
			try
			{
				// parseBest returns the first query that succeeds, so text with an offset gives a
				// ZonedDateTime and a bare date gives a LocalDate.
				TemporalAccessor t = form.parseBest(s, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
				if (t instanceof ZonedDateTime)
					return new DateParser((ZonedDateTime)t);
				if (t instanceof LocalDateTime)
					return new DateParser(((LocalDateTime)t).atZone(ZoneId.systemDefault()));
				// A bare date becomes midnight in the system zone.
				return new DateParser(((LocalDate)t).atStartOfDay(ZoneId.systemDefault()));
			}
			catch (Exception e)
			{
				// try the next form
			}
		}
		// Reached only when both forms fail. Null text is parsed as empty and so always ends here.
		throw new ConnectorException("parse", "Error parsing Date value [" + text + "].");
	}

	public String currentTime(String format)
	{
		return new DateParser(ZonedDateTime.now()).format(format);
	}

	/**
	 * An empty format is G. zzz is the offset (+01:00, or Z for UTC) as the Marketo API takes it;
	 * r and R write the time in GMT.
	 */
	public String format(String format)
	{
		String pattern = format == null || format.trim().length() == 0 ? "G" : format.trim();
		if (pattern.equals("file"))
			return Long.toString((value.toInstant().toEpochMilli() + FILE_TIME_EPOCH_MS) * 10000 + value.getNano() / 100 % 10000);
		// Case is ignored here, so R also converts to UTC, while the LETTERS lookup needs the
		// exact letter.
		ZonedDateTime v = pattern.equalsIgnoreCase("r") ? value.withZoneSameInstant(ZoneOffset.UTC) : value;
		if (LETTERS.containsKey(pattern))
			pattern = LETTERS.get(pattern);
		// Locale.US fixes English day and month names. zzz is replaced after the letter lookup, so
		// it also works inside custom patterns.
		return DateTimeFormatter.ofPattern(pattern.replace("zzz", "XXX"), Locale.US).format(v);
	}
}
