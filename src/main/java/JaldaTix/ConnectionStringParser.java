/*
 * Parses a semicolon-separated Key=Value string into a table, one segment at a time. When a value
 * opens with a quote, it switches to a quote-aware scan.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * Reads a connection string of the form Key=Value;Key2='a;b';Key3="say ""hi""". A value in single or
 * double quotes may hold ';' and holds its quote doubled. Keys keep their case.
 */
public class ConnectionStringParser {
	public static Hashtable<String, String> parse(String text) throws DriverException {
		Hashtable<String, String> values = new Hashtable<String, String>();
		int i = 0, n = text.length();
		while (i < n) {
			int eq = text.indexOf('=', i);
			// This first ';' may sit inside a quoted value, so the quoted branch finds the real
			// end again.
			int end = text.indexOf(';', i);
			if (end < 0) end = n;
			// A segment without '=' is an error unless it is blank, so ;; and a trailing ; are
			// skipped.
			if (eq < 0 || eq > end) {
				if (text.substring(i, end).trim().length() > 0) {
					throw new DriverException("Invalid connection string: '" + text.substring(i, end).trim() + "' is not of the form Key=Value.");
				}
				i = end + 1;
				continue;
			}
			String key = text.substring(i, eq).trim();
			if (key.length() == 0) {
				throw new DriverException("Invalid connection string: a value is given without a key.");
			}
			i = eq + 1;
			while (i < n && text.charAt(i) == ' ') i++;
			String value;
			if (i < n && (text.charAt(i) == '\'' || text.charAt(i) == '"')) {
				char quote = text.charAt(i++);
				StringBuilder sb = new StringBuilder();
				while (true) {
					if (i >= n) throw new DriverException("Invalid connection string: the value of " + key + " has no closing quote.");
					char c = text.charAt(i++);
					if (c != quote) {
						sb.append(c);
					} else if (i < n && text.charAt(i) == quote) {
						sb.append(quote);
						i++;
					} else {
						break;
					}
				}
				end = text.indexOf(';', i);
				if (end < 0) end = n;
				if (text.substring(i, end).trim().length() > 0) {
					throw new DriverException("Invalid connection string: text follows the quoted value of " + key + ".");
				}
				value = sb.toString();
			} else {
				// The value runs to the next ';', so K=a=b gives a=b.
				value = text.substring(i, end);
			}
			// A repeated key keeps its last value.
			values.put(key, value);
			i = end + 1;
		}
		return values;
	}
}
