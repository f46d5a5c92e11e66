/*
 * Buffers JSON text through write and, on finish, parses it with Jackson, walks the tree depth
 * first from "/json" and turns it into rows. The path-to-name map and the repeat element list are
 * filled by addPath and setPaths. They are never cleared, so settings made for one parse stay for
 * the next. The walk fills one header record with mapped values found outside any row and one
 * record per row start. finish then gives every row the same column layout, makes it the context's
 * current item, and hands it to the handler or pushes it. parse does setPaths, write and finish in
 * one call.
 */
package JaldaTix;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads a JSON response into rows: the root is "/json", each item of a repeat element is a row,
 * mapped paths take their mapped names and other values in a row are named by their path below
 * the repeat element, lower case and joined with "_". Mapped values outside the rows go on every row,
 * and every row has the same names at the same places.
 * Each row becomes the context's current item and goes to the handler, or is pushed without one.
 */
public class JsonResponseParser
{
	public static final int STANDARD_MODE = 0;

	private RequestContext context;
	private RowHandler handler;
	/**
	 * When true, a derived name keeps every step below the row joined by "_". With row path
	 * /json/items, a value at /json/items/addr/city is named "addr_city"; when false it is just
	 * "city".
	 */
	private boolean flatten = true;
	private boolean strict = false;
	private int mode = STANDARD_MODE;
	/**
	 * Maps an exact path, with no trailing slash, to its column name. A later name for the same
	 * path replaces the earlier one.
	 */
	private Hashtable<String, String> names = new Hashtable<String, String>();
	/**
	 * The repeat element paths, kept in the order added and without duplicates.
	 */
	private ArrayList<String> rowPaths = new ArrayList<String>();
	/**
	 * Collects every write until finish. finish empties it even when the text fails to parse.
	 */
	private StringBuilder text = new StringBuilder();

	public JsonResponseParser(RequestContext context)
	{
		this.context = context;
	}

	public void setFlatten(boolean flatten)
	{
		this.flatten = flatten;
	}

	public void setHandler(RowHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * In strict mode a response that is not JSON throws; otherwise it gives no rows.
	 */
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Maps each path to its name; the listed paths are repeat elements when repeat is set.
	 */
	public void setPaths(Hashtable<String, String> map, List<String> paths, boolean repeat)
	{
		// Mapped entries are added first, never as repeat elements. The map key is the path and
		// the value is the name.
		for (Map.Entry<String, String> e : map.entrySet())
			addPath(e.getValue(), e.getKey(), false);
		for (String p : paths)
			addPath(null, p, repeat);
	}

	public void addPath(String name, String path, boolean repeat)
	{
		// Walk paths never end in "/", so a trailing slash is trimmed to let "/json/items/" match.
		// The length check leaves a lone "/" untouched.
		if (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		// A null name registers the path only as a repeat element.
		if (name != null)
			names.put(path, name);
		if (repeat && !rowPaths.contains(path))
			rowPaths.add(path);
	}

	public void write(String json)
	{
		text.append(json);
	}

	public void parse(String json, Hashtable<String, String> map, String repeatElement, boolean repeat)
		throws ConnectorException
	{
		ArrayList<String> paths = new ArrayList<String>();
		// The repeat element is passed on even when repeat is false; it is then added with no name
		// and no repeat flag, so it changes nothing.
		paths.add(repeatElement);
		setPaths(map, paths, repeat);
		write(json);
		finish();
	}

	/**
	 * Parses what was written and hands each row to the handler.
	 */
	public void finish()
		throws ConnectorException
	{
		JsonNode root;
		try
		{
			root = new ObjectMapper().readTree(text.toString());
		}
		catch (Exception e)
		{
			// Any parse exception is treated the same as no JSON at all.
			root = null;
		}
		// Cleared before the strict check, so bad text does not leak into the next finish.
		text.setLength(0);
		// Both a null result and a missing node count as no JSON.
		if (root == null || root.isMissingNode())
		{
			if (strict)
				throw new ConnectorException("JsonParser", "The response is not valid JSON.");
			return;
		}
		ArrayList<Record> rows = new ArrayList<Record>();
		Record header = context.createRecord();
		// Paths are built from "/json", so mapped and repeat paths must start with it. "/json"
		// itself can be a repeat element.
		walk(root, "/json", header, null, null, rows);
		// every row gets one layout: the names of all rows in the order met, then the header's
		Record layout = context.createRecord();
		for (Record row : rows)
			for (String name : row.getNames())
				layout.addName(name);
		// Header names come after all row names, so values found outside the rows sit at the end
		// of each row.
		for (String name : header.getNames())
			layout.addName(name);
		for (Record parsed : rows)
		{
			Record row = context.createRecord();
			row.setElementName(parsed.getElementName());
			for (String name : layout.getNames())
			{
				// The name is added even when the row has no value for it, which keeps every row
				// at the same width.
				row.addName(name);
				// The row's own values come first, then any header values under the same name.
				for (int i = 0; i < parsed.count(name); i++)
					row.add(name, parsed.getValue(name, i));
				for (int i = 0; i < header.count(name); i++)
					row.add(name, header.getValue(name, i));
			}
			// The handler reads the row through the context, so the item must be set before the
			// call.
			context.item = row;
			if (handler != null)
				handler.handleResponse(context);
			else
				context.pushItem();
		}
	}

	/**
	 * Arrays add no step to the path, so every item of an array is walked at the array's path.
	 * With row path /json/items, {"items":[{"id":1},{"id":2}]} gives two rows, each with "id".
	 */
	private void walk(JsonNode node, String path, Record header, Record row, String rowPath, List<Record> rows)
	{
		if (node.isArray())
		{
			for (JsonNode item : node)
				walk(item, path, header, row, rowPath, rows);
			return;
		}
		// A row starts only when none is open. A repeat path nested inside a row adds its values
		// to that enclosing row instead of starting a new one.
		boolean starts = row == null && rowPaths.contains(path);
		if (starts)
		{
			row = context.createRecord();
			// The element name is the last step, e.g. "items" for /json/items.
			row.setElementName(path.substring(path.lastIndexOf('/') + 1));
			rowPath = path;
			rows.add(row);
		}
		if (node.isObject())
		{
			Iterator<Map.Entry<String, JsonNode>> it = node.fields();
			while (it.hasNext())
			{
				Map.Entry<String, JsonNode> e = it.next();
				walk(e.getValue(), path + "/" + e.getKey(), header, row, rowPath, rows);
			}
			return;
		}
		// JSON null gives a null value; numbers and booleans give their text.
		String value = node.isNull() ? null : node.asText();
		String name = names.get(path);
		if (row == null)
		{
			// Outside a row only mapped values are kept. Unmapped ones are dropped.
			if (name != null)
				header.add(name, value);
			return;
		}
		if (name == null)
		{
			// When the value sits at the row path itself, as each scalar of ["a","b"] at
			// /json/tags does, there is nothing below the row. The last step, "tags", is used
			// instead.
			String rel = path.length() > rowPath.length() ? path.substring(rowPath.length() + 1) : path.substring(path.lastIndexOf('/') + 1);
			// Only derived names are lower-cased; mapped names stay exactly as given.
			name = (flatten ? rel.replace('/', '_') : rel.substring(rel.lastIndexOf('/') + 1)).toLowerCase();
		}
		// A scalar array below a row adds one value per item under a single name.
		row.add(name, value);
	}
}
