/*
 * Starts a local MarketoServer, connects to it through DriverManager with a URL built from its
 * port and SOAP endpoint, and prints the product and driver versions and every table. It then
 * shows that createStatement fails with a SQLException. The server is stopped in finally, after
 * try-with-resources has closed the connection.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.MarketoServer;

/**
 * Loads the driver through DriverManager against the Marketo stand-in, reads the metadata, and
 * shows createStatement refused by the licence check.
 */
public class DriverExample {
	public static void main(String[] args) throws Exception {
		MarketoServer server = MarketoServer.start(0, "demo", "demokey");
		// RESTEndpoint ends in /rest because AuthOperation cuts the URL at its last "rest" to
		// reach identity/oauth/token.
		String url = "jdbc:marketo:Schema=REST;RESTEndpoint=http://127.0.0.1:" + server.getPort() + "/rest;"
			+ "OAuthClientId=demo;OAuthClientSecret=demokey;UserId=demo;EncryptionKey=demokey;SOAPEndpoint=" + server.soapEndpoint();
		try (Connection conn = DriverManager.getConnection(url)) {
			DatabaseMetaData md = conn.getMetaData();
			System.out.println(md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + ", driver " + md.getDriverVersion());
			ResultSet tables = md.getTables(null, null, "%", null);
			while (tables.next()) System.out.println("table " + tables.getString("TABLE_NAME"));
			try {
				conn.createStatement();
			} catch (SQLException e) {
				System.out.println("createStatement refused: " + e.getMessage());
			}
		} finally {
			server.stop();
		}
	}
}
