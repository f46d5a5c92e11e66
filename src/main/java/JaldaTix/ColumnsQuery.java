/*
 * Reads the bundled marketo-schema.txt once and answers questions about its tables: their column
 * lines, the inputs each statement kind uses, and the table names of each schema. Each line that
 * is neither blank nor starts with # is split on whitespace. The first token is the line's kind
 * (schema, table, column or a statement kind), and later tokens are key=value pairs. A table's
 * lines run from its table line to the next table or schema line, and tables before any schema
 * line belong to SOAP. execute pushes one item per column line of the requested table.
 */
package JaldaTix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Pushes one item per column of the table given as query:table, read from the schema file.
 */
public class ColumnsQuery implements ConnectorOperation {
    /**
     * Null until load first runs, and afterwards holds the parsed lines for the life of the class.
     */
    private static Vector<String[]> schema;

    public String getDescription() {
        return "<rsb:info desc='Lists the columns of a table.'><input name='query:table' /><output name='*' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        String table = ValueUtils.orDefault(context.getInput("query:table"), "");
        // An empty or missing table name gives no items and no error.
        if (table.length() == 0) {
            return;
        }
        // This local holds the connection's schema name and hides the field of the same name that
        // caches the lines.
        String schema = context.getConnection().get("Schema");
        if (tableStart(schema, table) < 0) {
            throw new ConnectorException("MarketoADO", "Unknown table: " + table + ".");
        }
        for (String[] line : tableLines(schema, table)) {
            if (line[0].equals("column")) {
                context.setOutput("columnName", line[1]);
                // Pairs start at token 2, after the kind and the column name.
                addPairs(context.getRecord(), line, 2);
                context.pushItem();
            }
        }
    }

    /**
     * The inputs that select the operation of a table for a kind of statement (select, update,
     * insert, delete); empty when the table has none. A null schema takes the first table of the name.
     */
    public static Record getTableInputs(String schema, String table, String kind) throws ConnectorException {
        Record r = new Record();
        for (String[] line : tableLines(schema, table)) {
            // Several lines of the kind are merged, and a later key overwrites an earlier one.
            if (line[0].equalsIgnoreCase(kind)) {
                addPairs(r, line, 1);
            }
        }
        return r;
    }

    /**
     * The tables of a schema (REST or SOAP), or of all when it is null.
     */
    public static String[] getTables(String schema) throws ConnectorException {
        Vector<String> names = new Vector<String>();
        String current = "SOAP";
        for (String[] line : load()) {
            if (line[0].equals("schema")) {
                // Later table lines belong to this schema until the next schema line.
                current = line[1];
            } else if (line[0].equals("table") && (schema == null || schema.equalsIgnoreCase(current))) {
                names.add(line[1]);
            }
        }
        return names.toArray(new String[0]);
    }

    private static void addPairs(Record r, String[] line, int from) {
        // Each token from 'from' on must contain '='. Only the first '=' splits, so a=b=c sets a
        // to b=c.
        for (int i = from; i < line.length; i++) {
            int eq = line[i].indexOf('=');
            r.set(line[i].substring(0, eq), line[i].substring(eq + 1));
        }
    }

    /**
     * The tables before any "schema NAME" line are the SOAP schema's.
     */
    private static int tableStart(String schema, String table) throws ConnectorException {
        Vector<String[]> lines = load();
        String current = "SOAP";
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i)[0].equals("schema")) {
                current = lines.get(i)[1];
            } else if (lines.get(i)[0].equals("table") && lines.get(i)[1].equalsIgnoreCase(table) && (schema == null || schema.equalsIgnoreCase(current))) {
                return i;
            }
        }
        return -1;
    }

    private static Vector<String[]> tableLines(String schema, String table) throws ConnectorException {
        Vector<String[]> lines = load();
        Vector<String[]> result = new Vector<String[]>();
        int i = tableStart(schema, table);
        // The pre-increment steps past the table line itself. A start of -1 adds nothing, so an
        // unknown table yields no lines.
        while (i >= 0 && ++i < lines.size() && !lines.get(i)[0].equals("table") && !lines.get(i)[0].equals("schema")) {
            result.add(lines.get(i));
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    private static synchronized Vector<String[]> load() throws ConnectorException {
        if (schema == null) {
            Vector<String[]> lines = new Vector<String[]>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(ColumnsQuery.class.getResourceAsStream("/marketo-schema.txt"), StandardCharsets.UTF_8))) {
                for (String s = in.readLine(); s != null; s = in.readLine()) {
                    s = s.trim();
                    if (s.length() > 0 && !s.startsWith("#")) {
                        lines.add(s.split("\\s+"));
                    }
                }
            } catch (IOException e) {
                throw new ConnectorException("MarketoADO", "Unable to read the schema: " + ValueUtils.errorMessage(e));
            }
            // Assigned only after the whole file has been read, so a failed read leaves it null
            // and the next call tries again.
            schema = lines;
        }
        return schema;
    }
}
