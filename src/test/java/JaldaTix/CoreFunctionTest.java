/*
 * Unit tests for single functions, for a message catalog and for error creation, each case
 * comparing output text or the code of the ConnectorException thrown.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CoreFunctionTest
{
	private static String[] a(String... s)
	{
		return s;
	}

	@Test
	public void ascii() throws Exception
	{
		AsciiFunction f = new AsciiFunction();
		assertEquals("65", f.execute(a("Abc"), a()));
		// Gives the code of the first character, 233 for é; a missing, null or empty argument
		// gives 0.
		assertEquals("233", f.execute(a("\u00e9"), a()));
		assertEquals("0", f.execute(a(), a()));
		assertEquals("0", f.execute(a((String)null), a()));
		assertEquals("0", f.execute(a(""), a()));
	}

	@Test
	public void day() throws Exception
	{
		DayFunction f = new DayFunction();
		assertEquals("15", f.evaluate(a("2024-03-15")));
		// 03/05/2024 is read month first, giving day 5. A second argument fails with code DAY and
		// the exact message, and text that is not a date also fails.
		assertEquals("5", f.evaluate(a("03/05/2024 10:00")));
		assertEquals("29", f.evaluate(a("2024-02-29T23:30:00Z")));
		ConnectorException e = assertThrows(ConnectorException.class, () -> f.evaluate(a("2024-03-15", "x")));
		assertEquals("DAY", e.getCode());
		assertEquals("You must set one parameter.", e.getMessage());
		assertThrows(ConnectorException.class, () -> f.evaluate(a("soon")));
	}

	@Test
	public void quoteName() throws Exception
	{
		QuoteNameFunction f = new QuoteNameFunction();
		// Brackets are the default quote; the closing bracket is doubled inside. A quote character
		// given as second argument goes on both sides and is doubled inside.
		assertEquals("[a]]b]", f.execute(a("a]b"), a()));
		assertEquals("[a]]b]", f.execute(a("a]b", "["), a()));
		assertEquals("\"say \"\"hi\"\"\"", f.execute(a("say \"hi\"", "\""), a()));
		assertEquals("'it''s'", f.execute(a("it's", "'"), a()));
		// Empty text and a 129-character name give null; no argument or three arguments fail with
		// quotename.
		assertNull(f.execute(a(""), a()));
		assertNull(f.execute(a("x".repeat(129)), a()));
		assertEquals("quotename", assertThrows(ConnectorException.class, () -> f.execute(a(), a())).getCode());
		assertEquals("quotename", assertThrows(ConnectorException.class, () -> f.execute(a("a", "b", "c"), a())).getCode());
	}

	@Test
	public void xmlExtract() throws Exception
	{
		XmlExtractFunction f = new XmlExtractFunction();
		String xml = "<leads><lead id='1'><email>a@x.org</email></lead><lead id='2'><email>b@x.org</email></lead></leads>";
		// The separator is a comma by default and a third argument replaces it; no match gives
		// empty text. A missing XPath or broken XML gives FLATTENXML, the code XmlFlattener
		// throws.
		assertEquals("a@x.org,b@x.org", f.evaluate(a(xml, "/leads/lead/email")));
		assertEquals("1;2", f.evaluate(a(xml, "//lead/@id", ";")));
		assertEquals("", f.evaluate(a(xml, "/leads/none")));
		assertEquals("FLATTENXML", assertThrows(ConnectorException.class, () -> f.evaluate(a(xml))).getCode());
		assertEquals("FLATTENXML", assertThrows(ConnectorException.class, () -> f.evaluate(a("<a>", "/a"))).getCode());
	}

	@Test
	public void messageCatalog()
	{
		String url = "The url must begin with http:// or https://";
		MessageCatalog c = MessageCatalog.instance;
		// Text in the MessageFormatter domain has a Japanese translation, while another domain
		// returns the text unchanged. format fills the {0} and {1} slots in order, and createError
		// builds the exception from a code and such a pattern.
		assertEquals("URL\u306f http:// \u307e\u305f\u306f https:// \u304b\u3089\u59cb\u307e\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002", c.translate(MessageFormatter.DOMAIN, url));
		assertEquals(url, c.translate("other", url));
		assertEquals("Row 3 of leads failed.", MessageCatalog.format("Row {0} of {1} failed.", 3, "leads"));
		ConnectorException e = MessageCatalog.createError("rsb:x", "Bad {0}.", "value");
		assertEquals("rsb:x", e.getCode());
		assertEquals("Bad value.", e.getMessage());
	}
}
