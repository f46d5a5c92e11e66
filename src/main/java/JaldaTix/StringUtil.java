/*
 * Static helpers for charset conversion, path separators, URL decoding, and Base64 chosen by mode
 * constants.
 */
package JaldaTix;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text, path and byte conversions of the mail components.
 */
class StringUtil
{
	static final int URL_DECODE = 3;
	static final int BASE64 = 8;

	private static Charset charsetOf(String charset)
	{
		// An empty charset falls back to CharsetConfig, and then to UTF-8 if that is empty too; an
		// unknown name makes Charset.forName throw.
		if (ValueUtils.isEmpty(charset))
			charset = CharsetConfig.getCharset();
		return ValueUtils.isEmpty(charset) ? StandardCharsets.UTF_8 : Charset.forName(charset);
	}

	static String decodeString(byte[] data, String charset)
	{
		return new String(data, charsetOf(charset));
	}

	static byte[] encodeString(String text, String charset)
	{
		return text.getBytes(charsetOf(charset));
	}

	static String bytesToString(byte[] data)
	{
		return decodeString(data, null);
	}

	/**
	 * Both separators turned into this system's.
	 */
	static String normalizePath(String path)
	{
		// Backslashes first become slashes, then slashes become the system separator: on Windows
		// "a/b\c" gives "a\b\c". A null path gives an empty string.
		return path == null ? "" : path.replace('\\', '/').replace('/', File.separatorChar);
	}

	static String convertText(int mode, String text)
	{
		if (mode != URL_DECODE)
			return text;
		// A plus is escaped to %2B first so URLDecoder keeps it rather than turning it into a
		// space: "a+b%20c" decodes to "a+b c".
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static byte[] encodeBytes(int mode, byte[] data)
	{
		return mode == BASE64 ? ByteUtil.encodeBase64(data, false) : data;
	}

	static byte[] decodeBytes(int mode, byte[] data)
	{
		// The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
		return mode == BASE64 ? Base64.getMimeDecoder().decode(data) : data;
	}

	static char charAt(StringBuffer text, int index)
	{
		return text.charAt(index);
	}
}
