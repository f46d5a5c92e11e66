/*
 * Mutable byte holder. copy clones the array, so the copy can change without affecting the
 * original.
 */
package JaldaTix;

/**
 * The bytes a channel record carries.
 */
class RecordPayload
{
	public byte[] data;

	public RecordPayload(byte[] data)
	{
		this.data = data;
	}

	public RecordPayload copy()
	{
		return new RecordPayload(data.clone());
	}
}
