/*
 * Interface for checksums that are fed in chunks through update and read back as a long or as
 * bytes.
 */
package JaldaTix;

/**
 * A running checksum over consecutive chunks of data.
 */
interface ChecksumCalculator
{
	void update(byte[] data, int off, int len);

	long getValue();

	/** The value as big-endian bytes. */
	byte[] getBytes();
}
