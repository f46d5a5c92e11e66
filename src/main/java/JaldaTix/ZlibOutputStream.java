/*
 * Adds zlib framing to the deflated output of EncodingOutputStream. writeHeader and writeTrailer
 * are hooks for the base class, and write feeds every byte written into the Adler-32 that the
 * trailer then reads.
 */
package JaldaTix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Zlib stream: a two-byte header, the deflated bytes and the Adler-32 of the written bytes.
 */
class ZlibOutputStream extends EncodingOutputStream
{
	private Adler32Checksum checksum = new Adler32Checksum();

	public ZlibOutputStream(OutputStream os)
	{
		super(os);
	}

	@Override
	protected void writeHeader() throws IOException
	{
		outputSink.write(new byte[] { 0x78, (byte)0x9C }, 0, 2);
	}

	@Override
	protected void writeTrailer() throws IOException
	{
		outputSink.write(checksum.getBytes(), 0, 4);
	}

	@Override
	public void write(byte[] b, int offset, int len) throws IOException
	{
		super.write(b, offset, len);
		// The checksum covers the uncompressed input bytes, as the zlib trailer requires.
		checksum.update(b, offset, len);
	}
}
