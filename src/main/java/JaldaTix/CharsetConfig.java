/*
 * Names the charset for message text and encodes strings with it.
 */
package JaldaTix;

/**
 * The charset of message text: the system property mail.mime.charset, UTF-8 when it is not set.
 */
class CharsetConfig
{
	static String getCharset()
	{
		// The property is read on each call, so a change to it takes effect on the next encode.
		return System.getProperty("mail.mime.charset", "UTF-8");
	}

	static byte[] encode(String text)
	{
		return StringUtil.encodeString(text, getCharset());
	}
}
