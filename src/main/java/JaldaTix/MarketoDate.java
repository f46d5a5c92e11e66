/*
 * Holds a date and time in a GregorianCalendar while exposing 1-based months: the constructors and
 * getMonth convert to and from the calendar's 0-based months. format renders the calendar time
 * through SimpleDateFormat. parseWithFormat is the working parser: it reads text strictly against
 * a pattern the caller supplies and rebuilds the value from the parsed fields. The remaining
 * getters each read a single calendar field.
 */
package JaldaTix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class MarketoDate {

    private GregorianCalendar calendar = null;

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public MarketoDate() {
        this.calendar = new GregorianCalendar();
    }

    public MarketoDate(int year, int month, int day) {
        // Month arrives 1-based, so month 1 becomes calendar month 0, January.
        this.calendar = new GregorianCalendar(year, month - 1, day);
    }

    public MarketoDate(int year, int month, int day, int hour, int minute, int second) {
        this.calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
    }

	/**
     * Not supported; always throws.
     * @throws ConnectorException always
     */
    public static MarketoDate parse(String text) throws ConnectorException {
    	throw new ConnectorException("parse", "TODO: Doesn't implementation in Java version.");
    }

    /**
     * Attempts to parse a string using the specified date format.
     *
     * @param text
     *            The string to parse.
     * @param format
     *            The datetime format for the string to be parsed.
     * @return The MarketoDate that contains the datetime if it was successfully
     *         parsed.
     * @throws Exception
     *             If the datetime could not be parsed.
     */
    public static MarketoDate parseWithFormat(String text, String format) throws Exception {

        if (format != null && format.length() > 0) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them into the next year.
                parser.setLenient(false);
                Date date = parser.parse(text);

                // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1 before
                // calling the 1-based constructor; milliseconds are not carried over.
                return new MarketoDate(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());

            } catch (Exception e) {
                // Any failure, including a null text, is rethrown as a plain Exception naming the
                // text, without the cause attached.
                throw new Exception("Error parsing Date value [" + text + "].");
            }
        } else {
            throw new Exception("Error parsing Date value with no format.");
        }
    }

    public static MarketoDate now() {
        return new MarketoDate();
    }

    public String toDateTimeString() {
        return format(DATE_TIME_FORMAT);
    }

    public String toDateString() {
        return format(DATE_FORMAT);
    }

    public int getYear() {
        return this.calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return this.calendar.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return this.calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return this.calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return this.calendar.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return this.calendar.get(Calendar.SECOND);
    }

    public int getMillisecond() {
        return this.calendar.get(Calendar.MILLISECOND);
    }

    public String format(String format) {

        // A null or empty pattern falls back to the default date-time pattern.
        if (format == null || format.length() <= 0) {
            format = DEFAULT_DATE_TIME_FORMAT;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // A new formatter is created on each call and uses the JVM's default time zone and locale.
        return formatter.format(this.calendar.getTime());
    }
}
