/*
 * Holds a heap reference and an address; the no-argument constructor leaves the heap null and the
 * address zero.
 */
package JaldaTix;

/**
 * Something at an address of a heap; without a heap it lives in its own fields.
 */
class HeapObject
{
	protected MemoryHeap heap;
	protected int address;

	public HeapObject()
	{
	}

	public HeapObject(MemoryHeap heap, int address)
	{
		this.heap = heap;
		this.address = address;
	}
}
