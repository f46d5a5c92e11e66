/*
 * Tests the driver's command-line entry point, URL matching, connection-string parsing, property
 * info and metadata. It also checks that license install, the daemon and statement creation are
 * all refused. main runs the entry point in this JVM with System.out captured. runMain starts a
 * child JVM on the same class path, so its exit code and combined output can be checked and its
 * standard input fed. The JDBC tests go through DriverManager, which must already know the driver.
 */
package JaldaTix;

import cdata.jdbc.marketo.MarketoDriver;
import cdata.jdbc.marketo.MarketoDriverMain;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

public class DriverJobsTest {
	static String main(String... args) {
		// System.out is global, so it is swapped only for this call and restored in finally even
		// if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			MarketoDriverMain.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	static String[] runMain(String input, String... args) throws Exception {
		// Running java from the current JDK's home keeps the child on the same runtime.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java; cmd[1] = "-cp"; cmd[2] = System.getProperty("java.class.path"); cmd[3] = MarketoDriverMain.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout puts error text in the returned output.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing stdin lets the child see end of input after the given lines.
		p.getOutputStream().close();
		// All output is read before waitFor, so a child that writes a lot cannot block on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Element 0 is the exit code as text and element 1 is the output.
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	@Test
	void versionAndNodeId() {
		assertTrue(main("-VERSION").contains("(Build: 15.0.5816.0)"));
		String id = main("-getnodeid").trim();
		// Four groups of four upper-case hex digits joined by hyphens, matching the value
		// LicenseManager reports.
		assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
		assertEquals(id, LicenseManager.LIC_GETNODEID());
	}

	@Test
	void licenseInstallAndDaemonAreRefused() throws Exception {
		// Three lines answer the install prompts, but the install must still fail with a non-zero
		// exit code.
		String[] r = runMain("Ann\nann@example.com\nABCD-EFGH\n", "-license");
		assertNotEquals("0", r[0]);
		assertTrue(r[1].contains("Product key:") && r[1].contains("Error: The license could not be installed"), r[1]);
		// Starting the daemon on a port fails because no license is found.
		r = runMain("", "-port", "3306");
		assertNotEquals("0", r[0]);
		assertTrue(r[1].contains("Error: No license was found for this machine"), r[1]);
		// The -Version switch is removed by parsing, so only -port 3306 remains as parameters.
		assertEquals("-port 3306", CommandLine.parse(new String[] { "-port", "3306", "-Version" }).getParameters());
		// The anonymous DaemonBase subclass calls checkLicense from its instance initializer at
		// construction, passing the license type of this machine's key, and construction must
		// throw.
		Exception e = assertThrows(Exception.class, () -> new DaemonBase() {{ checkLicense(LicenseInfo.LIC_TYPE_OF_LICENSE(LicenseManager.GetMachineKey()), "P"); }});
		assertTrue(e.getMessage().startsWith("No valid license for P"));
		assertEquals("", MarketoDriver.getRTK());
	}

	@Test
	void acceptsUrl() throws Exception {
		Driver d = DriverManager.getDriver("jdbc:marketo:");
		// Prefixes match in any case, with or without the trailing colon, and also with the extra
		// middle segment shown.
		for (String url : new String[] { "jdbc:marketo:", "JDBC:CData:Marketo:Schema=REST;", "jdbc:rssbus:marketo", "jdbc:marketo" })
			assertTrue(d.acceptsURL(url), url);
		// A double slash, a backslash after the prefix, another subprotocol and null are all
		// rejected.
		for (String url : new String[] { "jdbc:marketo://host", "jdbc:marketo:\\x", "jdbc:other:", null })
			assertFalse(d.acceptsURL(url), url);
		// For a URL it does not accept, connect returns null, as the JDBC contract requires.
		assertNull(d.connect("jdbc:other:", new Properties()));
	}

	@Test
	void connectNormalisesKeys() throws Exception {
		Properties p = new Properties();
		// These keys differ in case and spacing from the driver's names, and the URL's Schema=SOAP
		// must win over the REST given here.
		p.setProperty("Page Size", "50");
		p.setProperty("TIMEOUT", "9");
		p.setProperty("Schema", "REST");
		// Spaces around = are trimmed, and a quoted value may contain a semicolon.
		Connection c = DriverManager.getConnection("jdbc:cdata:marketo:Schema = SOAP;User Id='a;b';", p);
		InternalConnection ic = ((BaseConnection) c).getInternalConnection();
		assertEquals("50", ic.getProperty("pagesize"));
		assertEquals("9", ic.getProperty("Timeout"));
		assertEquals("SOAP", ic.getProperty("schema"));
		assertEquals("a;b", ic.getProperty("UserId"));
		// Verbosity is never set here, so 1 is its default.
		assertEquals("1", ic.getProperty("Verbosity"));
		// A value with an opening quote but no closing one makes the whole connect fail.
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:marketo:UserId='x"));
		assertEquals("Invalid connection string: the value of UserId has no closing quote.", e.getMessage());
	}

	@Test
	void propertyInfo() throws Exception {
		Properties p = new Properties();
		p.setProperty("schema", "REST");
		p.setProperty("user", "u");
		p.setProperty("Timeout", "9");
		DriverPropertyInfo[] info = new MarketoDriver().getPropertyInfo("jdbc:marketo:Schema=SOAP;Password=pw", p);
		// Names must be strictly ascending, which also rules out duplicates.
		for (int i = 1; i < info.length; i++)
			assertTrue(info[i - 1].name.compareTo(info[i].name) < 0, info[i].name);
		String all = "";
		for (DriverPropertyInfo i : info) all += "|" + i.name + "=" + i.value;
		// URL values override Properties, the password appears under the name as written, and
		// pagesize shows its default of 1000.
		assertTrue(all.contains("|schema=SOAP|") && all.contains("|password =pw|") && all.contains("|pagesize=1000|"), all);
		all = "";
		// The upper-case prefix still parses, and timeout comes from Properties because the URL
		// does not set it.
		for (DriverPropertyInfo i : new MarketoDriver().getPropertyInfo("JDBC:Marketo:Schema=SOAP", p)) all += "|" + i.name + "=" + i.value;
		assertTrue(all.contains("|schema=SOAP|") && all.contains("|timeout=9|"), all);
	}

	@Test
	void metadataAndStatementsRefused() throws Exception {
		// The runtime key in the URL does not stop the connect; it is refused when a statement is
		// created.
		Connection c = DriverManager.getConnection("jdbc:marketo:RTK=abc");
		DatabaseMetaData md = c.getMetaData();
		assertEquals("Examplesoft JDBC Driver for Marketo 2015", md.getDatabaseProductName());
		assertEquals("15.0.5816", md.getDatabaseProductVersion());
		assertEquals(15, md.getDatabaseMajorVersion());
		assertEquals("15.0", md.getDriverVersion());
		assertEquals(15, md.getDriverMajorVersion());
		assertEquals(0, md.getDriverMinorVersion());
		SQLException e = assertThrows(SQLException.class, () -> c.createStatement());
		assertEquals("The runtime key is not valid: this build accepts no license key.", e.getMessage());
		// Without a runtime key, the machine license is checked instead and fails.
		Connection c2 = DriverManager.getConnection("jdbc:marketo:");
		e = assertThrows(SQLException.class, () -> c2.prepareStatement("SELECT * FROM Leads"));
		assertTrue(e.getMessage().startsWith("No license was found for this machine"));
		assertThrows(SQLException.class, () -> c2.prepareCall("SELECT * FROM Leads"));
		// Updatable result sets fail with a not-supported exception rather than a license error.
		assertThrows(SQLFeatureNotSupportedException.class, () -> c2.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
		// The connection still has keyCheckPending set after the refused calls.
		assertTrue(((BaseConnection) c2).getInternalConnection().keyCheckPending);
	}
}
