/*
 * Fixed-size block of bytes that is read and written eight bytes at a time as big-endian longs, at
 * any byte offset.
 */
package JaldaTix;

import java.nio.ByteBuffer;

/**
 * A block of memory addressed by byte that stores longs.
 */
class MemoryHeap
{
	private ByteBuffer memory;

	public MemoryHeap(int size)
	{
		memory = ByteBuffer.allocate(size);
	}

	public long readLong(int address)
	{
		return memory.getLong(address);
	}

	public void writeLong(int address, long value)
	{
		memory.putLong(address, value);
	}
}
