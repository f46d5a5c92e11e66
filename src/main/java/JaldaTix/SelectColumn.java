/*
 * Holds the name of a selected column in a public, mutable field.
 */
package JaldaTix;

/**
 * A column named in the select list of a query.
 */
public class SelectColumn
{
	public String name;

	public SelectColumn(String name)
	{
		this.name = name;
	}
}
