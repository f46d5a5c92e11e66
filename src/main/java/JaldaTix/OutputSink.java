/*
 * Abstract byte destination with write, flush and close. flushOnWrite is stored for subclasses,
 * and nothing here acts on it.
 */
package JaldaTix;

import java.io.IOException;

/**
 * Where an encoder puts its bytes.
 */
abstract class OutputSink
{
	protected boolean flushOnWrite = false;

	void setFlushOnWrite(boolean value)
	{
		this.flushOnWrite = value;
	}

	abstract void write(byte[] b, int off, int len) throws IOException;

	abstract void flush() throws IOException;

	abstract void close() throws IOException;
}
