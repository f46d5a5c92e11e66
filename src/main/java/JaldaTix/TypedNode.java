/*
 * Holds a mutable integer type code, which is zero until set.
 */
package JaldaTix;

/**
 * A node with a type code.
 */
class TypedNode
{
	private int type;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
