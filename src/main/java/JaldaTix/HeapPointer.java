/*
 * A HeapObject that can only be built with a heap and an address.
 */
package JaldaTix;

/**
 * An address of a heap.
 */
class HeapPointer extends HeapObject
{
	public HeapPointer(MemoryHeap heap, int address)
	{
		super(heap, address);
	}
}
