/*
 * Converts between text and UTF-8 bytes, and encodes bytes as Base64 or hex; null text or null
 * data is treated as empty where the method says so.
 */
package JaldaTix;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Byte and text helpers of the components.
 */
public class ByteUtil
{
	public static byte[] toBytes(String text)
	{
		// Null text gives an empty array, not an exception.
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromBytes(byte[] data)
	{
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Base64 of the data, broken into 76-character lines when lineBreaks is set.
	 */
	public static byte[] encodeBase64(byte[] data, boolean lineBreaks)
	{
		// The MIME encoder separates lines with CRLF and adds no break after the last line.
		return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
	}

	public static boolean isBlank(String text)
	{
		return text == null || text.trim().length() == 0;
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static void copy(byte[] source, int sourcePos, byte[] target, int targetPos, int length)
	{
		System.arraycopy(source, sourcePos, target, targetPos, length);
	}
}
