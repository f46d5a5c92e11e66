/*
 * Checks how MarketoWhereClauseBuilder turns a parsed SQL statement on Leads into connector
 * parameters: REST filters in the form Column[op]values, SOAP filters in the form
 * Column<OP>values, and attribute lists. Every call builds a fresh QueryRequest over a fixed
 * column catalogue. Its other:Filterable, other:filterOnly and other:xPath settings decide which
 * columns may be filtered or selected, and under which name. Filters the builder does not support
 * must raise a ConnectorException whose message names the problem.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

public class RestWhereClauseTest
{
	private final MarketoWhereClauseBuilder builder = new MarketoWhereClauseBuilder();

	/**
	 * Catalogue entry; the two flags are stored as the strings true or false.
	 */
	private static Record column(String name, String type, boolean filterable, boolean filterOnly)
	{
		Record r = new Record();
		r.set("ColumnName", name);
		r.set("DataType", type);
		r.set("other:Filterable", String.valueOf(filterable));
		r.set("other:filterOnly", String.valueOf(filterOnly));
		return r;
	}

	private static QueryRequest request(Expression where, String... columns)
	{
		ArrayList<SelectColumn> select = new ArrayList<SelectColumn>();
		for (String c : columns)
			select.add(new SelectColumn(c));
		QueryRequest r = new QueryRequest();
		// One statement part with limit 10 and no second part; that limit is what the Limit
		// parameter returns.
		r.statement = new QueryRequest.Statement(new QueryRequest.Part("Leads", where, select, "10"), null);
		r.records.add(column("Id", "int", true, false));
		r.records.add(column("Email", "string", true, false));
		r.records.add(column("FirstName", "string", false, false));
		r.records.add(column("ActivityDate", "datetime", true, false));
		// ListId is filterable but filter-only, so it is left out of attribute lists.
		r.records.add(column("ListId", "int", true, true));
		r.records.add(column("Status", "string", true, false));
		// Index 5 is Status; the last segment of its xPath, progressionStatus, is the name used in
		// both filter forms.
		r.records.get(5).set("other:xPath", "membership/progressionStatus");
		// Named parameter that supplies the value wherever a comparison uses @mail.
		r.parameters.add(new QueryParameter("mail", "b@x.com"));
		return r;
	}

	private static Expression cmp(String column, String op, String value)
	{
		return new ComparisonExpression(column, op, value);
	}

	private static Expression or(Expression a, Expression b)
	{
		return new LogicalExpression(LogicalOperator.Or, a, b);
	}

	private static Expression and(Expression a, Expression b)
	{
		return new LogicalExpression(LogicalOperator.And, a, b);
	}

	private String value(String name, Expression where, String... columns) throws ConnectorException
	{
		return builder.getParameterValue(name, request(where, columns));
	}

	@Test
	public void buildsParametersFromStatement() throws ConnectorException
	{
		assertTrue(builder.getParameterNames().containsAll(Arrays.asList("Table", "Limit", "Where", "IncludeAttributes", "SOAPWhere", "SOAPIncludeAttributes")));
		// An OR on one column merges the values into one comma list, with quotes removed and @mail
		// replaced by its value; an IN list gives the same form.
		assertEquals("Email[=]a@x.com,b@x.com", value("Where", or(cmp("Email", "=", "'a@x.com'"), cmp("Email", "=", "@mail"))));
		assertEquals("Id[=]1,2", value("Where", cmp("Id", "IN", "(1, 2)")));
		// An AND across columns gives one filter per column joined by semicolons, compared as a
		// set so that their order does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("Id[=]5", "ActivityDate[>=]2024-03-01T10:00:00Z")),
			new HashSet<String>(Arrays.asList(value("Where", and(cmp("Id", "=", "5"), cmp("ActivityDate", ">=", "'2024-03-01T10:00:00Z'"))).split(";"))));
		// Unknown columns and the filter-only ListId are dropped; when nothing remains, the list
		// is *.
		assertEquals("Id,Email", value("IncludeAttributes", null, "Id", "Email", "ListId", "Unknown"));
		assertEquals("*", value("IncludeAttributes", null, "ListId"));
		// SOAP filters use <EQ> and join OR values with |; LIKE keeps its pattern.
		assertEquals("Email<EQ>a|b", value("SOAPWhere", or(cmp("Email", "=", "'a'"), cmp("Email", "=", "'b'"))));
		assertEquals("FirstName<LIKE>A%", value("SOAPWhere", cmp("FirstName", "like", "'A%'")));
		assertEquals("progressionStatus[=]Won", value("Where", cmp("Status", "=", "'Won'")));
		assertEquals("progressionStatus<EQ>Won", value("SOAPWhere", cmp("Status", "=", "'Won'")));
		// SOAP attribute lists are separated by semicolons, REST ones by commas.
		assertEquals("Id;FirstName", value("SOAPIncludeAttributes", null, "Id", "FirstName"));
		assertEquals("10", value("Limit", null));
		assertEquals("Leads", value("Table", null));
	}

	@Test
	public void rejectsFiltersMarketoCannotRun()
	{
		// Each message is matched by containment against the error raised by the where at the same
		// index.
		String[][] cases = {
			{ "The Marketo API does not support filtering results on FirstName." },
			{ "Invalid condition (<) for: Email." },
			{ "An AND cannot be performed on the same column" },
			{ "An OR cannot be performed on different columns" },
			{ "Invalid Datetime format specified in WHERE clause (soon)" },
		};
		// In order: a column that cannot be filtered, an operator Email rejects, an AND on one
		// column, an OR across columns, and a date that does not parse.
		Expression[] wheres = {
			cmp("FirstName", "=", "'a'"),
			cmp("Email", "<", "'a'"),
			and(cmp("Email", "=", "'a'"), cmp("Email", "=", "'b'")),
			or(cmp("Email", "=", "'a'"), cmp("Id", "=", "1")),
			cmp("ActivityDate", "=", "'soon'"),
		};
		for (int i = 0; i < wheres.length; i++)
		{
			Expression where = wheres[i];
			// where is copied into an effectively final local so the lambda can capture it.
			ConnectorException e = assertThrows(ConnectorException.class, () -> value("Where", where));
			assertTrue(e.getMessage().contains(cases[i][0]), e.getMessage());
		}
		// NOT LIKE is refused in the SOAP form, even on FirstName, where SOAPWhere accepts LIKE.
		assertEquals("Invalid condition (NOT LIKE) for: FirstName.", assertThrows(ConnectorException.class, () -> value("SOAPWhere", cmp("FirstName", "NOT LIKE", "'A%'"))).getMessage());
	}
}
