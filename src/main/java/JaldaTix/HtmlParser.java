/*
 * Buffers whatever parse is given and scans it only when finishParse runs, walking the text once
 * and calling the HtmlEventListener owner for each construct. Plain text is collected until markup
 * starts and is then flushed as bytes in the charset set by setCharset; entities are decoded
 * through the owner. The attributes vector is refilled by each start tag and keeps its contents
 * until the next one, so listeners should read it during handleStartTag. interrupt stops the scan,
 * and reset clears the buffer, the attributes and the interrupt flag.
 */
package JaldaTix;

import java.util.Vector;

/**
 * Reads HTML and reports its tags with their attributes, text, comments, conditional comments and
 * marked sections, declarations and processing instructions to its owner. Input is gathered by
 * parse and read by finishParse.
 */
public class HtmlParser
{
	/** The attributes of the tag being reported. */
	public Vector attributes = new Vector();

	private HtmlEventListener owner;
	private StringBuilder input = new StringBuilder();
	private String charset = "";
	private boolean comments = false;
	private boolean interrupted = false;

	public HtmlParser(Object owner, Object context)
	{
		// The owner is cast here, so an object that does not implement HtmlEventListener fails at
		// construction with ClassCastException; context is not kept.
		this.owner = (HtmlEventListener)owner;
	}

	/**
	 * Wraps the setting text in a PropertyRequest and answers as processProperty does.
	 */
	public String config(String setting)
		throws MailException
	{
		return processProperty(new PropertyRequest(setting));
	}

	/**
	 * HTMLComments: whether comments are reported.
	 */
	public String processProperty(PropertyRequest pr)
		throws MailException
	{
		// Only HTMLComments is known; any other name raises error 101.
		if (!pr.isNamed("HTMLComments"))
			throw new MailException(101, "Unknown property: " + pr.getName() + ".");
		if (pr.isGet())
			return "" + comments;
		comments = pr.getBooleanValue();
		return "";
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public void reset()
	{
		input.setLength(0);
		attributes.clear();
		interrupted = false;
	}

	/** Stops the parse under way. */
	public void interrupt()
	{
		interrupted = true;
	}

	public void parse(char[] buffer, int offset, int length)
	{
		input.append(buffer, offset, length);
	}

	/**
	 * Reads the input gathered, unless discard is set, and clears it.
	 */
	public void finishParse(boolean discard)
	{
		String s = input.toString();
		input.setLength(0);
		if (discard)
			return;
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < s.length() && !interrupted)
		{
			char c = s.charAt(i);
			// At the last character next falls back to a space, so a trailing '<' stays text.
			char next = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
			if (c == '&')
			{
				i = readEntity(s, i, text);
				continue;
			}
			// A '<' opens markup only before a letter, '/', '!' or '?'; in 'a < b' the '<' stays
			// text.
			if (c != '<' || !(Character.isLetter(next) || next == '/' || next == '!' || next == '?'))
			{
				text.append(c);
				i++;
				continue;
			}
			// Pending text is flushed before every markup event so that the events keep document
			// order.
			if (text.length() > 0)
				owner.appendText(StringUtil.encodeString(text.toString(), charset));
			text.setLength(0);
			if (s.startsWith("<!--", i))
			{
				// An unclosed comment runs to the end of the input, because endOf returns the
				// length; i then passes the end and the loop stops.
				int end = endOf(s, "-->", i + 4);
				if (comments)
					owner.onComment(s.substring(i + 4, end));
				i = end + 3;
			}
			else if (s.startsWith("<![", i))
			{
				int end = endOf(s, "]>", i + 3);
				String condition = s.substring(i + 3, end).trim();
				int open = condition.indexOf('[');
				// A condition starting with if, equal to endif, or without '[' is reported with
				// empty text; otherwise, as in '<![CDATA[x]]>', the word before '[' is the
				// condition and the text up to ']]>' is reported.
				if (condition.toLowerCase().startsWith("if") || condition.equalsIgnoreCase("endif") || open < 0)
					owner.conditionalComment(condition, "");
				else
				{
					end = endOf(s, "]]>", s.indexOf('[', i + 3) + 1);
					owner.conditionalComment(condition.substring(0, open).trim(), s.substring(s.indexOf('[', i + 3) + 1, end));
					// end moves onto the second ']' so that the shared i = end + 2 lands just past
					// ']]>'; for '<![CDATA[x]]>' end goes from 10 to 11 and i becomes 13.
					end++;
				}
				i = end + 2;
			}
			else if (next == '!' || next == '?')
			{
				// Declarations and processing instructions end at the first '>', and the text
				// after '<!' or '<?' is reported as written.
				int end = endOf(s, ">", i + 2);
				if (next == '!')
					owner.declaration(s.substring(i + 2, end));
				else
					owner.processingInstruction(s.substring(i + 2, end));
				i = end + 1;
			}
			else if (next == '/')
			{
				int end = endOf(s, ">", i + 2);
				// The end tag name is only trimmed, so '</p x>' reports 'p x'.
				owner.handleEndTag("", "", s.substring(i + 2, end).trim(), false);
				i = end + 1;
			}
			else
				i = readTag(s, i + 1);
		}
		// Trailing text is flushed only if the scan was not interrupted.
		if (text.length() > 0 && !interrupted)
			owner.appendText(StringUtil.encodeString(text.toString(), charset));
	}

	private static int endOf(String s, String marker, int from)
	{
		int end = s.indexOf(marker, from);
		// A missing marker maps to the input's end, so an unterminated construct takes the rest of
		// the input.
		return end < 0 ? s.length() : end;
	}

	/**
	 * Appends the text of the entity at i, as the owner decodes it, and returns the index after it.
	 */
	private int readEntity(String s, int i, StringBuilder text)
	{
		int semi = s.indexOf(';', i);
		// Decoding is tried only when a ';' lies at most 11 characters after '&' with a nonempty
		// name between, e.g. '&amp;' gives semi - i = 4; otherwise, or if the owner leaves value
		// null, the '&' is kept as text and scanning resumes after it.
		if (semi > i + 1 && semi - i < 12)
		{
			String[] value = new String[1];
			owner.decodeEntity(s.substring(i + 1, semi), value);
			if (value[0] != null)
			{
				text.append(value[0]);
				return semi + 1;
			}
		}
		text.append('&');
		return i + 1;
	}

	/**
	 * Reads a start tag from its name at i, reports it and returns the index after it (after the
	 * element's content for script and style).
	 */
	private int readTag(String s, int i)
	{
		int n = s.length();
		int start = i;
		// The tag name runs up to the first whitespace, '/' or '>'.
		while (i < n && " \t\r\n/>".indexOf(s.charAt(i)) < 0)
			i++;
		String tag = s.substring(start, i);
		attributes.clear();
		boolean empty = false;
		while (i < n && s.charAt(i) != '>')
		{
			char c = s.charAt(i);
			if (Character.isWhitespace(c) || c == '/')
			{
				// empty is true only if '/' is the last character before '>'; whitespace after the
				// '/' or a later attribute clears it.
				empty = c == '/';
				i++;
				continue;
			}
			empty = false;
			start = i;
			while (i < n && " \t\r\n/>=".indexOf(s.charAt(i)) < 0)
				i++;
			String name = s.substring(start, i);
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			StringBuilder value = new StringBuilder();
			// An attribute without '=' gets an empty value.
			if (i < n && s.charAt(i) == '=')
			{
				i++;
				while (i < n && Character.isWhitespace(s.charAt(i)))
					i++;
				char quote = i < n ? s.charAt(i) : ' ';
				int end;
				// Quoted values end at the matching quote; unquoted ones end at whitespace or '>',
				// and quote is set to 0 to mark that case.
				if (quote == '"' || quote == '\'')
					end = endOf(s, "" + quote, ++i);
				else
				{
					for (end = i; end < n && " \t\r\n>".indexOf(s.charAt(end)) < 0; end++);
					quote = 0;
				}
				String raw = s.substring(i, end);
				for (int j = 0; j < raw.length(); )
				{
					if (raw.charAt(j) == '&')
						j = readEntity(raw, j, value);
					else
						value.append(raw.charAt(j++));
				}
				// i steps past a closing quote, but for an unquoted value it stays on the
				// delimiter so the outer loop sees it.
				i = quote == 0 ? end : end + 1;
			}
			attributes.add(new HtmlAttribute(name, value.toString()));
		}
		// Skips the '>'; at the end of the input i goes one past n, which still ends the main
		// loop.
		i++;
		owner.handleStartTag("", "", tag, empty);
		if (empty)
			owner.handleEndTag("", "", tag, true);
		else if (tag.equalsIgnoreCase("script") || tag.equalsIgnoreCase("style"))
		{
			// Script and style content is reported raw up to the matching end tag, found ignoring
			// case; i is left on its '</' so the end tag is read on the next pass.
			int end = s.toLowerCase().indexOf("</" + tag.toLowerCase(), i);
			end = end < 0 ? n : end;
			if (end > i)
				owner.appendHtml(s.substring(i, end));
			i = end;
		}
		return i;
	}
}
