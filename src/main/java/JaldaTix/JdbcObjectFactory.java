/*
 * Hands out the driver's JDBC objects: a connection wrapped around an InternalConnection, and a
 * JdbcStatement for all three statement kinds. A plain Statement gets null SQL, so its no-argument
 * execute forms fail, while prepared and callable statements keep their SQL.
 */
package JaldaTix;

import cdata.jdbc.marketo.MarketoConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Makes the JDBC objects the driver hands out.
 */
public class JdbcObjectFactory {
	public static Connection createConnection(InternalConnection conn) {
		return new MarketoConnection(conn);
	}

	public static Statement createStatement(BaseConnection conn) {
		return new JdbcStatement(conn, null);
	}

	public static PreparedStatement createPreparedStatement(String sql, BaseConnection conn) {
		return new JdbcStatement(conn, sql);
	}

	public static CallableStatement createCallableStatement(String sql, BaseConnection conn) {
		return new JdbcStatement(conn, sql);
	}
}
