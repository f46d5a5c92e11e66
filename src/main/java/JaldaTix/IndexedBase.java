/*
 * Base class holding a position index, which is -1 until setIndex assigns one.
 */
package JaldaTix;

abstract class IndexedBase
{

	protected int index = -1;

	public void setIndex(int index)
	{
		this.index = index;
	}
}
