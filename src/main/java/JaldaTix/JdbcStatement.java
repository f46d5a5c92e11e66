/*
 * Serves all three JDBC statement interfaces from one class, parsing a small SQL dialect by
 * recursive descent and running it through the query operations. Each command is tokenized and
 * parsed into instance fields. run then builds a fresh RequestContext whose sections hold a copy
 * of the connection settings and the parsed query, loads the table's columns, and calls the
 * operation until paging ends. A SELECT becomes an in-memory CachedRowSet; other commands report
 * how many records the operation pushed. Parser and result state live in fields, so one statement
 * runs one command at a time.
 */
package JaldaTix;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import static JaldaTix.BaseConnection.unsupported;

/**
 * The driver's Statement, PreparedStatement and CallableStatement. Each statement runs one SQL
 * command on the connection's settings and reads its whole result at once; a prepared
 * statement takes its '?' parameters by position. There are no output parameters. The SQL is
 * what the operations serve: SELECT columns FROM table [WHERE conditions] [LIMIT n],
 * INSERT INTO table (columns) VALUES (values), UPDATE table SET column = value, ... WHERE
 * conditions, DELETE FROM table WHERE conditions; conditions are comparisons, IN and LIKE
 * joined by AND and OR.
 */
public class JdbcStatement implements CallableStatement {
	/**
	 * The owning connection; its internalConnection supplies the Schema and every property copied
	 * into each run's settings.
	 */
	private BaseConnection connection;
	private String sql;
	/**
	 * Bound values as text, with index 1 at position 0; setting index 3 first leaves positions 0
	 * and 1 null until they are set.
	 */
	private Vector<String> parameters = new Vector<String>();
	/**
	 * Holds SQL strings from addBatch(String) and parameter copies from addBatch(); executeBatch
	 * decides which kind it holds by whether sql is null, so a prepared statement's batch must
	 * hold only parameter copies.
	 */
	private Vector<Object> batch = new Vector<Object>();
	/**
	 * The result of the last SELECT; null after any other command, a failed one, or close.
	 */
	private ResultSet resultSet;
	/**
	 * Rows pushed by the last non-SELECT command, or -1 while there is none.
	 */
	private int updateCount = -1;
	/**
	 * 0 means no cap; a positive value limits MaxOutputItems for every verb in execute.
	 */
	private int maxRows;
	private int queryTimeout;
	private int fetchSize;
	private boolean closed;
	private boolean closeOnCompletion;
	private boolean poolable;

	/**
	 * sql is null for a plain Statement and holds the command text for prepared and callable ones.
	 */
	public JdbcStatement(BaseConnection conn, String sql) {
		connection = conn;
		this.sql = sql;
	}

	/**
	 * Grows the list with nulls up to the index, then stores the value's text; BigDecimal uses
	 * toPlainString, so 1E+3 is stored as 1000. An index below 1 fails.
	 */
	private void set(int index, Object value) throws SQLException {
		if (index < 1) throw new DriverException("Invalid parameter index: " + index);
		while (parameters.size() < index) parameters.add(null);
		parameters.set(index - 1, value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
	}

	/**
	 * Guards the no-argument execute forms and addBatch(), which need prepared SQL.
	 */
	private String preparedSql() throws SQLException {
		if (sql == null) throw new DriverException("This statement has no prepared SQL.");
		return sql;
	}

	/**
	 * A plain statement runs with no values; a prepared one binds its current parameters to
	 * whatever text it is given.
	 */
	public boolean execute(String text) throws SQLException {
		return run(text, sql == null ? new Vector<String>() : parameters);
	}

	/**
	 * Runs one command: the table's columns come from the schema, the parsed statement fills the
	 * _query, _update and _where sections, and the operation of the connection's Schema runs on
	 * the table's inputs for the kind of command, and again for each rows@next it gives.
	 */
	private boolean run(String text, Vector<String> params) throws SQLException {
		// Both results are cleared before parsing, so a command that fails leaves neither a stale
		// result set nor a stale count.
		resultSet = null;
		updateCount = -1;
		// Parsing fills verb, table, part and assignments, which every later step here reads.
		parse(text);
		Vector<Record> rows = new Vector<Record>();
		Vector<Record> columns = new Vector<Record>();
		try {
			Vector<QueryParameter> values = new Vector<QueryParameter>();
			// Values are named p1, p2 and so on, matching the @p1, @p2 names the tokenizer gave
			// each '?' in order.
			for (int i = 0; i < params.size(); i++) values.add(new QueryParameter("p" + (i + 1), params.get(i)));
			// newContext also resets sections and sets soap, which the parameter filter below
			// depends on, and fills columns with one record per table column.
			RequestContext context = newContext(columns);
			QueryRequest request = new QueryRequest();
			// The parsed part goes in the first slot for SELECT and in the second for every other
			// verb.
			request.statement = new QueryRequest.Statement(verb.equals("SELECT") ? part : null, verb.equals("SELECT") ? null : part);
			request.records.addAll(columns);
			request.parameters = values;
			MarketoWhereClauseBuilder builder = new MarketoWhereClauseBuilder();
			// Table and Limit are always copied; of the other names, only the SOAP-prefixed ones
			// are copied when soap is set, and only the others when it is not.
			for (String name : builder.getParameterNames()) {
				// Where and IncludeAttributes serve the REST operations, SOAPWhere and SOAPIncludeAttributes the SOAP ones
				if (name.equals("Table") || name.equals("Limit") || name.startsWith("SOAP") == soap) sections.get("_query").set(name, builder.getParameterValue(name, request));
			}
			// fill runs after the builder, so _update and _where carry the resolved assigned
			// values and equality keys.
			fill(values, sections.get("_update"), sections.get("_where"));
			// an UPDATE whose WHERE selects several keys changes each of them in turn
			String key = verb.equals("UPDATE") ? keyColumn(columns) : "";
			// The key column's where value is split on commas, so a key list 1,2,3 gives three
			// runs on one context, each with a single key, and the rows of all of them gather in
			// rows.
			String[] keys = ValueUtils.split(sections.get("_where").get(key), ",");
			if (keys.length < 2) execute(context, rows);
			else for (String k : keys) {
				sections.get("_where").set(key, k);
				execute(context, rows);
			}
		} catch (ConnectorException | RuntimeException e) {
			// Operation and runtime failures are rethrown as DriverException carrying only the
			// message, so callers see an SQLException.
			throw new DriverException(ValueUtils.errorMessage(e));
		}
		if (!verb.equals("SELECT")) {
			// The count is how many records the operation pushed into rows across all runs; three
			// key runs that push one record each give 3.
			updateCount = rows.size();
			return false;
		}
		Vector<Record> selected = columns;
		// SELECT * returns all table columns in schema order; named columns keep the query's order
		// and are looked up ignoring case, and an unknown one fails the statement.
		if (part.columns.size() > 0) {
			selected = new Vector<Record>();
			for (SelectColumn c : part.columns) selected.add(column(columns, c.name));
		}
		resultSet = toResultSet(selected, rows);
		return true;
	}

	/**
	 * A new context on the connection's settings with empty _query, _update and _where sections;
	 * columns gets the table's columns.
	 */
	private RequestContext newContext(Vector<Record> columns) throws ConnectorException {
		// soap is worked out again from Schema on each run, so a Schema change on the connection
		// takes effect with the next command.
		soap = "SOAP".equalsIgnoreCase(connection.internalConnection.getProperty("Schema"));
		Record settings = new Record();
		// The connection's properties are copied, keys already lower-cased by InternalConnection,
		// so the operation can change this settings record without touching the connection.
		for (Map.Entry<String, String> e : connection.internalConnection.getProperties().entrySet()) settings.set(e.getKey(), e.getValue());
		sections = new Hashtable<String, Record>();
		sections.put("_connection", settings);
		sections.put("_query", new Record());
		sections.put("_update", new Record());
		sections.put("_where", new Record());
		// Table is set here; run adds the builder's parameters, and executeBatch adds QueryType
		// and TempSelectTable.
		sections.get("_query").set("Table", table);
		RequestContext context = new RequestContext(settings);
		// The language service looks a section name up in this map; _where, for instance, gives
		// the where values filled later.
		context.setService("language.service", (ServiceContainer) sections::get);
		Record args = new Record();
		args.set("query:table", table);
		// ColumnsQuery runs with query:table set and returns one record per column; columnName,
		// datatype and isKey are read from these records elsewhere here.
		columns.addAll(Arrays.asList(context.invokeForRecords(new ColumnsQuery(), args)));
		return context;
	}

	/**
	 * Puts the values the command assigns into update, and those its WHERE compares with '=' or
	 * IN into where under their lower-case names (an IN list, or the values of several terms on
	 * one column, comma-separated).
	 */
	private void fill(Vector<QueryParameter> values, Record update, Record where) throws ConnectorException {
		// Each assigned value is resolved by ValueResolver as the right side of an '=' on its
		// column, against the bound values, and stored under the column name as written.
		for (String[] a : assignments) update.set(a[0], ValueResolver.resolve(new ComparisonExpression(a[0], "=", a[1]), values));
		Vector<Expression> todo = new Vector<Expression>();
		if (part.where != null) todo.add(part.where);
		// The WHERE tree is walked breadth-first through both AND and OR nodes, so terms under OR
		// are collected just like terms under AND.
		while (todo.size() > 0) {
			Expression e = todo.remove(0);
			if (e instanceof LogicalExpression) {
				todo.add(((LogicalExpression) e).left);
				todo.add(((LogicalExpression) e).right);
			} else if (((ComparisonExpression) e).operator.equals("=") || ((ComparisonExpression) e).operator.equals("IN")) {
				String v = ValueResolver.resolve((ComparisonExpression) e, values);
				// Names are lower-cased, values for a repeated column are joined by commas, and a
				// value starting with '(' loses its first and last characters: a resolved (1,2) is
				// stored as 1,2, and a later Id = 3 makes it 1,2,3.
				String name = ((ComparisonExpression) e).column.name.toLowerCase();
				where.set(name, (where.get(name) == null ? "" : where.get(name) + ",") + (v.startsWith("(") ? v.substring(1, v.length() - 1) : v));
			}
		}
	}

	/**
	 * Runs MarketoQueryOperation (Schema=REST) or QueryOperation (Schema=SOAP) on the table's
	 * inputs for the command, collecting the rows it pushes, until no rows@next is left.
	 */
	private void execute(RequestContext context, Vector<Record> rows) throws ConnectorException {
		// The inputs come from the schema's definition of the table for this verb, and an empty
		// set means the table does not support it.
		Record inputs = ColumnsQuery.getTableInputs(connection.internalConnection.getProperty("Schema"), table, verb.toLowerCase());
		if (inputs.size() == 0) throw new ConnectorException("MarketoADO", "The table " + table + " does not support " + verb + ".");
		// Under SOAP the where values also go straight into the inputs, besides sitting in the
		// _where section.
		if (soap) inputs.addAll(sections.get("_where"));
		// LIMIT sets the cap only for SELECT, and maxRows lowers it or supplies one: LIMIT 500
		// with maxRows 100 gives MaxOutputItems 100, and no LIMIT with maxRows 0 sets none.
		int max = verb.equals("SELECT") ? ValueUtils.toInt(part.limit, 0) : 0;
		if (maxRows > 0 && (max <= 0 || maxRows < max)) max = maxRows;
		if (max > 0) inputs.set("MaxOutputItems", String.valueOf(max));
		String next = null;
		do {
			// Each later call passes the paging token from the last record of the previous call.
			if (next != null) inputs.set("rows@next", next);
			int before = rows.size();
			context.execute(soap ? new QueryOperation() : new MarketoQueryOperation(), inputs, rows::add);
			// Paging ends when a call pushes nothing or its last record has an empty rows@next;
			// rows from every page stay in rows.
			next = rows.size() > before ? rows.lastElement().get("rows@next") : null;
		} while (!ValueUtils.isEmpty(next));
		// An OAuth access token left in this run's settings copy is written back to the
		// connection, so the next command's copy starts with it.
		String token = sections.get("_connection").get("_oauthaccesstoken");
		if (token != null) connection.internalConnection.setProperty("_oauthaccesstoken", token);
	}

	/**
	 * The name of the table's key column, or "" when it has none.
	 */
	private static String keyColumn(Vector<Record> columns) {
		// The first column whose isKey reads as true wins; an unset flag counts as false.
		for (Record c : columns) {
			if (ValueUtils.toBoolean(c.get("isKey"), false)) return c.get("columnName");
		}
		return "";
	}

	/**
	 * Column names match ignoring case, so SELECT name finds Name.
	 */
	private static Record column(Vector<Record> columns, String name) throws DriverException {
		for (Record c : columns) {
			if (c.get("columnName").equalsIgnoreCase(name)) return c;
		}
		throw new DriverException("Unknown column: " + name + ".");
	}

	/**
	 * The rows as a result set of the given columns (records with columnName and datatype), each
	 * value read by the column's name and held as the Java type of its datatype.
	 */
	static ResultSet toResultSet(Vector<Record> columns, Vector<Record> rows) throws SQLException {
		// Every row is inserted into a CachedRowSet up front, so the whole result sits in memory.
		CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(columns.size());
		for (int i = 1; i <= columns.size(); i++) {
			String type = ValueUtils.orDefault(columns.get(i - 1).get("datatype"), "");
			md.setColumnName(i, columns.get(i - 1).get("columnName"));
			md.setColumnLabel(i, columns.get(i - 1).get("columnName"));
			// Only int, double and boolean get their own SQL types; any other datatype, or none,
			// is reported as VARCHAR.
			md.setColumnType(i, type.equals("int") ? Types.INTEGER : type.equals("double") ? Types.DOUBLE : type.equals("boolean") ? Types.BOOLEAN : Types.VARCHAR);
		}
		rs.setMetaData(md);
		for (Record row : rows) {
			rs.moveToInsertRow();
			// Each value is read from the row under the column's name and converted by typed to
			// the declared type.
			for (int i = 1; i <= columns.size(); i++) rs.updateObject(i, typed(row.get(columns.get(i - 1).get("columnName")), ValueUtils.orDefault(columns.get(i - 1).get("datatype"), "")));
			rs.insertRow();
		}
		// Leaving the insert row and moving before the first row lets the caller start reading
		// with next().
		rs.moveToCurrentRow();
		rs.beforeFirst();
		return rs;
	}

	/**
	 * A value as the Java type of its column's datatype; an empty number or boolean is null.
	 */
	private static Object typed(String value, String type) throws DriverException {
		// A null value, or any datatype other than int, double or boolean, is returned as the text
		// itself.
		if (value == null || !Arrays.asList("int", "double", "boolean").contains(type)) return value;
		try {
			// Only numbers can fail: 'abc' in an int column raises the type error, while any
			// boolean text other than true, in any case, becomes false.
			return value.length() == 0 ? null : type.equals("int") ? Integer.valueOf(value) : type.equals("double") ? Double.valueOf(value) : (Object) Boolean.valueOf(value);
		} catch (NumberFormatException e) {
			throw new DriverException("The value " + value + " is not of the type " + type + ".");
		}
	}

	// what the command says: its kind (SELECT, INSERT, UPDATE, DELETE), table, statement part,
	// the column values it assigns, and the sections of its run
	private String verb;
	private String table;
	private QueryRequest.Part part;
	private Vector<String[]> assignments;
	private Hashtable<String, Record> sections;
	/**
	 * Set by newContext from Schema; chooses between the SOAP and non-SOAP parameter names and
	 * operation classes.
	 */
	private boolean soap;

	private void parse(String text) throws SQLException {
		tokenize(text);
		verb = peek().toUpperCase();
		assignments = new Vector<String[]>();
		Expression where = null;
		ArrayList<SelectColumn> columns = new ArrayList<SelectColumn>();
		String limit = null;
		if (accept("SELECT")) {
			if (!accept("*")) {
				// Without '*', at least one column name must follow, with commas between names.
				do columns.add(new SelectColumn(name())); while (accept(","));
			}
			expect("FROM");
			table = name();
			if (accept("WHERE")) where = condition();
			// LIMIT keeps its raw token text; execute reads it as a number later.
			if (accept("LIMIT")) limit = value();
		} else if (accept("INSERT")) {
			expect("INTO");
			table = name();
			expect("(");
			Vector<String> names = new Vector<String>();
			do names.add(name()); while (accept(","));
			expect(")");
			expect("VALUES");
			expect("(");
			// One value is read per listed column, so a VALUES list shorter or longer than the
			// column list fails at an expect.
			for (int i = 0; i < names.size(); i++) {
				if (i > 0) expect(",");
				assignments.add(new String[] { names.get(i), value() });
			}
			expect(")");
		} else if (accept("UPDATE")) {
			table = name();
			expect("SET");
			do {
				String c = name();
				expect("=");
				assignments.add(new String[] { c, value() });
			} while (accept(","));
			// UPDATE and DELETE require a WHERE; only SELECT may omit it.
			expect("WHERE");
			where = condition();
		} else if (accept("DELETE")) {
			expect("FROM");
			table = name();
			expect("WHERE");
			where = condition();
		} else {
			throw new DriverException("Only SELECT, INSERT, UPDATE and DELETE statements are supported.");
		}
		// Tokens left after a full command, such as a second statement, are rejected; a single
		// trailing ';' was already removed.
		if (pos < tokens.size()) throw new DriverException("Syntax error at " + peek() + ".");
		part = new QueryRequest.Part(table, where, columns, limit);
	}

	/**
	 * The alternatives are: group 1 a single-quoted literal where '' stands for a quote, group 2 a
	 * double-quoted name, group 3 a bracketed name, group 4 a two-character comparison or one
	 * punctuation mark including '?', and group 5 any other run of characters such as a word, a
	 * number or a dotted name.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|\"([^\"]*)\"|\\[([^\\]]*)\\]|(<=|>=|<>|!=|[=<>(),*;?])|([^\\s=<>!(),*;?'\"\\[]+))");

	// the command being run: its tokens, the position read, and the parameters met so far
	private Vector<String> tokens;
	private int pos;
	private int paramCount;

	/**
	 * Splits SQL into tokens: a quoted literal stays as written, a quoted name loses its quotes and
	 * is marked with a leading '"', and each '?' becomes the next parameter name @p1, @p2, ...
	 */
	private void tokenize(String text) throws SQLException {
		// pos and paramCount restart so that every command numbers its '?' from @p1.
		tokens = new Vector<String>();
		pos = 0;
		paramCount = 0;
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		// Each match must start exactly where the last one ended; scanning stops at the first spot
		// no alternative fits, such as a lone '!' or an unclosed quote, and the check below
		// reports the rest.
		while (at < text.length() && m.find(at) && m.start() == at && m.end() > at) {
			at = m.end();
			// A quoted name such as [First Name] becomes the token "First Name; the mark keeps
			// keywords from matching it, and name() strips it.
			if (m.group(2) != null || m.group(3) != null) tokens.add("\"" + (m.group(2) != null ? m.group(2) : m.group(3)));
			else if ("?".equals(m.group(4))) tokens.add("@p" + (++paramCount));
			else if (m.group(1) != null || m.group(4) != null || m.group(5) != null) tokens.add(m.group(1) != null ? m.group(1) : m.group(4) != null ? m.group(4) : m.group(5));
		}
		if (text.substring(at).trim().length() > 0) throw new DriverException("Syntax error at: " + text.substring(at).trim());
		// A single trailing ';' is dropped, so 'SELECT * FROM t;' parses like the same command
		// without it.
		if (tokens.size() > 0 && tokens.lastElement().equals(";")) tokens.remove(tokens.size() - 1);
	}

	private String peek() {
		// Past the end the empty token is returned, which no keyword, name or value accepts.
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String word) {
		// Keywords match ignoring case; a quoted-name token starts with '"' and so never matches
		// one.
		if (!peek().equalsIgnoreCase(word)) return false;
		pos++;
		return true;
	}

	private void expect(String word) throws SQLException {
		if (!accept(word)) throw new DriverException("Syntax error: expected " + word + (pos < tokens.size() ? " at " + peek() : " at the end") + ".");
	}

	private String name() throws SQLException {
		String t = peek();
		// A name is a quoted-name token or one starting with a letter or '_'; a number or an @pN
		// token is rejected here.
		if (t.length() == 0 || (!t.startsWith("\"") && !Character.isLetter(t.charAt(0)) && t.charAt(0) != '_')) throw new DriverException("Syntax error: expected a name" + (t.length() > 0 ? " at " + t : " at the end") + ".");
		pos++;
		return t.startsWith("\"") ? t.substring(1) : t;
	}

	private String value() throws SQLException {
		String t = peek();
		// Any token other than a quoted name, an operator or a bracket is a value: a literal keeps
		// its quotes, a parameter stays @pN and a number stays text.
		if (t.length() == 0 || t.startsWith("\"") || "=<>(),*".contains(t) || t.equals("<=") || t.equals(">=") || t.equals("<>") || t.equals("!=")) throw new DriverException("Syntax error: expected a value" + (t.length() > 0 ? " at " + t : " at the end") + ".");
		pos++;
		return t;
	}

	/**
	 * OR binds looser than AND because each OR operand is a whole conjunction; both fold to the
	 * left, so a OR b OR c is (a OR b) OR c.
	 */
	private Expression condition() throws SQLException {
		Expression left = conjunction();
		while (accept("OR")) left = new LogicalExpression(LogicalOperator.Or, left, conjunction());
		return left;
	}

	private Expression conjunction() throws SQLException {
		Expression left = comparison();
		while (accept("AND")) left = new LogicalExpression(LogicalOperator.And, left, comparison());
		return left;
	}

	private Expression comparison() throws SQLException {
		// A '(' starts again at condition, so parenthesized groups nest to any depth.
		if (accept("(")) {
			Expression e = condition();
			expect(")");
			return e;
		}
		String column = name();
		String op = peek().toUpperCase();
		// IN is matched after upper-casing, and its list becomes one value text: Id IN (1, 2)
		// gives the value (1,2).
		if (op.equals("IN")) {
			pos++;
			expect("(");
			StringBuilder list = new StringBuilder("(").append(value());
			while (accept(",")) list.append(",").append(value());
			expect(")");
			return new ComparisonExpression(column, "IN", list.append(")").toString());
		}
		// Any other operator must be one of these; IS, NOT and BETWEEN fail here, '<>' is stored
		// as '!=' and like is stored as LIKE.
		if (!Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "LIKE").contains(op)) throw new DriverException("Syntax error: expected a comparison after " + column + ".");
		pos++;
		return new ComparisonExpression(column, op.equals("<>") ? "!=" : op, value());
	}

	public boolean execute() throws SQLException { return execute(preparedSql()); }
	/**
	 * The key-generation hints are ignored; these forms behave as execute(String).
	 */
	public boolean execute(String text, int autoGeneratedKeys) throws SQLException { return execute(text); }
	public boolean execute(String text, int[] columnIndexes) throws SQLException { return execute(text); }
	public boolean execute(String text, String[] columnNames) throws SQLException { return execute(text); }
	public ResultSet executeQuery() throws SQLException { return executeQuery(preparedSql()); }
	public ResultSet executeQuery(String text) throws SQLException {
		// A command with no result set fails here, as a SELECT fails executeUpdate below, but
		// either way the command has already run.
		if (!execute(text)) throw new DriverException("The statement returned no result set.");
		return resultSet;
	}
	public int executeUpdate() throws SQLException { return executeUpdate(preparedSql()); }
	public int executeUpdate(String text) throws SQLException {
		if (execute(text)) throw new DriverException("The statement returned a result set.");
		return updateCount;
	}
	public int executeUpdate(String text, int autoGeneratedKeys) throws SQLException { return executeUpdate(text); }
	public int executeUpdate(String text, int[] columnIndexes) throws SQLException { return executeUpdate(text); }
	public int executeUpdate(String text, String[] columnNames) throws SQLException { return executeUpdate(text); }
	/**
	 * The current values are copied, so setter calls after this leave the queued set unchanged; a
	 * plain Statement fails through preparedSql.
	 */
	public void addBatch() throws SQLException {
		preparedSql();
		batch.add(new Vector<String>(parameters));
	}
	public void addBatch(String text) { batch.add(text); }
	public void clearBatch() { batch.clear(); }
	/**
	 * Runs a batch of commands, or a prepared INSERT, UPDATE or DELETE once for each set of
	 * parameters. With Schema=REST the sets go into a temp table that the operation's batch path
	 * reads, and LastResultInfo tells which rows succeeded.
	 */
	public int[] executeBatch() throws SQLException {
		int[] counts = new int[batch.size()];
		// Plain statements, empty batches and Schema=SOAP run each entry as its own command; a
		// prepared SELECT gets a count of 0 for each set.
		if (sql == null || counts.length == 0 || "SOAP".equalsIgnoreCase(connection.internalConnection.getProperty("Schema"))) {
			// An entry that throws stops the loop, so later entries do not run and the batch stays
			// queued.
			for (int i = 0; i < counts.length; i++) counts[i] = sql == null ? executeUpdate((String) batch.get(i)) : run(sql, (Vector<String>) batch.get(i)) ? 0 : updateCount;
			batch.clear();
			return counts;
		}
		// The prepared SQL is parsed once; its verb, table and assignments serve every queued set.
		parse(sql);
		if (verb.equals("SELECT")) throw new DriverException("A batch runs only INSERT, UPDATE or DELETE.");
		String failure = null;
		try {
			// newContext is called for its sections and context; the column list it loads goes
			// into a vector that nothing reads again.
			RequestContext context = newContext(new Vector<Record>());
			BatchTableHelper tables = new BatchTableHelper(context);
			for (Object params : batch) {
				Record row = new Record();
				Vector<QueryParameter> values = new Vector<QueryParameter>();
				for (int i = 0; i < ((Vector<String>) params).size(); i++) values.add(new QueryParameter("p" + (i + 1), ((Vector<String>) params).get(i)));
				// fill gets the same row for assigned and WHERE values, so each set becomes one
				// row of column values, with the WHERE keys beside the assigned ones.
				fill(values, row, row);
				ColumnDefinition[] cols = new ColumnDefinition[row.size()];
				String[] vals = new String[row.size()];
				for (int i = 0; i < cols.length; i++) {
					// Every temp table column is VARCHAR of length 2000, named as fill stored it
					// and given the first value under that name.
					cols[i] = new ColumnDefinition(row.getName(i), "VARCHAR", 2000);
					vals[i] = row.getValue(i, 0);
				}
				// All sets go into one temp table named after the table, such as Leads#TEMP.
				tables.insertRow(table + "#TEMP", cols, vals);
			}
			// Unlike in run, no builder parameters are copied: _query holds Table, this QueryType
			// chosen by verb, and TempSelectTable.
			sections.get("_query").set("QueryType", verb.equals("INSERT") ? "InsertSelect" : verb.equals("UPDATE") ? "UpdateSelect" : "DeleteSelect");
			sections.get("_query").set("TempSelectTable", table + "#TEMP");
			execute(context, new Vector<Record>());
			// LastResultInfo rows are matched to batch entries by position, row i to entry i.
			Record[] results = tables.readRows("LastResultInfo", "", false);
			for (int i = 0; i < counts.length; i++) {
				// An entry counts 1 only when Success reads exactly True; a missing result row or
				// any other value gives EXECUTE_FAILED.
				boolean ok = i < results.length && "True".equals(results[i].get("Success"));
				counts[i] = ok ? 1 : EXECUTE_FAILED;
				// Only the first failure's message is kept, numbered from 1, while every count is
				// still filled.
				if (!ok && failure == null) failure = "Row " + (i + 1) + " failed: " + (i < results.length ? results[i].get("ErrorDescription") : "no result");
			}
		} catch (ConnectorException e) {
			throw new DriverException(e.getMessage());
		} finally {
			// On this path the batch is cleared whether the run succeeds or throws.
			batch.clear();
		}
		// Failures are raised after all counts are known, so the exception carries the full count
		// array.
		if (failure != null) throw new BatchUpdateException(failure, counts);
		return counts;
	}
	public void clearParameters() { parameters.clear(); }
	public void cancel() throws SQLException { throw unsupported(); }
	public void close() {
		resultSet = null;
		closed = true;
	}
	public boolean isClosed() { return closed; }
	public void closeOnCompletion() { closeOnCompletion = true; }
	public boolean isCloseOnCompletion() { return closeOnCompletion; }
	public void setPoolable(boolean value) { poolable = value; }
	public boolean isPoolable() { return poolable; }
	public Connection getConnection() { return connection; }
	public ResultSet getResultSet() { return resultSet; }
	public int getUpdateCount() { return updateCount; }
	public boolean getMoreResults() { return getMoreResults(CLOSE_CURRENT_RESULT); }
	/**
	 * Each command gives one result, so there is never a next one: the current result and count
	 * are dropped and false is returned.
	 */
	public boolean getMoreResults(int current) {
		resultSet = null;
		updateCount = -1;
		return false;
	}
	public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
	/**
	 * Metadata comes from the last SELECT's result, or is null before one or after another
	 * command.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return resultSet == null ? null : resultSet.getMetaData(); }
	public int getMaxRows() { return maxRows; }
	public void setMaxRows(int max) { maxRows = max; }
	/**
	 * No field size limit applies: 0 is reported and setMaxFieldSize stores nothing.
	 */
	public int getMaxFieldSize() { return 0; }
	public void setMaxFieldSize(int max) {}
	/**
	 * The timeout and fetch size are kept for their getters only.
	 */
	public int getQueryTimeout() { return queryTimeout; }
	public void setQueryTimeout(int seconds) { queryTimeout = seconds; }
	public int getFetchSize() { return fetchSize; }
	public void setFetchSize(int rows) { fetchSize = rows; }
	public int getFetchDirection() { return ResultSet.FETCH_FORWARD; }
	public void setFetchDirection(int direction) {}
	/**
	 * These constants are reported whatever the caller asks for.
	 */
	public int getResultSetType() { return ResultSet.TYPE_SCROLL_INSENSITIVE; }
	public int getResultSetConcurrency() { return ResultSet.CONCUR_READ_ONLY; }
	public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
	public SQLWarning getWarnings() { return null; }
	public void clearWarnings() {}
	public void setCursorName(String name) throws SQLException { throw unsupported(); }
	public void setEscapeProcessing(boolean enable) {}
	/**
	 * Unwraps only to a type this object already is; anything else fails.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new DriverException("Not a wrapper for " + iface.getName());
	}
	public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
	/**
	 * There are no output parameters, so every getter from here up to the setters throws the
	 * unsupported error.
	 */
	public Array getArray(int parameterIndex) throws SQLException { throw unsupported(); }
	public Array getArray(String parameterName) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String parameterName) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { throw unsupported(); }
	public Blob getBlob(String parameterName) throws SQLException { throw unsupported(); }
	public Blob getBlob(int parameterIndex) throws SQLException { throw unsupported(); }
	public boolean getBoolean(int parameterIndex) throws SQLException { throw unsupported(); }
	public boolean getBoolean(String parameterName) throws SQLException { throw unsupported(); }
	public byte getByte(String parameterName) throws SQLException { throw unsupported(); }
	public byte getByte(int parameterIndex) throws SQLException { throw unsupported(); }
	public byte[] getBytes(int parameterIndex) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String parameterName) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(int parameterIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(String parameterName) throws SQLException { throw unsupported(); }
	public Date getDate(int parameterIndex) throws SQLException { throw unsupported(); }
	public Date getDate(String parameterName) throws SQLException { throw unsupported(); }
	public Date getDate(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public double getDouble(int parameterIndex) throws SQLException { throw unsupported(); }
	public double getDouble(String parameterName) throws SQLException { throw unsupported(); }
	public float getFloat(String parameterName) throws SQLException { throw unsupported(); }
	public float getFloat(int parameterIndex) throws SQLException { throw unsupported(); }
	public int getInt(int parameterIndex) throws SQLException { throw unsupported(); }
	public int getInt(String parameterName) throws SQLException { throw unsupported(); }
	public long getLong(String parameterName) throws SQLException { throw unsupported(); }
	public long getLong(int parameterIndex) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int parameterIndex) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String parameterName) throws SQLException { throw unsupported(); }
	public NClob getNClob(String parameterName) throws SQLException { throw unsupported(); }
	public NClob getNClob(int parameterIndex) throws SQLException { throw unsupported(); }
	public String getNString(String parameterName) throws SQLException { throw unsupported(); }
	public String getNString(int parameterIndex) throws SQLException { throw unsupported(); }
	public Object getObject(int parameterIndex) throws SQLException { throw unsupported(); }
	public Object getObject(String parameterName) throws SQLException { throw unsupported(); }
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { throw unsupported(); }
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException { throw unsupported(); }
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
	public Ref getRef(int parameterIndex) throws SQLException { throw unsupported(); }
	public Ref getRef(String parameterName) throws SQLException { throw unsupported(); }
	public RowId getRowId(int parameterIndex) throws SQLException { throw unsupported(); }
	public RowId getRowId(String parameterName) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String parameterName) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw unsupported(); }
	public short getShort(int parameterIndex) throws SQLException { throw unsupported(); }
	public short getShort(String parameterName) throws SQLException { throw unsupported(); }
	public String getString(int parameterIndex) throws SQLException { throw unsupported(); }
	public String getString(String parameterName) throws SQLException { throw unsupported(); }
	public Time getTime(String parameterName) throws SQLException { throw unsupported(); }
	public Time getTime(int parameterIndex) throws SQLException { throw unsupported(); }
	public Time getTime(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String parameterName) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int parameterIndex) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public URL getURL(int parameterIndex) throws SQLException { throw unsupported(); }
	public URL getURL(String parameterName) throws SQLException { throw unsupported(); }
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw unsupported(); }
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { throw unsupported(); }
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { throw unsupported(); }
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported(); }
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw unsupported(); }
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { throw unsupported(); }
	/**
	 * Of the setters, only index-based ones for simple values store anything, through set as text;
	 * streams, LOBs, arrays, byte arrays and all name-based setters throw.
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException { throw unsupported(); }
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw unsupported(); }
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { set(parameterIndex, x); }
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void setBlob(String parameterName, Blob x) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, Blob x) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void setBoolean(String parameterName, boolean x) throws SQLException { throw unsupported(); }
	public void setBoolean(int parameterIndex, boolean x) throws SQLException { set(parameterIndex, x); }
	public void setByte(String parameterName, byte x) throws SQLException { throw unsupported(); }
	public void setByte(int parameterIndex, byte x) throws SQLException { set(parameterIndex, x); }
	public void setBytes(String parameterName, byte[] x) throws SQLException { throw unsupported(); }
	public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw unsupported(); }
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setClob(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
	public void setClob(String parameterName, Clob x) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Clob x) throws SQLException { throw unsupported(); }
	public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setDate(String parameterName, Date x) throws SQLException { throw unsupported(); }
	public void setDate(int parameterIndex, Date x) throws SQLException { set(parameterIndex, x); }
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw unsupported(); }
	/**
	 * The Calendar is ignored; the date's text is stored.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setDouble(String parameterName, double x) throws SQLException { throw unsupported(); }
	public void setDouble(int parameterIndex, double x) throws SQLException { set(parameterIndex, x); }
	public void setFloat(String parameterName, float x) throws SQLException { throw unsupported(); }
	public void setFloat(int parameterIndex, float x) throws SQLException { set(parameterIndex, x); }
	public void setInt(String parameterName, int x) throws SQLException { throw unsupported(); }
	public void setInt(int parameterIndex, int x) throws SQLException { set(parameterIndex, x); }
	public void setLong(String parameterName, long x) throws SQLException { throw unsupported(); }
	public void setLong(int parameterIndex, long x) throws SQLException { set(parameterIndex, x); }
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw unsupported(); }
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw unsupported(); }
	public void setNClob(String parameterName, Reader reader) throws SQLException { throw unsupported(); }
	public void setNClob(String parameterName, NClob value) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, NClob value) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void setNString(String parameterName, String value) throws SQLException { throw unsupported(); }
	public void setNString(int parameterIndex, String value) throws SQLException { set(parameterIndex, value); }
	public void setNull(String parameterName, int sqlType) throws SQLException { throw unsupported(); }
	/**
	 * setNull stores null at the index whatever the SQL type.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException { set(parameterIndex, null); }
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw unsupported(); }
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { set(parameterIndex, null); }
	public void setObject(String parameterName, Object x) throws SQLException { throw unsupported(); }
	public void setObject(int parameterIndex, Object x) throws SQLException { set(parameterIndex, x); }
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw unsupported(); }
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { set(parameterIndex, x); }
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw unsupported(); }
	/**
	 * The target type and scale are ignored; the value is stored as its text, a BigDecimal in
	 * plain form.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { set(parameterIndex, x); }
	public void setRef(int parameterIndex, Ref x) throws SQLException { throw unsupported(); }
	public void setRowId(String parameterName, RowId x) throws SQLException { throw unsupported(); }
	public void setRowId(int parameterIndex, RowId x) throws SQLException { throw unsupported(); }
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void setShort(String parameterName, short x) throws SQLException { throw unsupported(); }
	public void setShort(int parameterIndex, short x) throws SQLException { set(parameterIndex, x); }
	public void setString(String parameterName, String x) throws SQLException { throw unsupported(); }
	public void setString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x); }
	public void setTime(String parameterName, Time x) throws SQLException { throw unsupported(); }
	public void setTime(int parameterIndex, Time x) throws SQLException { set(parameterIndex, x); }
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw unsupported(); }
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw unsupported(); }
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { set(parameterIndex, x); }
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw unsupported(); }
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { set(parameterIndex, x); }
	public void setURL(String parameterName, URL val) throws SQLException { throw unsupported(); }
	public void setURL(int parameterIndex, URL x) throws SQLException { set(parameterIndex, x); }
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	/**
	 * wasNull belongs to output parameters, so it throws like the getters.
	 */
	public boolean wasNull() throws SQLException { throw unsupported(); }
}
