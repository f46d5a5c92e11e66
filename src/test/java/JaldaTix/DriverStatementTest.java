/*
 * Runs SQL through JdbcStatement objects built directly on driver connections to a local server
 * that is started fresh for each test. Coverage includes the REST and SOAP schemas, batches,
 * filters, paging, error messages and the table-listing activity. settings points both endpoints
 * and the credentials at that server, and statement opens a new connection on each call with a
 * chosen page size. rows flattens a result set to text for exact comparison. Every connection
 * reaches the same server, so rows written through one statement can be read back through another.
 */
package JaldaTix;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.MarketoServer;

import java.sql.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * What lies behind the licence check: statements built directly on a driver connection to the
 * stand-in, and AdoGetTablesActivity.
 */
public class DriverStatementTest {
	MarketoServer server;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the server pick a free port, and the client id and secret must match those
		// in settings.
		server = MarketoServer.start(0, "cid", "secret");
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	String settings(String schema) {
		// UserId and EncryptionKey reuse the id and secret the server was started with.
		return "Schema=" + schema + ";RESTEndpoint=http://127.0.0.1:" + server.getPort() + "/rest;OAuthClientId=cid;"
			+ "OAuthClientSecret=secret;UserId=cid;EncryptionKey=secret;SOAPEndpoint=" + server.soapEndpoint();
	}

	JdbcStatement statement(String schema, String sql) throws SQLException {
		return statement(schema, sql, "100");
	}

	JdbcStatement statement(String schema, String sql, String pageSize) throws SQLException {
		// Each call opens its own connection, with a page size of 100 rows unless another is
		// passed.
		return new JdbcStatement((BaseConnection) DriverManager.getConnection("jdbc:marketo:PageSize=" + pageSize + ";" + settings(schema)), sql);
	}

	static String rows(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			// Columns are joined by commas and each row ends with a semicolon; a SQL NULL appends
			// as the text null.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
			sb.append(";");
		}
		return sb.toString();
	}

	@Test
	void restLeadsAndActivities() throws Exception {
		JdbcStatement s = statement("REST", null);
		// The server numbers leads from 1 in insertion order, so Ann is 1 and the batch makes Bob
		// 2, Cy 3 and Di 4.
		assertEquals(1, s.executeUpdate("INSERT INTO Leads (Email, FirstName) VALUES ('ann@x.com', 'Ann')"));
		JdbcStatement insert = statement("REST", "INSERT INTO Leads (Email, FirstName) VALUES (?, ?)");
		for (String name : new String[] { "Bob", "Cy", "Di" }) {
			insert.setString(1, name.toLowerCase() + "@x.com");
			insert.setString(2, name);
			insert.addBatch();
		}
		// Each batched row reports one affected row.
		assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
		assertEquals("1,ann@x.com;2,bob@x.com;3,cy@x.com;4,di@x.com;", rows(s.executeQuery("SELECT Id, Email FROM Leads")));

		JdbcStatement update = statement("REST", "UPDATE Leads SET LastName = ? WHERE Id = ?");
		for (int id = 1; id <= 2; id++) {
			update.setString(1, "Lee" + id);
			update.setInt(2, id);
			update.addBatch();
		}
		assertArrayEquals(new int[] { 1, 1 }, update.executeBatch());
		// Ed becomes lead 5, which the OR update below reaches.
		assertEquals(1, s.executeUpdate("INSERT INTO Leads (FirstName) VALUES ('Ed')"));
		assertEquals(2, s.executeUpdate("UPDATE Leads SET Company = 'X' WHERE Id IN (1, 2)"));
		assertEquals(2, s.executeUpdate("UPDATE Leads SET Company = 'Y' WHERE Id = 3 OR Id = 5"));
		// Leads 1 and 2 got X, leads 3 and 5 got Y, and Di (lead 4) was never set.
		assertEquals("X;X;Y;null;Y;", rows(s.executeQuery("SELECT Company FROM Leads")));
		JdbcStatement select = statement("REST", "SELECT FirstName, LastName FROM Leads WHERE Email = ?");
		select.setString(1, "bob@x.com");
		// Bob is lead 2, so his last name comes from the batch's second row, Lee2.
		assertEquals("Bob,Lee2;", rows(select.executeQuery()));

		assertEquals(2, s.executeUpdate("DELETE FROM Leads WHERE Id IN (1, 3)"));
		assertEquals("2;4;5;", rows(s.executeQuery("SELECT Id FROM Leads")));

		// pages of two rows, some with fields and some without, each row keeps its own attributes
		ResultSet all = statement("REST", null, "2").executeQuery("SELECT ActivityTypeId, SourceType FROM Activities");
		int count = 0;
		while (all.next()) {
			count++;
			assertEquals(all.getInt(1) == 12 ? "Web service API" : null, all.getString(2));
		}
		// More than two rows proves that later pages were fetched, since each page holds two.
		assertTrue(count > 2, "all pages followed: " + count);
		// A date far in the future matches nothing and yields an empty result rather than an
		// error.
		assertEquals("", rows(s.executeQuery("SELECT Id FROM Activities WHERE ActivityDate >= '2999-01-01T00:00:00Z'")));
		SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM Activities WHERE LeadId = 1"));
		assertEquals("The Marketo API does not support filtering results on LeadId.", e.getMessage());
	}

	@Test
	void soapTable() throws Exception {
		JdbcStatement s = statement("SOAP", null);
		assertEquals(1, s.executeUpdate("INSERT INTO Opportunities (Name, Amount) VALUES ('A', 10)"));
		// A quoted table name and a trailing semicolon are both accepted.
		assertEquals(1, s.executeUpdate("INSERT INTO \"Opportunities\" (Name, Amount) VALUES ('B', 20);"));
		assertEquals(1, s.executeUpdate("UPDATE Opportunities SET Stage = 'Won' WHERE Id = 2"));
		// Only B (20) passes Amount > 15, and it shows the stage set by the update.
		assertEquals("2,B,Won;", rows(s.executeQuery("SELECT Id, Name, Stage FROM Opportunities WHERE Amount > 15")));
		ResultSet rs = s.executeQuery("SELECT * FROM Opportunities LIMIT 1");
		// SELECT * returns five columns with Amount typed DOUBLE, so 10 reads back as 10.0.
		assertEquals("1,A,10.0,null,null;", rows(rs));
		assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(3));
		// IsWon given as the text 'false' is stored so that getBoolean reads false.
		assertEquals(1, s.executeUpdate("INSERT INTO Opportunities (Name, Amount, IsWon) VALUES ('C', 500, 'false')"));
		assertEquals("A;", rows(s.executeQuery("SELECT Name FROM Opportunities WHERE Id = 1")));
		// A (10) fails > 10 and C (500) fails <= 100, which leaves only B.
		assertEquals("B;", rows(s.executeQuery("SELECT Name FROM Opportunities WHERE Amount > 10 AND Amount <= 100")));
		rs = s.executeQuery("SELECT Id, IsWon FROM Opportunities WHERE Id = 3");
		assertTrue(rs.next());
		// getObject returns the Id as an Integer.
		assertEquals(3, rs.getObject(1));
		assertFalse(rs.getBoolean(2));

		JdbcStatement insert = statement("SOAP", "INSERT INTO Leads (Email, Company) VALUES (?, ?)");
		for (String c : new String[] { "A", "B", "C" }) {
			insert.setString(1, c + "@x.com");
			insert.setString(2, c);
			insert.addBatch();
		}
		insert.executeBatch();
		// The batch creates SOAP leads 1 to 3 in order.
		assertEquals("1,A;3,C;", rows(s.executeQuery("SELECT Id, Company FROM Leads WHERE Id IN (1, 3)")));
		assertEquals(2, s.executeUpdate("UPDATE Leads SET LastName = 'Moss' WHERE Id IN (2, 3)"));
		assertEquals("1,null;2,Moss;3,Moss;", rows(s.executeQuery("SELECT Id, LastName FROM Leads")));
		server.store.addCampaign("Drip", "", "MKTOWS");
		int before = server.store.leadChanges.size();
		// One campaign update for two leads reports a single affected row but records one lead
		// change per lead.
		assertEquals(1, s.executeUpdate("UPDATE Campaigns SET Name = 'x' WHERE CampaignName = 'Drip' AND LeadId IN (1, 3)"));
		assertEquals(before + 2, server.store.leadChanges.size());
	}

	@Test
	void badStatements() throws Exception {
		JdbcStatement s = statement("SOAP", null);
		// Each entry pairs a statement with the exact message its SQLException must carry: parse
		// errors, an unsupported verb, an unknown column, a table without DELETE, and an unbound
		// parameter named @p1.
		String[][] cases = {
			{ "SELECT Id FROM", "Syntax error: expected a name at the end." },
			{ "SELECT Id FROM Opportunities WHERE Name = 'x", "Syntax error at: 'x" },
			{ "SELECT Id FROM Opportunities WHERE Amount", "Syntax error: expected a comparison after Amount." },
			{ "DROP TABLE Opportunities", "Only SELECT, INSERT, UPDATE and DELETE statements are supported." },
			{ "SELECT Nope FROM Opportunities", "Unknown column: Nope." },
			{ "DELETE FROM Tags WHERE Type = 'x'", "The table Tags does not support DELETE." },
			{ "SELECT Id FROM Opportunities WHERE Amount = ?", "No value was given for the parameter @p1." } };
		for (String[] c : cases)
			assertEquals(c[1], assertThrows(SQLException.class, () -> s.execute(c[0]), c[0]).getMessage());
	}

	@Test
	void adoGetTables() throws Exception {
		// The activity is invoked through a request context, and its arguments travel in a Record
		// keyed by name.
		RequestContext context = new RequestContext(new Record());
		Record args = new Record();
		args.set(DbConnection.CONNECTION_STRING, settings("REST"));
		// Given only the connection string, the REST schema lists three tables, each with its
		// schema name.
		Record[] tables = context.invokeForRecords(new AdoGetTablesActivity(), args);
		assertEquals(3, tables.length);
		assertEquals("REST", tables[0].get("SchemaName"));
		// Table names match regardless of case, and with these two inputs the single row has no
		// SchemaName.
		args.set("tablename", "activities");
		args.set("sysresults", "false");
		tables = context.invokeForRecords(new AdoGetTablesActivity(), args);
		assertEquals(1, tables.length);
		assertEquals("Activities", tables[0].get("TableName"));
		assertNull(tables[0].get("SchemaName"));
	}
}
