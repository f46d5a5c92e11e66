/*
 * Plain name and value pair that supplies one named parameter's value to a query.
 */
package JaldaTix;

/**
 * The value of a named parameter of a query, as "@name" or ":name" in its text.
 */
public class QueryParameter
{
	public String name;
	public String value;

	public QueryParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
