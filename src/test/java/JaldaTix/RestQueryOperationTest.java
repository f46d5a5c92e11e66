/*
 * Runs MarketoQueryOperation the way a SQL statement would reach it, against a fresh MarketoServer
 * for each test. Connection, query, update and where settings live as named records in sections,
 * and the context resolves them through the language.service lookup. run replaces the statement
 * sections before each call, and the operation writes back into the _connection record, as the
 * stored token shows. Lead tests go through leads, with entity, action and resource preset;
 * activity tests go through activities, with the table's select inputs; batch tests use temp
 * tables and LastResultInfo through BatchTableHelper.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MarketoServer;
import standin.MarketoStore;

public class RestQueryOperationTest
{
	/**
	 * A new server for each test, so no data written by one test is seen by another.
	 */
	MarketoServer server;
	/**
	 * Section name to record; the service registered in start is sections::get, so a record put
	 * here is seen by the operation on its next call.
	 */
	Hashtable<String, Record> sections = new Hashtable<String, Record>();
	RequestContext context;

	@BeforeEach
	void start() throws Exception
	{
		server = MarketoServer.start(0, "cid", "secret");
		// Holds both REST and SOAP settings; without a filter, Leads queries list ids over SOAP,
		// and one test blanks SOAPEndpoint to get the error raised when these settings are absent.
		sections.put("_connection", section("RESTEndpoint", "http://127.0.0.1:" + server.getPort() + "/rest", "OAuthClientId", "cid",
			"OAuthClientSecret", "secret", "SOAPEndpoint", server.soapEndpoint(), "UserID", "cid", "EncryptionKey", "secret"));
		context = new RequestContext(sections.get("_connection"));
		// ServiceContainer is used here as a lambda target, so its single method maps a section
		// name to its record.
		context.setService("language.service", (ServiceContainer) sections::get);
	}

	@AfterEach
	void stop()
	{
		server.stop();
	}

	/**
	 * Builds a record from name/value pairs; an odd count runs past the end.
	 */
	static Record section(String... values)
	{
		Record r = new Record();
		for (int i = 0; i < values.length; i += 2)
			r.add(values[i], values[i + 1]);
		return r;
	}

	/** Runs a statement on table: its query, update and where sections, then the operation's inputs. */
	Record[] run(String table, Record query, Record update, Record where, String... inputs) throws ConnectorException
	{
		// Table is written into the caller's query record itself before it is stored as _query.
		query.set("Table", table);
		sections.put("_query", query);
		sections.put("_update", update);
		sections.put("_where", where);
		// Only the inputs are passed as arguments; the statement sections reach the operation
		// through the service.
		return context.invokeForRecords(new MarketoQueryOperation(), section(inputs));
	}

	Record[] leads(String action, Record query, Record update, Record where, String... inputs) throws ConnectorException
	{
		// Preset inputs come first, and the caller's inputs are appended after them.
		List<String> all = new ArrayList<String>(List.of("Entity", "Leads", "Action", action, "Resource", "/leads.json"));
		all.addAll(List.of(inputs));
		return run("Leads", query, update, where, all.toArray(new String[0]));
	}

	Record[] activities(String table, String where, String... inputs) throws ConnectorException
	{
		// Starts from the inputs that ColumnsQuery gives for a select on the table, so the call
		// matches what a query on that table would pass.
		Record args = ColumnsQuery.getTableInputs(null, table, "select");
		List<String> all = new ArrayList<String>();
		for (String name : args.getNames())
			all.addAll(List.of(name, args.get(name)));
		all.addAll(List.of(inputs));
		return run(table, section("Where", where), new Record(), new Record(), all.toArray(new String[0]));
	}

	@Test
	public void writesAndReadsLeadsWithFetchedToken() throws Exception
	{
		// A Post with no Id creates the lead, and the first call fetches a token and stores it in
		// the connection record as _oauthaccesstoken.
		Record r = leads("Post", new Record(), section("Email", "eve@x.com", "FirstName", "Eve"), new Record())[0];
		assertEquals("created", r.get("status"));
		assertFalse(ValueUtils.isEmpty(sections.get("_connection").get("_oauthaccesstoken")));
		String id = r.get("id");
		leads("Post", new Record(), section("Email", "fay@x.com"), new Record());
		// Merge with an Id in the where section updates that lead rather than creating one.
		assertEquals("updated", leads("Merge", new Record(), section("LastName", "Stone"), section("Id", id))[0].get("status"));

		// Where filters take the form Column[op]value; IncludeAttributes * returns all fields,
		// including the LastName set by the Merge.
		Record[] rows = leads("Get", section("Where", "Email[=]eve@x.com", "IncludeAttributes", "*"), new Record(), new Record());
		assertEquals(1, rows.length);
		assertEquals(id, rows[0].get("id"));
		assertEquals("Stone", rows[0].get("lastname"));

		// Adds the lead to a static list directly in the server's store, which the ListId filter
		// then reads.
		server.store.staticLists.put("VIP", new ArrayList<Integer>(List.of(Integer.parseInt(id))));
		rows = leads("Get", section("Where", "ListId[=]1", "IncludeAttributes", "Email"), new Record(), new Record());
		assertEquals("eve@x.com", rows[0].get("email"));
		// The second lead is written again through the writer with a programId, so the ProgramId
		// filter can find it.
		RestOperationsTest.run(new MarketoRestWriter(), "RESTEndpoint", sections.get("_connection").get("RESTEndpoint"), "Resource", "leads.json", "Operation", "INSERT",
			"token", sections.get("_connection").get("_oauthaccesstoken"), "JSONRequestPath", "/json/programId", "JSONRequestValue", "5",
			"JSONRequestPath", "/json/input/Row[0]/email", "JSONRequestValue", "fay@x.com");
		rows = leads("Get", section("Where", "ProgramId[=]5", "IncludeAttributes", "Email"), new Record(), new Record());
		assertEquals("fay@x.com", rows[0].get("email"));

		// With no Where, the lead ids are listed over SOAP, and both leads are returned.
		rows = leads("Get", section("IncludeAttributes", "Email"), new Record(), new Record());
		assertEquals(2, rows.length);
		// one SOAP page of lead ids at a time, following rows@next to the end
		int seen = 0;
		// seen < 5 stops the loop if paging never ends. Trace: the first pass returns one lead
		// with a rows@next marker; the second pass, resuming from it, leaves next null, so seen
		// ends at 2.
		for (String next = ""; next != null && seen < 5; seen++)
		{
			rows = leads("Get", section("IncludeAttributes", "Email"), new Record(), new Record(), "BatchSize", "1", "rows@next", next);
			next = rows.length == 0 ? null : rows[rows.length - 1].get("rows@next");
		}
		assertEquals(2, seen);

		// Deleting by Id succeeds once; the repeat finds no lead, and that reason becomes the
		// exception message.
		assertEquals("deleted", leads("Delete", section("Where", "Id[=]" + id), new Record(), new Record())[0].get("status"));
		assertEquals("Marketo Request Failed - 1004: Lead not found", assertThrows(ConnectorException.class,
			() -> leads("Delete", section("Where", "Id[=]" + id), new Record(), new Record())).getMessage());
	}

	@Test
	public void pagesActivitiesAndLeadChanges() throws Exception
	{
		// The Company value gives the lead-change activity that the Activities_LeadChanges query
		// reads below.
		leads("Post", new Record(), section("Email", "gus@x.com", "LastName", "Ray", "Company", "Acme"), new Record());
		String since = "ActivityDate[>=]2000-01-01T00:00:00Z";
		// BatchSize 3 returns the first three activities, the last carrying rows@next; passing it
		// back resumes at activity 4, and the final page has no marker.
		Record[] rows = activities("Activities", since, "BatchSize", "3");
		assertEquals(3, rows.length);
		assertEquals("12", rows[0].get("activitytypeid"));
		rows = activities("Activities", since, "BatchSize", "3", "rows@next", rows[2].get("rows@next"));
		assertEquals("4", rows[0].get("id"));
		assertNull(rows[rows.length - 1].get("rows@next"));

		// With BatchSize 2 and MaxOutputItems 3, the first page's marker starts with 2, the count
		// already returned, as its first |-separated field. Resuming returns only the 3 - 2 = 1
		// item left, with no marker. MaxOutputItems alone caps a single call at 2.
		rows = activities("Activities", since, "BatchSize", "2", "MaxOutputItems", "3");
		assertEquals("2", ValueUtils.split(rows[1].get("rows@next"), "|")[0]);
		rows = activities("Activities", since, "BatchSize", "2", "MaxOutputItems", "3", "rows@next", rows[1].get("rows@next"));
		assertEquals(1, rows.length);
		assertNull(rows[0].get("rows@next"));
		assertEquals(2, activities("Activities", since, "MaxOutputItems", "2").length);

		// Activities_LeadChanges needs a Fields filter naming the changed fields, joined to the
		// date filter by a semicolon.
		rows = activities("Activities_LeadChanges", since + ";Fields[=]company");
		assertEquals(1, rows.length);
		assertEquals("Acme", rows[0].get("newvalue"));
		assertEquals("The Fields filter must be specified for the Activities_LeadChanges table.",
			assertThrows(ConnectorException.class, () -> activities("Activities_LeadChanges", since)).getMessage());
	}

	@Test
	public void writesNumberedRowsAndPagesBufferedLeadIds() throws Exception
	{
		// The numbered columns Email#0 and Email#1 write two rows, so two results come back.
		assertEquals(2, leads("Post", new Record(), section("Email#0", "a@x.com", "Email#1", "b@x.com", "Nickname", "B"), new Record()).length);
		// Adds 299 leads straight to the store, 301 in all with the two above. Although BatchSize
		// asks for 400, the first call returns 300, and resuming from the last rows@next returns
		// the one lead left, with no further marker.
		for (int i = 0; i < 299; i++)
			server.store.syncLead(null, i + "@x.com", new Hashtable<String, String>(), new MarketoStore.Lead[1]);
		Record[] rows = leads("Get", section("IncludeAttributes", "Email"), new Record(), new Record(), "BatchSize", "400");
		assertEquals(300, rows.length);
		rows = leads("Get", section("IncludeAttributes", "Email"), new Record(), new Record(), "BatchSize", "400", "rows@next", rows[299].get("rows@next"));
		assertEquals(1, rows.length);
		assertNull(rows[0].get("rows@next"));
	}

	@Test
	public void writesBatchesFromTempTablesIntoLastResultInfo() throws Exception
	{
		// BatchTableHelper writes temp tables through the same context, so the rows of Leads#TEMP
		// become the input of the InsertSelect.
		BatchTableHelper tables = new BatchTableHelper(context);
		ColumnDefinition[] cols = { new ColumnDefinition("Email", "VARCHAR", 100), new ColumnDefinition("FirstName", "VARCHAR", 100) };
		tables.insertRow("Leads#TEMP", cols, new String[] { "hal@x.com", "Hal" });
		tables.insertRow("Leads#TEMP", cols, new String[] { "ida@x.com", "Ida" });
		// InsertSelect posts every row of TempSelectTable and writes one LastResultInfo row for
		// each input row.
		leads("Post", section("QueryType", "InsertSelect", "TempSelectTable", "Leads#TEMP"), new Record(), new Record());
		Record[] results = tables.readRows("LastResultInfo", "", true);
		assertEquals(2, results.length);
		assertEquals("True", results[1].get("Success"));
		assertEquals("Success!", results[1].get("ErrorDescription"));
		// Reading the temp table after the statement has run must throw BatchException.
		assertThrows(BatchException.class, () -> tables.readRows("Leads#TEMP", "", true));

		cols = new ColumnDefinition[] { new ColumnDefinition("Id", "INT", 10) };
		// One id that exists and one that does not: the first delete succeeds, and the second
		// records failure with code 1004 and its text.
		tables.insertRow("Leads#TEMP", cols, new String[] { results[0].get("Id") });
		tables.insertRow("Leads#TEMP", cols, new String[] { "999" });
		leads("Delete", section("QueryType", "DeleteSelect", "TempSelectTable", "Leads#TEMP"), new Record(), new Record());
		results = tables.readRows("LastResultInfo", "", true);
		assertEquals("deleted", results[0].get("ErrorMessage"));
		assertEquals("False", results[1].get("Success"));
		assertEquals("1004", results[1].get("ErrorStatusCode"));
		assertEquals("Lead not found", results[1].get("ErrorDescription"));
	}

	@Test
	public void rejectsLeadStatementsMarketoCannotRun()
	{
		// Each where text is paired with the message it must raise; null means no Where section at
		// all.
		String[][] cases = {
			{ "Email[=]a;Id[=]1", "Only one filter can be used at a time for the Leads table." },
			{ "ListId[=]1,2", "Only one ListId value can be specified as a filter." },
			{ "ProgramId[=]1,2", "Only one ProgramId value can be specified as a filter." },
			{ null, "A filter or the SOAP connection properties must be specified when querying the Leads table." } };
		// Blanking SOAPEndpoint removes the SOAP listing, so the unfiltered case fails instead of
		// listing ids.
		sections.get("_connection").set("SOAPEndpoint", "");
		for (String[] c : cases)
			assertEquals(c[1], assertThrows(ConnectorException.class, () -> leads("Get", c[0] == null ? section("IncludeAttributes", "*")
				: section("Where", c[0], "IncludeAttributes", "*"), new Record(), new Record())).getMessage());
		// An unknown action is rejected as a BatchException, not a ConnectorException.
		assertEquals("Only Get, Post, Merge, and Delete are valid actions.",
			assertThrows(BatchException.class, () -> leads("Upsert", new Record(), new Record(), new Record())).getMessage());
	}
}
