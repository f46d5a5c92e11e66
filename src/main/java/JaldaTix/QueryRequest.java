/*
 * Mutable container pairing a parsed statement with its column records and parameter values. Its
 * public fields are filled directly.
 */
package JaldaTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed statement with the column records of its table and the values of its parameters.
 */
public class QueryRequest
{
	public Statement statement;
	public List<Record> records = new ArrayList<Record>();
	public List<QueryParameter> parameters = new ArrayList<QueryParameter>();

	/**
	 * A statement: its select part or its update part.
	 */
	public static class Statement
	{
		/**
		 * ParameterBuilder reads select first and uses update only when select is null.
		 */
		private Part select;
		private Part update;

		public Statement(Part select, Part update)
		{
			this.select = select;
			this.update = update;
		}

		public Part getSelect()
		{
			return select;
		}

		public Part getUpdate()
		{
			return update;
		}
	}

	/**
	 * The table, the where expression, the select columns and the row limit of a part.
	 */
	public static class Part
	{
		public String table;
		public Expression where;
		public ArrayList<SelectColumn> columns;
		/**
		 * Kept as text rather than a number, and may be null.
		 */
		public String limit;

		public Part(String table, Expression where, ArrayList<SelectColumn> columns, String limit)
		{
			this.table = table;
			this.where = where;
			this.columns = columns;
			this.limit = limit;
		}
	}
}
