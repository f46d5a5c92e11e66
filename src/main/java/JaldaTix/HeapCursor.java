/*
 * A cursor whose long value is kept in a field when no heap is attached, or at offset 8 of its
 * entry in a MemoryHeap.
 */
package JaldaTix;

class HeapCursor extends HeapObject
{
  private long value;
  private HeapCursor next;
  private HeapCursor previous;

  public HeapCursor(MemoryHeap heap, int address)
  {
    super(heap, address);
  }

  public HeapCursor() {
  }

  public long getLongValue()
  {
    // A detached cursor keeps its value in the field instead.
    if (this.heap == null) {
      return this.value;
    }
    return this.heap.readLong(this.address + 8);
  }

  public void setLongValue(long value)
  {
    if (this.heap == null)
      this.value = value;
    else
      this.heap.writeLong(this.address + 8, value);
  }

  public static HeapPointer toPointer(HeapCursor cursor)
  {
    return new HeapPointer(cursor.heap, cursor.address);
  }

  // moves by i entries of 12 bytes each
  public int advance(int i)
  {
    // Example: address 100 with i=2 gives 124, and a negative i moves backwards.
    this.address += i * 12;
    return this.address;
  }
}
