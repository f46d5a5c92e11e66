/*
 * Wraps one stream as a DataInputStream or a DataOutputStream and turns each IOException into a
 * MailException. An instance built on an input stream has no writer, and the reverse, so only the
 * matching half of the methods can be called.
 */
package JaldaTix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads or writes values in binary form: a byte array is its length then its bytes.
 */
class ValueStream
{
	private DataInputStream in;
	private DataOutputStream out;

	ValueStream(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	ValueStream(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	public void writeBoolean(boolean value) throws MailException
	{
		try
		{
			out.writeBoolean(value);
		}
		catch (IOException e)
		{
			throw new MailException(e);
		}
	}

	public void writeBytes(byte[] value) throws MailException
	{
		try
		{
			// The length goes first as a four-byte big-endian int, so readBytes can allocate the
			// exact array before reading the bytes.
			out.writeInt(value.length);
			out.write(value);
		}
		catch (IOException e)
		{
			throw new MailException(e);
		}
	}

	public boolean readBoolean() throws MailException
	{
		try
		{
			return in.readBoolean();
		}
		catch (IOException e)
		{
			throw new MailException(e);
		}
	}

	public byte[] readBytes() throws MailException
	{
		try
		{
			byte[] value = new byte[in.readInt()];
			// readFully waits for every byte and fails with an EOFException, wrapped here, if the
			// stream ends early.
			in.readFully(value);
			return value;
		}
		catch (IOException e)
		{
			throw new MailException(e);
		}
	}
}
