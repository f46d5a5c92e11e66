/*
 * Answers JDBC metadata for a BaseConnection mostly from fixed values. Only getTables builds a
 * result, from ColumnsQuery's table list for the connection's Schema property. Every other
 * result-set query throws unsupported(). The capability answers describe a source without
 * transactions (isolation NONE), joins, grouping, subqueries or stored code, whose result sets are
 * forward-only or scroll-insensitive, read-only and held over commit. Subclasses supply the
 * product name and version, from which the major and minor versions and the driver name are
 * derived.
 */
package JaldaTix;

import java.sql.*;
import java.util.Arrays;
import java.util.Vector;

import static JaldaTix.BaseConnection.unsupported;

/**
 * The java.sql.DatabaseMetaData parts common to the driver: a read-only source of tables with
 * no catalogs, schemas, procedures or transactions, and no limits of its own (0 means none).
 */
public abstract class BaseDatabaseMetaData implements DatabaseMetaData {
	protected BaseConnection connection;

	public BaseDatabaseMetaData(BaseConnection conn) {
		connection = conn;
	}

	public Connection getConnection() { return connection; }
	/**
	 * The URL and user name come from the connection's internal connection: the URL it was opened
	 * with and its UserId property.
	 */
	public String getURL() { return connection.internalConnection.url; }
	public String getUserName() { return connection.internalConnection.getProperty("UserId"); }
	/**
	 * The read-only state is asked of the connection on each call rather than fixed here.
	 */
	public boolean isReadOnly() { return connection.isReadOnly(); }
	/**
	 * The product version is split at dots: "3.2.1" gives 3 here and 2 for the minor version, with
	 * 0 passed to ValueUtils.toInt as the fallback.
	 */
	public int getDatabaseMajorVersion() throws SQLException { return ValueUtils.toInt(getDatabaseProductVersion().split("\\.")[0], 0); }
	public int getDatabaseMinorVersion() throws SQLException { return ValueUtils.toInt(getDatabaseProductVersion().split("\\.")[1], 0); }
	/**
	 * unwrap only hands back this object itself, when it is an instance of iface; nothing else is
	 * wrapped, so any other interface gets a DriverException.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new DriverException("Not a wrapper for " + iface.getName());
	}
	/**
	 * isWrapperFor agrees with unwrap: it is true exactly when this object is an instance of
	 * iface.
	 */
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
	public boolean allProceduresAreCallable() { return false; }
	public boolean allTablesAreSelectable() { return true; }
	public boolean autoCommitFailureClosesAllResultSets() { return false; }
	public boolean dataDefinitionCausesTransactionCommit() { return false; }
	public boolean dataDefinitionIgnoredInTransactions() { return false; }
	public boolean deletesAreDetected(int type) { return false; }
	public boolean doesMaxRowSizeIncludeBlobs() { return false; }
	public boolean generatedKeyAlwaysReturned() { return false; }
	/**
	 * Every query for attributes, keys, columns, catalogs and the like throws the SQLException
	 * from BaseConnection.unsupported() instead of returning an empty result set.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported(); }
	/**
	 * A catalog separator and term are still reported, though getCatalogs throws and no
	 * supportsCatalogsIn method returns true.
	 */
	public String getCatalogSeparator() { return "."; }
	public String getCatalogTerm() { return "catalog"; }
	public ResultSet getCatalogs() throws SQLException { throw unsupported(); }
	public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported(); }
	/**
	 * 0 is Connection.TRANSACTION_NONE, the only level that supportsTransactionIsolationLevel
	 * accepts.
	 */
	public int getDefaultTransactionIsolation() { return 0; }
	/**
	 * The driver name is the same string as the product name supplied by the subclass.
	 */
	public String getDriverName() throws SQLException { return getDatabaseProductName(); }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
	public String getExtraNameCharacters() { return ""; }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported(); }
	/**
	 * Identifiers are quoted with double quotes, and quoted names keep mixed case, as
	 * storesMixedCaseQuotedIdentifiers and supportsMixedCaseQuotedIdentifiers both report.
	 */
	public String getIdentifierQuoteString() { return "\""; }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw unsupported(); }
	public int getJDBCMajorVersion() { return 4; }
	public int getJDBCMinorVersion() { return 2; }
	public int getMaxBinaryLiteralLength() { return 0; }
	public int getMaxCatalogNameLength() { return 0; }
	public int getMaxCharLiteralLength() { return 0; }
	public int getMaxColumnNameLength() { return 0; }
	public int getMaxColumnsInGroupBy() { return 0; }
	public int getMaxColumnsInIndex() { return 0; }
	public int getMaxColumnsInOrderBy() { return 0; }
	public int getMaxColumnsInSelect() { return 0; }
	public int getMaxColumnsInTable() { return 0; }
	public int getMaxConnections() { return 0; }
	public int getMaxCursorNameLength() { return 0; }
	public int getMaxIndexLength() { return 0; }
	public int getMaxProcedureNameLength() { return 0; }
	public int getMaxRowSize() { return 0; }
	public int getMaxSchemaNameLength() { return 0; }
	public int getMaxStatementLength() { return 0; }
	public int getMaxStatements() { return 0; }
	public int getMaxTableNameLength() { return 0; }
	public int getMaxTablesInSelect() { return 0; }
	public int getMaxUserNameLength() { return 0; }
	/**
	 * No numeric, string, system or time-date functions are listed; each of these lists is empty.
	 */
	public String getNumericFunctions() { return ""; }
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	public String getProcedureTerm() { return "procedure"; }
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported(); }
	/**
	 * Cursors are held over commit, and supportsResultSetHoldability accepts only this value.
	 */
	public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
	/**
	 * LIMIT is the only extra SQL keyword reported.
	 */
	public String getSQLKeywords() { return "LIMIT"; }
	/**
	 * sqlStateSQL is the DatabaseMetaData constant saying that SQLSTATE values follow the SQL
	 * standard.
	 */
	public int getSQLStateType() { return sqlStateSQL; }
	public String getSchemaTerm() { return "schema"; }
	public ResultSet getSchemas() throws SQLException { throw unsupported(); }
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw unsupported(); }
	/**
	 * No escape string is reported, which matches getTables: it treats every % and _ in a pattern
	 * as a wildcard.
	 */
	public String getSearchStringEscape() { return ""; }
	public String getStringFunctions() { return ""; }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported(); }
	public String getSystemFunctions() { return ""; }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported(); }
	/**
	 * getTableTypes throws, even though getTables reports every row with the type TABLE.
	 */
	public ResultSet getTableTypes() throws SQLException { throw unsupported(); }
	/**
	 * The schema's tables whose names match the pattern (% and _ as in LIKE, case ignored).
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// The five column descriptors carry only a columnName; TABLE_CAT and REMARKS are declared
		// here but never set on any row.
		Vector<Record> columns = new Vector<Record>();
		for (String name : new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" }) {
			columns.add(new Record());
			columns.lastElement().set("columnName", name);
		}
		Vector<Record> rows = new Vector<Record>();
		// The LIKE pattern becomes a lower-case regular expression: "Lead%" gives "lead.*", each
		// "_" becomes ".", and a null pattern matches every name.
		String pattern = (tableNamePattern == null ? "%" : tableNamePattern).toLowerCase().replace("%", ".*").replace("_", ".");
		try {
			// The table list is fetched for the connection's Schema property, the same value
			// written into TABLE_SCHEM; catalog and schemaPattern are not consulted.
			for (String table : ColumnsQuery.getTables(connection.internalConnection.getProperty("Schema"))) {
				// matches needs the whole name to fit, so "lead" does not match "leads" without a
				// trailing %. A types array that lacks the exact string "TABLE" filters out every
				// table.
				if (!table.toLowerCase().matches(pattern) || (types != null && !Arrays.asList(types).contains("TABLE"))) continue;
				Record r = new Record();
				r.set("TABLE_SCHEM", connection.internalConnection.getProperty("Schema"));
				r.set("TABLE_NAME", table);
				r.set("TABLE_TYPE", "TABLE");
				rows.add(r);
			}
		} catch (ConnectorException e) {
			// A ConnectorException from the table lookup surfaces as a DriverException carrying
			// the same message.
			throw new DriverException(e.getMessage());
		}
		// The rows become a ResultSet through JdbcStatement.toResultSet, using the column
		// descriptors built above.
		return JdbcStatement.toResultSet(columns, rows);
	}
	public String getTimeDateFunctions() { return ""; }
	public ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported(); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported(); }
	public boolean insertsAreDetected(int type) { return false; }
	public boolean isCatalogAtStart() { return false; }
	public boolean locatorsUpdateCopy() { return false; }
	public boolean nullPlusNonNullIsNull() { return true; }
	/**
	 * All four null-sorting answers are false, so no null ordering is promised.
	 */
	public boolean nullsAreSortedAtEnd() { return false; }
	public boolean nullsAreSortedAtStart() { return false; }
	public boolean nullsAreSortedHigh() { return false; }
	public boolean nullsAreSortedLow() { return false; }
	/**
	 * Inserts, updates and deletes are reported as neither detected nor visible, for every
	 * result-set type.
	 */
	public boolean othersDeletesAreVisible(int type) { return false; }
	public boolean othersInsertsAreVisible(int type) { return false; }
	public boolean othersUpdatesAreVisible(int type) { return false; }
	public boolean ownDeletesAreVisible(int type) { return false; }
	public boolean ownInsertsAreVisible(int type) { return false; }
	public boolean ownUpdatesAreVisible(int type) { return false; }
	public boolean storesLowerCaseIdentifiers() { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() { return false; }
	/**
	 * Unquoted identifiers are reported as stored in mixed case, yet supportsMixedCaseIdentifiers
	 * is false, so their case does not tell them apart; getTables likewise compares names in lower
	 * case.
	 */
	public boolean storesMixedCaseIdentifiers() { return true; }
	public boolean storesMixedCaseQuotedIdentifiers() { return true; }
	public boolean storesUpperCaseIdentifiers() { return false; }
	public boolean storesUpperCaseQuotedIdentifiers() { return false; }
	/**
	 * No SQL grammar level, ANSI-92 or ODBC, is claimed.
	 */
	public boolean supportsANSI92EntryLevelSQL() { return false; }
	public boolean supportsANSI92FullSQL() { return false; }
	public boolean supportsANSI92IntermediateSQL() { return false; }
	public boolean supportsAlterTableWithAddColumn() { return false; }
	public boolean supportsAlterTableWithDropColumn() { return false; }
	/**
	 * Batch updates are reported as supported even though transactions are not.
	 */
	public boolean supportsBatchUpdates() { return true; }
	public boolean supportsCatalogsInDataManipulation() { return false; }
	public boolean supportsCatalogsInIndexDefinitions() { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
	public boolean supportsCatalogsInProcedureCalls() { return false; }
	public boolean supportsCatalogsInTableDefinitions() { return false; }
	/**
	 * Column aliases, ORDER BY expressions, grouping, unions, joins and subqueries are all
	 * reported as unsupported.
	 */
	public boolean supportsColumnAliasing() { return false; }
	public boolean supportsConvert() { return false; }
	public boolean supportsConvert(int fromType, int toType) { return false; }
	public boolean supportsCoreSQLGrammar() { return false; }
	public boolean supportsCorrelatedSubqueries() { return false; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
	public boolean supportsDataManipulationTransactionsOnly() { return false; }
	public boolean supportsDifferentTableCorrelationNames() { return false; }
	public boolean supportsExpressionsInOrderBy() { return false; }
	public boolean supportsExtendedSQLGrammar() { return false; }
	public boolean supportsFullOuterJoins() { return false; }
	public boolean supportsGetGeneratedKeys() { return false; }
	public boolean supportsGroupBy() { return false; }
	public boolean supportsGroupByBeyondSelect() { return false; }
	public boolean supportsGroupByUnrelated() { return false; }
	public boolean supportsIntegrityEnhancementFacility() { return false; }
	public boolean supportsLikeEscapeClause() { return false; }
	public boolean supportsLimitedOuterJoins() { return false; }
	public boolean supportsMinimumSQLGrammar() { return false; }
	public boolean supportsMixedCaseIdentifiers() { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
	public boolean supportsMultipleOpenResults() { return false; }
	public boolean supportsMultipleResultSets() { return false; }
	public boolean supportsMultipleTransactions() { return false; }
	public boolean supportsNamedParameters() { return false; }
	public boolean supportsNonNullableColumns() { return false; }
	public boolean supportsOpenCursorsAcrossCommit() { return false; }
	public boolean supportsOpenCursorsAcrossRollback() { return false; }
	public boolean supportsOpenStatementsAcrossCommit() { return false; }
	public boolean supportsOpenStatementsAcrossRollback() { return false; }
	public boolean supportsOrderByUnrelated() { return false; }
	public boolean supportsOuterJoins() { return false; }
	/**
	 * Positioned updates, SELECT FOR UPDATE, savepoints and stored procedures are all reported as
	 * unsupported, in line with a read-only source.
	 */
	public boolean supportsPositionedDelete() { return false; }
	public boolean supportsPositionedUpdate() { return false; }
	/**
	 * Read-only is the only concurrency accepted, with any type except TYPE_SCROLL_SENSITIVE; for
	 * example, TYPE_FORWARD_ONLY with CONCUR_READ_ONLY gives true, and CONCUR_UPDATABLE always
	 * gives false.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency) { return type != ResultSet.TYPE_SCROLL_SENSITIVE && concurrency == ResultSet.CONCUR_READ_ONLY; }
	public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	public boolean supportsResultSetType(int type) { return type != ResultSet.TYPE_SCROLL_SENSITIVE; }
	public boolean supportsSavepoints() { return false; }
	public boolean supportsSchemasInDataManipulation() { return false; }
	public boolean supportsSchemasInIndexDefinitions() { return false; }
	public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
	public boolean supportsSchemasInProcedureCalls() { return false; }
	public boolean supportsSchemasInTableDefinitions() { return false; }
	public boolean supportsSelectForUpdate() { return false; }
	public boolean supportsStatementPooling() { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
	public boolean supportsStoredProcedures() { return false; }
	public boolean supportsSubqueriesInComparisons() { return false; }
	public boolean supportsSubqueriesInExists() { return false; }
	public boolean supportsSubqueriesInIns() { return false; }
	public boolean supportsSubqueriesInQuantifieds() { return false; }
	public boolean supportsTableCorrelationNames() { return false; }
	/**
	 * Only TRANSACTION_NONE passes, since supportsTransactions is false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() { return false; }
	public boolean supportsUnion() { return false; }
	public boolean supportsUnionAll() { return false; }
	public boolean updatesAreDetected(int type) { return false; }
	/**
	 * No local files are used for tables, which come from ColumnsQuery.
	 */
	public boolean usesLocalFilePerTable() { return false; }
	public boolean usesLocalFiles() { return false; }
}
