/*
 * Reports fixed product and driver identification values for a connection; every other metadata
 * call falls through to BaseDatabaseMetaData.
 */
package cdata.jdbc.marketo;

import JaldaTix.BaseDatabaseMetaData;
import JaldaTix.BaseConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MarketoDatabaseMetaData extends BaseDatabaseMetaData implements DatabaseMetaData {

	public MarketoDatabaseMetaData(BaseConnection conn) {
		super(conn);
	}

	/**
	 * Product name and version are constant text, not values fetched from the remote service.
	 */
	@Override
	public String getDatabaseProductName() throws SQLException {
		return "Examplesoft JDBC Driver for Marketo 2015";
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		return "15.0.5816";
	}

	@Override
	public int getDriverMajorVersion() {
		return 15;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	@Override
	public String getDriverVersion() throws SQLException {
		return "15.0";
	}
}
