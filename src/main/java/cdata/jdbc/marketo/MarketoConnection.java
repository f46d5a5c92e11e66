/*
 * Wraps an InternalConnection as a JDBC Connection. Each statement factory first checks the
 * runtime key read from the connection's "rtk" property, then delegates creation to
 * JdbcObjectFactory. A check that returns without throwing clears keyCheckPending on the shared
 * internal connection. Metadata is handed out without any key check.
 */
package cdata.jdbc.marketo;

import JaldaTix.LicenseManager;
import JaldaTix.JdbcObjectFactory;
import JaldaTix.BaseConnection;
import JaldaTix.InternalConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class MarketoConnection extends BaseConnection implements Connection {
	public MarketoConnection(InternalConnection conn) {
		super(conn);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int holdability) throws SQLException {
		// The statement options are checked first, so a rejected option fails before the license
		// state is touched.
		checkStatementOptions(resultSetType, resultSetConcurrency, holdability);

		// verify the runtime license key before handing out a statement
		InternalConnection thisConnection = internalConnection;
		// checkRuntimeKey writes its result into this one-element array, but nothing here reads it
		// back.
		int[] sig = new int[1];
		String rtk = thisConnection.getProperty("rtk");
		LicenseManager.checkRuntimeKey(13, getClass(), rtk, sig);
		// Reached only when checkRuntimeKey returns normally; if it throws, no statement is
		// created and the flag keeps its old value.
		thisConnection.keyCheckPending = false;

		return JdbcObjectFactory.createStatement(this);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new MarketoDatabaseMetaData(this);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		InternalConnection thisConnection = internalConnection;
		int[] sig = new int[1];
		String rtk = thisConnection.getProperty("rtk");
		LicenseManager.checkRuntimeKey(13, getClass(), rtk, sig);
		thisConnection.keyCheckPending = false;

		// The SQL text is logged at level 5 before the statement object is created.
		internalConnection.log("PrepareStatement: [" + sql + "]", 5);
		return JdbcObjectFactory.createPreparedStatement(sql, this);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		InternalConnection thisConnection = internalConnection;
		int[] sig = new int[1];
		String rtk = thisConnection.getProperty("rtk");
		// Same key gate as createStatement and prepareStatement, repeated so no statement type
		// skips it.
		LicenseManager.checkRuntimeKey(13, getClass(), rtk, sig);
		thisConnection.keyCheckPending = false;

		internalConnection.log("PrepareCall: [" + sql + "]", 5);
		return JdbcObjectFactory.createCallableStatement(sql, this);
	}
}
