/*
 * Compresses bytes as raw deflate, with no zlib header because nowrap is true, through an 8 KB
 * buffer into a sink. flush forces a sync point. finish ends the stream and frees the deflater,
 * after which the encoder cannot be used.
 */
package JaldaTix;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * Raw deflate encoder: compresses what it is given into an output sink.
 */
class StreamEncoder
{
	private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
	private byte[] buffer = new byte[8192];
	private OutputSink sink;

	StreamEncoder(OutputSink sink)
	{
		this.sink = sink;
	}

	void writeByte(int by)
	{
		try
		{
			write(new byte[] { (byte)by }, 0, 1);
		}
		catch (IOException e)
		{
			throw new MailException(e);
		}
	}

	void write(byte[] b, int off, int len) throws IOException
	{
		deflater.setInput(b, off, len);
		// Drains until the deflater needs more input, so all of b has been taken in when write
		// returns.
		while (!deflater.needsInput())
			drain(Deflater.NO_FLUSH);
	}

	void flush() throws IOException
	{
		while (drain(Deflater.SYNC_FLUSH) == buffer.length);
	}

	void finish() throws IOException
	{
		deflater.finish();
		while (!deflater.finished())
			drain(Deflater.NO_FLUSH);
		deflater.end();
	}

	private int drain(int mode) throws IOException
	{
		int n = deflater.deflate(buffer, 0, buffer.length, mode);
		if (n > 0)
			sink.write(buffer, 0, n);
		return n;
	}
}
