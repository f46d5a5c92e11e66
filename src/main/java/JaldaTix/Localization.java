/*
 * Keeps one process-wide language code, "en" until setLanguage changes it.
 */
package JaldaTix;

/**
 * The language the driver's messages are given in.
 */
public class Localization {
	private static String language = "en";

	public static void setLanguage(String lang) {
		language = lang;
	}
}
