/*
 * A singly linked reference. Its next link is kept in a field when detached, or as a long at its
 * heap address, where 0 means there is no successor.
 */
package JaldaTix;

class HeapRef
{
  private MemoryHeap heap;
  public int address;
  private HeapRef nextRef;

  public HeapRef(MemoryHeap heap, int address)
  {
    this.heap = heap;
    this.address = address;
  }

  public HeapRef()
  {
    // A detached reference has no heap position and is marked with -1.
    this.address = -1;
  }

  public HeapRef next()
  {
    if (this.heap == null)
      return this.nextRef;
    // The stored long is narrowed to an int address before it is wrapped.
    long result = this.heap.readLong(this.address);
    if (result == 0L)
      return null;
    return new HeapRef(this.heap, (int)result);
  }

  public void setNext(HeapRef value)
  {
    if (this.heap == null)
      this.nextRef = value;
    else
      this.heap.writeLong(this.address, value == null ? 0L : value.address);
  }

  public static HeapPointer toPointer(HeapRef ref)
  {
    return new HeapPointer(ref.heap, ref.address);
  }
}
