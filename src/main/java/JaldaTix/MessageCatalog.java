package JaldaTix;

import java.util.Hashtable;

/**
 * MessageCatalog is a singleton class which contains the translations for a language.
 */
public class MessageCatalog implements MessageSource
{
	/**
	 * Shared instance used by format and createError.
	 */
	public static MessageCatalog instance = new MessageCatalog();

	private Hashtable<String, String> translations = null;

	/**
	 * The table is keyed by the exact English message text. A pattern must match it character for
	 * character to be translated.
	 */
	protected MessageCatalog()
	{
		translations = new Hashtable<String, String>();
		translations.put("The url must begin with http:// or https://", "URLは http:// または https:// から始まる必要があります。");
	}

	/**
	 * Translates the specified message.  If the message cannot be mapped
	 * it is returned unchanged.
	 */
	public String translate(String domain, String message)
	{
		String newMessage = message;

		// Only messages in MessageFormatter.DOMAIN are looked up. Other domains and unknown keys
		// come back unchanged.
		if (domain.equals(MessageFormatter.DOMAIN))
		{
			String v = translations.get(message);
			if (v != null)
				newMessage = v;
		}

		return newMessage;
	}

	/**
	 * Creates a formatted message string given the message pattern and associated arguments,
	 * using the singleton MessageCatalog for translation.
	 * @param messagePattern A message string with wildcards for its arguments.
	 * @param args An array of arguments to insert into the message pattern.
	 */
	public static String format(String messagePattern, Object... args)
	{
		// Translation goes through the shared instance, so replacing its table affects every
		// caller of format and createError.
		return MessageFormatter.format(MessageCatalog.instance, messagePattern, args);
	}

	/**
	 * Creates an error with a formatted message given the message pattern and associated arguments,
	 * using the singleton MessageCatalog for translation.
	 * @param errorCode  The error code.
	 * @param messagePattern A message string with wildcards for its arguments.
	 * @param args An array of arguments to insert into the message pattern.
	 */
	public static ConnectorException createError(String errorCode, String messagePattern, Object... args)
	{
		return MessageFormatter.createError(MessageCatalog.instance, errorCode, messagePattern, args);
	}
}
