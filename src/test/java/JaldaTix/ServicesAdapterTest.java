/*
 * These tests check that ServiceContextAdapter passes its calls through to a ServiceContext. They
 * cover writing escaped text to the context's writer, reading and storing feed sections, calling
 * functions and formatters by name, and setting properties. Each test builds a fresh
 * ServiceContext, sometimes with a null writer. It then asserts on what the adapter returns or on
 * what the context holds afterwards.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import org.junit.jupiter.api.Test;

public class ServicesAdapterTest
{
	/**
	 * Varargs helper so that argument lists read inline; a() gives an empty array.
	 */
	private static String[] a(String... s)
	{
		return s;
	}

	@Test
	public void writesEncodedTextToTheOutput() throws Exception
	{
		StringWriter out = new StringWriter();
		new ServiceContextAdapter(new ServiceContext(out)).writeToOutput("a<b & 'c'");
		// Each of <, & and ' must come out as its XML entity, while spaces and letters pass
		// through unchanged.
		assertEquals("a&lt;b &amp; &apos;c&apos;", out.toString());
		// With a null writer the call must return without throwing, or the test fails.
		new ServiceContextAdapter(new ServiceContext(null)).writeToOutput("no writer");
	}

	@Test
	public void getsAndStoresFeeds() throws Exception
	{
		ServiceContext service = new ServiceContext(null);
		FeedData data = new FeedData();
		data.set("Table", "Leads");
		service.getFeedStore("_query").store(data);
		ServiceContextAdapter adapter = new ServiceContextAdapter(service);
		// The section stored as "_query" is found as "_QUERY", and its field "Table" is found as
		// "table", so both lookups ignore case.
		Record query = adapter.getSection("_QUERY");
		assertEquals("Leads", query.get("table"));
		query.set("Limit", "5");
		// A change to the record returned by getSection must not show in a later getSection of the
		// same name.
		assertNull(adapter.getSection("_query").get("Limit"));
		adapter.storeFeed("_saved", query);
		assertEquals("Leads", adapter.getSection("_saved").get("Table"));
		assertEquals("5", adapter.getSection("_saved").get("limit"));
		assertNull(adapter.getSection("none"));

		// An unknown feed fails with code rsb:feed, while an existing one fails with
		// Not_Implemented.
		assertEquals("rsb:feed", assertThrows(ConnectorException.class, () -> adapter.formatFeed("none", "", a())).getCode());
		assertEquals("Not_Implemented", assertThrows(ConnectorException.class, () -> adapter.formatFeed("_query", "", a())).getCode());
	}

	@Test
	public void callsFunctionsAndFormattersByName() throws Exception
	{
		ServiceContextAdapter adapter = new ServiceContextAdapter(new ServiceContext(null));
		// 'A' is 65, so only the first character counts. Day of "2024-03-04" is 4. An unknown
		// function yields "" instead of an exception.
		assertEquals("65", adapter.callFunction("ASCII", a("Abc"), a()));
		assertEquals("4", adapter.callFunction("Day", a("2024-03-04"), a()));
		assertEquals("", adapter.callFunction("nosuch", a("x"), a()));

		Record r = new Record();
		r.set("name", "ab");
		// Spaces around '|' are allowed, and the arguments 5 and "*" turn "ab" into the
		// five-character "ab***".
		assertEquals("ab***", adapter.formatRecord("name | padleft", r, a("5", "*")));
		assertEquals("yes", adapter.formatRecord("Name|AlphaCheck", r, a("yes", "no")));
		// An unknown formatter yields "", like an unknown function.
		assertEquals("", adapter.formatRecord("name | nosuch", r, a()));

		r.set("stamp", "2024-03-04");
		assertEquals("2024", adapter.formatRecord("Stamp|todate", r, a("yyyy")));
		// The path /a/b matches both b elements, and their texts are joined with the third
		// argument ";".
		assertEquals("1;2", adapter.callFunction("XML_EXTRACT", a("<a><b>1</b><b>2</b></a>", "/a/b", ";"), a()));
	}

	@Test
	public void setsAProperty() throws Exception
	{
		ServiceContext service = new ServiceContext(null);
		new ServiceContextAdapter(service).setProperty("Content-Type", "text/xml", "utf-8");
		assertEquals("text/xml", service.getProperties().get("content-type"));
		// Further values of setProperty are kept at later indices under the lower-cased name:
		// index 0 holds "text/xml" and index 1 holds "utf-8".
		assertEquals("utf-8", service.getProperties().getValue("content-type", 1));
	}
}
