/*
 * Base for the steps of an XML signature: it holds the DOM document and offers fine-level logging,
 * placeholder filling and case-insensitive name checks.
 */
package JaldaTix;

import java.util.logging.Logger;
import org.w3c.dom.Document;

/**
 * Base of the steps of an XML signature: the document worked on, logging and text helpers.
 */
class SignatureStep
{
	private Document document;

	public Document getDocument()
	{
		return document;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	protected void log(String text)
	{
		Logger.getLogger(getClass().getName()).fine(text);
	}

	/** Puts args[i] where the pattern has {i}. */
	protected static String format(String pattern, Object[] args)
	{
		for (int i = 0; i < args.length; i++)
			pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
		return pattern;
	}

	protected static boolean namesEqual(String a, String b)
	{
		// A null first name always gives false.
		return a != null && a.equalsIgnoreCase(b);
	}
}
