/*
 * Opens a Marketo JDBC connection from the stored connection string and lists the tables of its
 * schema. setConnectionString must come before open. listObjects needs an open connection, because
 * it reads the Schema property from it.
 */
package JaldaTix;

import cdata.jdbc.marketo.MarketoDriver;

import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

/**
 * A driver connection opened from a connection string (Key=Value;...), listing the schema's
 * objects.
 */
public class DbConnection {
	public static final String CONNECTION_STRING = "connectionstring";
	private String connectionString;
	private BaseConnection connection;

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public boolean isOpen() {
		return connection != null;
	}

	public void open() throws SQLException {
		// A null connection string becomes empty, so the URL is just jdbc:marketo:.
		connection = (BaseConnection) new MarketoDriver().connect("jdbc:marketo:" + ValueUtils.orDefault(connectionString, ""));
	}

	public void close() {
		if (connection != null) connection.close();
		// Clearing the field makes isOpen false and makes a second close harmless.
		connection = null;
	}

	/**
	 * The tables of the schema, or the one named (case ignored). With sysResults each row is as
	 * sys_tables gives it (CatalogName, SchemaName, TableName, TableType, Description), otherwise
	 * TableName and TableType. The schema has no hidden tables, so includingHidden changes nothing.
	 */
	public List<Record> listObjects(SchemaObjectType type, String name, boolean sysResults, boolean includingHidden) throws ConnectorException {
		Vector<Record> list = new Vector<Record>();
		// A null Schema property lists the tables of every schema.
		for (String table : ColumnsQuery.getTables(connection.internalConnection.getProperty("Schema"))) {
			// An empty name lists every table; otherwise only the matching table is listed, in
			// schema-file order.
			if (!ValueUtils.isEmpty(name) && !name.equalsIgnoreCase(table)) continue;
			Record r = new Record();
			if (sysResults) {
				// CatalogName is always Marketo.
				r.set("CatalogName", "Marketo");
				r.set("SchemaName", connection.internalConnection.getProperty("Schema"));
			}
			r.set("TableName", table);
			r.set("TableType", "TABLE");
			if (sysResults) r.set("Description", "");
			list.add(r);
		}
		return list;
	}
}
