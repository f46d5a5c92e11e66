/*
 * Escapes the five XML special characters as entities in one pass and keeps every other character:
 * a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null text throws.
 */
package JaldaTix;

/**
 * Encodes text for the service's output: the XML special characters become entities.
 */
public class TextEncoder
{
	public static String encode(String text)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
