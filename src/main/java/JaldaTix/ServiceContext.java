/*
 * Gives a language service its writer, a feed registry, properties, and lookup tables of functions
 * and formatters that the constructor fills once. Every feed and function lookup lowercases the
 * name first. getFormatter parses an attr | name string into a closure that is bound to the
 * record's attribute.
 */
package JaldaTix;

import java.io.Writer;
import java.util.Hashtable;

/**
 * What a language service runs in: its writer, its feeds and their stores, its properties, and
 * the functions and formatters it finds by name (under the names their infos document).
 */
public class ServiceContext
{
	private Writer writer;
	private Hashtable<String, FeedData> feeds = new Hashtable<String, FeedData>();
	private FeedData properties = new FeedData();
	private Hashtable<String, ScalarFunction> functions = new Hashtable<String, ScalarFunction>();
	private Hashtable<String, AttributeFormatter> formatters = new Hashtable<String, AttributeFormatter>();

	public ServiceContext(Writer writer)
	{
		this.writer = writer;
		// Each table holds a single shape. SqlFunction, ValueFormatter and FormatterFunction
		// instances are adapted through lambdas or method references, so callers see only
		// ScalarFunction and AttributeFormatter.
		for (ScalarFunction f : new ScalarFunction[] { new AsciiFunction(), new QuoteNameFunction() })
			functions.put(ValueUtils.nameOf(f), f);
		for (SqlFunction f : new SqlFunction[] { new DayFunction(), new XmlExtractFunction() })
			functions.put(f instanceof XmlExtractFunction ? "xml_extract" : ValueUtils.nameOf(f), (args, outParams) -> f.evaluate(args));
		for (AttributeFormatter f : new AttributeFormatter[] { new DateFormatter(), new IsBetweenFormatter(), new PadLeftFormatter(), new SubstringFormatter(), new MathAddFunction() })
			formatters.put(f instanceof DateFormatter ? "todate" : ValueUtils.nameOf(f), f);
		for (ValueFormatter f : new ValueFormatter[] { new AlphaCheckFormatter(), new CurrentFileTimeFormatter() })
			formatters.put(ValueUtils.nameOf(f), f::evaluate);
		for (FormatterFunction f : new FormatterFunction[] { new DirNameFunction(), new S3LinkFunction() })
			formatters.put(ValueUtils.nameOf(f), f::execute);
	}

	public Writer getWriter()
	{
		return writer;
	}

	public FeedData findFeed(String name)
	{
		// getFeedStore stores keys lowercased, so a lookup in any case finds the feed; a null name
		// throws a NullPointerException.
		return feeds.get(name.toLowerCase());
	}

	public void validateFeed(String name)
		throws ConnectorException
	{
		if (findFeed(name) == null)
			throw new ConnectorException("rsb:feed", "The feed " + name + " does not exist.");
	}

	public FeedStore getFeedStore(String name)
	{
		// The returned store adds or replaces the feed under this name each time it is called;
		// nothing is stored until then.
		return data -> feeds.put(name.toLowerCase(), data);
	}

	public FeedData getProperties()
	{
		return properties;
	}

	public ScalarFunction getFunction(String name)
	{
		return functions.get(name.toLowerCase());
	}

	/**
	 * The formatter that an "attr | name" info gives: the formatter registered under name, applied
	 * to the record's value of attr; null when no formatter has that name.
	 */
	public Formatter getFormatter(String info)
	{
		// For "amount | todate", ix is 7, the text after the bar picks the todate formatter, and
		// attr is "amount". Without a bar, ix is -1, the whole info is the name, and Math.max
		// makes attr empty.
		int ix = info.indexOf('|');
		AttributeFormatter formatter = formatters.get(info.substring(ix + 1).trim().toLowerCase());
		if (formatter == null)
			return null;
		String attr = info.substring(0, Math.max(ix, 0)).trim();
		// The attribute's value is read each time the formatter runs, not when it is built.
		return (record, params) -> formatter.format(record.get(attr), params);
	}
}
