/*
 * Translates a pattern in the JaldaTix domain and then fills its numbered placeholders.
 * createError wraps the result in a ConnectorException.
 */
package JaldaTix;

/**
 * Builds messages from a translated pattern whose wildcards {0}, {1}, ... take the arguments.
 */
public class MessageFormatter
{
	public static final String DOMAIN = "JaldaTix";

	public static String format(MessageSource source, String messagePattern, Object[] args)
	{
		String message = source.translate(DOMAIN, messagePattern);
		// Every occurrence of each placeholder is replaced: "{0} of {1}" with args 3 and "x" gives
		// "3 of x". With null args the placeholders stay, and a null element becomes "null".
		for (int i = 0; args != null && i < args.length; i++)
			message = message.replace("{" + i + "}", String.valueOf(args[i]));
		return message;
	}

	public static ConnectorException createError(MessageSource source, String errorCode, String messagePattern, Object[] args)
	{
		return new ConnectorException(errorCode, format(source, messagePattern, args));
	}
}
