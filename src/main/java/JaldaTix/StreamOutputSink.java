/*
 * Writes to an output stream, first updating the optional checksum over the same bytes, and
 * flushes after each write when flushOnWrite is set.
 */
package JaldaTix;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output sink over an output stream; a checksum, when given, is kept over the bytes written.
 */
class StreamOutputSink extends OutputSink
{
	private OutputStream out;
	private ChecksumCalculator checksum;

	StreamOutputSink(OutputStream out, ChecksumCalculator checksum)
	{
		this.out = out;
		this.checksum = checksum;
	}

	@Override
	void write(byte[] b, int off, int len) throws IOException
	{
		// The checksum is updated before the write, so it counts the bytes even if out.write then
		// throws.
		if (checksum != null)
			checksum.update(b, off, len);
		out.write(b, off, len);
		if (flushOnWrite)
			out.flush();
	}

	@Override
	void flush() throws IOException
	{
		out.flush();
	}

	@Override
	void close() throws IOException
	{
		out.close();
	}
}
