/*
 * Holds the name, SQL type and size of a temp-table column.
 */
package JaldaTix;

/**
 * A column of a temp table: name, SQL type and size.
 */
public class ColumnDefinition
{
	private String name;
	/**
	 * Type and size are only stored; getName is the only accessor.
	 */
	private String type;
	private int size;

	public ColumnDefinition(String name, String type, int size)
	{
		this.name = name;
		this.type = type;
		this.size = size;
	}

	public String getName()
	{
		return name;
	}
}
