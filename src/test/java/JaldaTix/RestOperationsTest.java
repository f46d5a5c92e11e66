/*
 * Drives the REST connector operations end to end against one MarketoServer that is started once
 * for the whole class. The AuthOperation run in start fetches an access token, and every later
 * query and write passes it as the token input, so all tests depend on start succeeding first.
 * Inputs are flat name/value pairs, and repeated names such as QueryParamName and QueryParamValue
 * pair up by order. The query and write helpers supply endpoint, resource and token defaults, and
 * a test overrides one by naming that input itself.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MarketoServer;

public class RestOperationsTest
{
	/**
	 * One server for every test in the class, started before the first and stopped after the last.
	 */
	static MarketoServer server;
	/**
	 * Base REST URL with no trailing slash; write passes it with one appended, and query passes
	 * resources both with and without a leading slash.
	 */
	static String rest;
	static String token;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		server = MarketoServer.start(0, "cid", "secret");
		rest = "http://127.0.0.1:" + server.getPort() + "/rest";
		// The first returned record carries the token under the lower-case name oauthaccesstoken.
		token = run(new AuthOperation(), "RESTEndpoint", rest, "OAuthClientId", "cid", "OAuthClientSecret", "secret")[0].get("oauthaccesstoken");
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/**
	 * Runs op on exactly the given inputs, with no defaults.
	 */
	static Record[] run(ConnectorOperation op, String... inputs) throws ConnectorException
	{
		return run(op, new String[0], inputs);
	}

	/** Runs op on the inputs and on the defaults the inputs do not name. */
	static Record[] run(ConnectorOperation op, String[] defaults, String... inputs) throws ConnectorException
	{
		// Inputs are added first, so a default is added only when no input has its name; repeated
		// input names are all kept, which is how multi-valued inputs reach the operation. Both
		// arrays must hold name then value, and an odd length runs past the end.
		Record args = new Record();
		for (int i = 0; i < inputs.length; i += 2)
			args.add(inputs[i], inputs[i + 1]);
		for (int i = 0; i < defaults.length; i += 2)
			if (args.indexOf(defaults[i]) < 0)
				args.add(defaults[i], defaults[i + 1]);
		// Every call uses a fresh RequestContext over an empty connection record, so nothing
		// carries over between runs except the token passed as an input.
		return new RequestContext(new Record()).invokeForRecords(op, args);
	}

	/**
	 * Defaults point MarketoRestQuery at the shared server and token; resource is passed on
	 * exactly as given.
	 */
	static Record[] query(String resource, String... inputs) throws ConnectorException
	{
		return run(new MarketoRestQuery(), new String[] { "RESTEndpoint", rest, "Resource", resource, "token", token }, inputs);
	}

	/**
	 * Defaults aim the writer at /leads.json; operation is INSERT, UPDATE or DELETE.
	 */
	static Record[] write(String operation, String... inputs) throws ConnectorException
	{
		return run(new MarketoRestWriter(), new String[] { "RESTEndpoint", rest + "/", "Resource", "/leads.json", "token", token, "Operation", operation }, inputs);
	}

	/**
	 * Runs r, requires a ConnectorException and returns its message for comparison.
	 */
	static String error(ThrowingRun r)
	{
		return assertThrows(ConnectorException.class, r::run).getMessage();
	}

	/**
	 * Lets lambdas that throw checked exceptions be passed to error.
	 */
	interface ThrowingRun
	{
		void run() throws Exception;
	}

	@Test
	public void restQueryReadsLeadsRawGivenAndBulk() throws Exception
	{
		// Each JSONRequestPath sets the body field it names to the paired JSONRequestValue, with
		// Row[0] addressing the first input element. The ampersand in the company value must
		// survive being sent back later as a query parameter.
		String id = write("INSERT", "JSONRequestPath", "/json/input/Row[0]/email", "JSONRequestValue", "ann@x.com",
			"JSONRequestPath", "/json/input/Row[0]/firstName", "JSONRequestValue", "Ann", "JSONRequestPath", "/json/input/Row[0]/company", "JSONRequestValue", "Smith & Co")[0].get("id");
		assertEquals(id, query("leads.json", "QueryParamName", "filterType", "QueryParamValue", "company", "QueryParamName", "filterValues", "QueryParamValue", "Smith & Co")[0].get("id"));
		// Response fields come back under lower-case names, so firstName is read as firstname.
		Record[] rows = query("leads.json", "QueryParamName", "filterType", "QueryParamValue", "email",
			"QueryParamName", "filterValues", "QueryParamValue", "ann@x.com", "QueryParamName", "fields", "QueryParamValue", "id,firstName");
		assertEquals(1, rows.length);
		assertEquals(id, rows[0].get("id"));
		assertEquals("Ann", rows[0].get("firstname"));

		// ParseResponse FALSE returns the raw JSON body in a single responsedata field instead of
		// parsed rows.
		rows = query("/leads.json", "ParseResponse", "FALSE", "QueryParamName", "filterType", "QueryParamValue", "id",
			"QueryParamName", "filterValues", "QueryParamValue", id);
		assertTrue(rows[0].get("responsedata").contains("\"firstName\":\"Ann\""));

		// No endpoint or token is given, so the rows come only from the supplied ResponseJSON. The
		// Src attribute is output under the colName Source, the id is renamed LeadId through
		// JSONResponsePath, and the First Name attribute comes out as firstname.
		rows = run(new MarketoRestQuery(), "ResponseJSON", "{\"success\":true,\"result\":[{\"id\":7,\"attributes\":[{\"name\":\"First Name\",\"value\":\"Bo\"},{\"name\":\"Src\",\"value\":\"Web\"}]}]}",
			"colAttributeName", "Src", "colName", "Source", "JSONResponsePath", "id", "JSONResponseAttrName", "LeadId");
		assertEquals("7", rows[0].get("leadid"));
		assertEquals("Bo", rows[0].get("firstname"));
		assertEquals("Web", rows[0].get("source"));

		Path csv = dir.resolve("leads.csv");
		// The second CSV row has no email, so the bulk import counts one lead processed and one
		// row failed.
		Files.writeString(csv, "email,firstName\nbo@x.com,Bo\n,Cy\n");
		Record batch = write("INSERT", "UseBulk", "TRUE", "QueryParamName", "format", "QueryParamValue", "csv",
			"QueryParamName", "File", "QueryParamValue", csv.toString())[0];
		assertEquals("1", batch.get("numofleadsprocessed"));
		assertEquals("1", batch.get("numofrowsfailed"));
		Path saved = dir.resolve("failures.csv");
		// Fetches that batch's failures file raw and saves it to disk; the failed row appears with
		// the reason beside its values.
		query("leads/batch/" + batch.get("batchid") + "/failures.json", "UseBulk", "TRUE", "ParseResponse", "FALSE", "SaveDataFile", saved.toString());
		assertTrue(Files.readString(saved).contains(",Cy,Value for email is missing"));
	}

	@Test
	public void restQueryReportsEachErrorForm() throws Exception
	{
		// An endpoint whose path is not /rest is reported as an invalid URL.
		assertTrue(error(() -> query("leads.json", "RESTEndpoint", "http://127.0.0.1/api")).startsWith("Invalid URL specified."));
		// A JSONResponsePath, colName or QueryParamName without its paired input is each reported
		// by name.
		assertTrue(error(() -> query("leads.json", "JSONResponsePath", "id")).startsWith("You must specify an JSONResponsePath"));
		assertTrue(error(() -> query("leads.json", "colName", "Id")).startsWith("You must specify a colName"));
		assertTrue(error(() -> query("leads.json", "QueryParamName", "x")).startsWith("You must specify a QueryParamName"));
		assertEquals("Failed to get an access token: Bad client credentials",
			error(() -> run(new AuthOperation(), "RESTEndpoint", rest, "OAuthClientId", "cid", "OAuthClientSecret", "bad")));
		// An error in the response body is reported with the prefix, its code and message; a 404
		// as the status and text; an unhandled server failure as HTTP 500 from the URL followed by
		// the exception.
		assertEquals("Marketo Request Failed - 601: Access token invalid", error(() -> query("leads.json", "token", "bad")));
		assertEquals("Marketo Request Failed - 1003: filterType not specified", error(() -> query("leads.json", "QueryParamName", "fields", "QueryParamValue", "id")));
		assertEquals("404:Resource not found: /rest/v1/nope.json", error(() -> query("nope.json")));
		{ String m = error(() -> query("leads.json", "QueryParamName", "filterType", "QueryParamValue", "id", "QueryParamName", "batchSize", "QueryParamValue", "x")); assertTrue(m.matches("HTTP 500 from .*:java.lang.NumberFormatException.*"), m); }
		// Binding and then closing a socket leaves a port with nothing listening, so the
		// connection is refused; the message for that failure must contain no colon, unlike the
		// HTTP forms above.
		String closed;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			closed = "http://127.0.0.1:" + s.getLocalPort() + "/rest";
		}
		assertFalse(error(() -> query("leads.json", "RESTEndpoint", closed)).contains(":"));
	}

	@Test
	public void restWriterUpdatesDeletesAndChecksReasons() throws Exception
	{
		String id = write("INSERT", "JSONRequestPath", "/json/input/Row[0]/email", "JSONRequestValue", "dan@x.com")[0].get("id");
		// lookupField id makes the UPDATE match the row by the id just returned.
		Record r = write("UPDATE", "JSONRequestPath", "/json/lookupField", "JSONRequestValue", "id", "JSONRequestPath", "/json/input/Row[0]/id", "JSONRequestValue", id,
			"JSONRequestPath", "/json/input/Row[0]/lastName", "JSONRequestValue", "Doe")[0];
		assertEquals("updated", r.get("status"));
		assertEquals("Doe", query("leads.json", "QueryParamName", "filterType", "QueryParamValue", "id", "QueryParamName", "filterValues", "QueryParamValue", id,
			"QueryParamName", "fields", "QueryParamValue", "lastName")[0].get("lastname"));
		// A second DELETE of the same id finds no lead; by default that reason makes the operation
		// throw, while ErrorOnReason FALSE returns the reason code in the row instead.
		assertEquals("deleted", write("DELETE", "QueryParamName", "note", "QueryParamValue", "no longer wanted", "JSONRequestPath", "/json/input/Row[0]/id", "JSONRequestValue", id)[0].get("status"));
		assertEquals("Marketo Request Failed - 1004: Lead not found", error(() -> write("DELETE", "JSONRequestPath", "/json/input/Row[0]/id", "JSONRequestValue", id)));
		assertEquals("1004", write("DELETE", "ErrorOnReason", "FALSE", "JSONRequestPath", "/json/input/Row[0]/id", "JSONRequestValue", id)[0].get("reasoncode"));
		// A JSONRequestPath with no JSONRequestValue is rejected by name.
		assertTrue(error(() -> write("DELETE", "JSONRequestPath", "/json/input/Row[0]/id")).startsWith("You must specify an JSONRequestPath"));
	}
}
