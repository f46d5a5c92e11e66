/*
 * Keeps named lists of rows in a map shared through the request context's "temptables" service, so
 * every helper built on the same context sees the same tables. insertRow fills a table one row at
 * a time, readRows copies rows back out filtered by column, and dropTable discards a table. Table
 * names are lowercased throughout, so Leads#TEMP and leads#temp are the same table. createColumns
 * appends the result columns that a batch reports for each row.
 */
package JaldaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The temp tables of a connection (its "temptables" service), used by batch operations: a statement
 * such as INSERT INTO Leads SELECT * FROM Leads#TEMP names its temp table and query type in the
 * _query section (TempSelectTable, QueryType).
 */
public class BatchTableHelper
{
	public enum QueryType
	{
		InsertSelect,
		UpdateSelect,
		DeleteSelect
	}

	private Hashtable<String, Vector<Record>> tables;
	private RequestContext context;

	@SuppressWarnings("unchecked")
	public BatchTableHelper(RequestContext context)
	{
		this.context = context;
		// The first helper on a context creates and registers the map; later helpers reuse it.
		tables = (Hashtable<String, Vector<Record>>) context.getService("temptables");
		if (tables == null)
		{
			tables = new Hashtable<String, Vector<Record>>();
			context.setService("temptables", tables);
		}
	}

	/**
	 * The query type of the _query section, or null when it names none.
	 */
	public static QueryType getQueryType(Record query)
	{
		for (QueryType t : QueryType.values())
		{
			// Matching ignores case, so "insertselect" gives InsertSelect; a missing QueryType
			// matches nothing and yields null.
			if (t.name().equalsIgnoreCase(query.get("QueryType")))
				return t;
		}
		return null;
	}

	/**
	 * The rows of a temp table with the given comma-separated columns ("" for all); skipNulls
	 * leaves out null values.
	 */
	public Record[] readRows(String table, String columns, boolean skipNulls)
		throws ConnectorException
	{
		Vector<Record> rows = tables.get(table.toLowerCase());
		if (rows == null)
			throw new BatchException("The temp table " + table + " does not exist.");
		Record[] result = new Record[rows.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = context.createRecord();
			for (String name : rows.get(i).getNames())
			{
				String value = rows.get(i).get(name);
				// Columns are matched whole by wrapping both sides in commas, with case ignored:
				// with "Id,Email", the name "email" is found in ",id,email,", while "mail" would
				// not be.
				if ((columns.length() == 0 || ("," + columns.toLowerCase() + ",").contains("," + name.toLowerCase() + ","))
					&& (value != null || !skipNulls))
					result[i].set(name, value);
			}
		}
		return result;
	}

	public void dropTable(String table)
	{
		// Dropping a table that does not exist does nothing.
		tables.remove(table.toLowerCase());
	}

	/**
	 * The given columns followed by the result columns of a batch: Success, ErrorStatusCode,
	 * ErrorMessage and ErrorDescription.
	 */
	public ColumnDefinition[] createColumns(ColumnDefinition[] columns)
	{
		// Three columns give an array of seven, with Success at index 3 and ErrorDescription at
		// index 6.
		ColumnDefinition[] all = new ColumnDefinition[columns.length + 4];
		System.arraycopy(columns, 0, all, 0, columns.length);
		all[columns.length] = new ColumnDefinition("Success", "BOOLEAN", 5);
		all[columns.length + 1] = new ColumnDefinition("ErrorStatusCode", "VARCHAR", 30);
		all[columns.length + 2] = new ColumnDefinition("ErrorMessage", "VARCHAR", 255);
		all[columns.length + 3] = new ColumnDefinition("ErrorDescription", "VARCHAR", 2000);
		return all;
	}

	/**
	 * Adds a row to a temp table, which is made when it does not exist.
	 */
	public void insertRow(String table, ColumnDefinition[] columns, String[] values)
	{
		Record row = context.createRecord();
		for (int i = 0; i < columns.length; i++)
			row.set(columns[i].getName(), values[i]);
		Vector<Record> rows = tables.get(table.toLowerCase());
		if (rows == null)
		{
			rows = new Vector<Record>();
			tables.put(table.toLowerCase(), rows);
		}
		rows.add(row);
	}
}
