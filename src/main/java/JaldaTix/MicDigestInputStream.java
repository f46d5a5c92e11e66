package JaldaTix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MicDigestInputStream wraps an underlying stream and generates a digest
 * signature when the stream is read.
 * @see java.io.InputStream
 */
public class MicDigestInputStream extends InputStream
{
	/**
	 * The header text is digested and buffered first, followed by each source chunk as it is
	 * fetched; the digest is finished at end of stream.
	 */
	private int algorithm = 0;
	private int bufferPos;
	private int bufferLen = 0;
	private boolean finished = false;
	/**
	 * The header string is copied into this buffer, so its bytes must fit in 65536, or the
	 * constructor throws.
	 */
	private byte[] buffer  = new byte[65536];
	private byte[] digest  = null;
	/**
	 * While this is empty, no verification file is written when the digest finishes.
	 */
	private String outputDir = "";
	private String originalMdnOptions = "";
	private String fileName = ""; // used if the outputDir is specified
	private String customData = "";
	private InputStream source = null;
	private MessageDigester digester = null;;

	/**
	 * Creates a new MicDigestInputStream to wrap the specified input stream.
	 *
	 * @param source  The stream to filter.
	 * @param headerString  The header string content to pre buffer in the stream.
	 * @param algorithm  The signature algorithm.
	 */
	public MicDigestInputStream(InputStream source, String headerString, int algorithm)
	{
		this.source = source;
		this.algorithm = algorithm;
		initDigest();

		// make sure the headers will be included in the stream processing
		if ((headerString.length() > 0) && (!headerString.endsWith("\r\n\r\n")))
		{
			if (headerString.endsWith("\r\n"))
				headerString += "\r\n";
			else
				headerString += "\r\n\r\n";
		}

		// make sure that the header string is included in the digest signature
		byte[] data = ByteUtil.toBytes(headerString);
		// Digesting before buffering makes the headers part of the MIC.
		updateDigest(data);

		// copy header string to front of buffer
		System.arraycopy(data, 0, buffer, 0, data.length);
		// bufferPos starts at 0, so the first reads return the header bytes before any source
		// data.
		bufferLen = data.length;
	}

	public byte[] getDigest()
	{
		return digest;
	}

	public byte[] getDigestEncoded()
	{
		return (digest == null)? null : ByteUtil.encodeBase64(digest, false);
	}

	// *** InputStream implementation ***

	/**
	 * @return The next available byte from the stream.
	 *
	 * @exception IOException is thrown if there is a problem reading from the stream.
	 */
	public int read() throws IOException
	{
		if (bufferPos >= bufferLen)
			fillBuffer();

		if (bufferLen <= 0)
			return -1;

		return buffer[bufferPos++] & 0xFF;
	}

	/**
	 * Reads data into the specified byte array.
	 *
	 * @param buffer  The result array.
	 * @return The number of bytes read.
	 *
	 * @exception IOException is thrown if there is a problem reading from the stream.
	 */
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Reads data into the specified byte array.
	 *
	 * @param buffer  The result array.
	 * @param index The array index where the result is to be placed.
	 * @param length  The number of bytes to read.
	 * @return The number of bytes read.
	 *
	 * @exception IOException is thrown if there is a problem reading from the stream.
	 */
	public int read(byte[] buffer, int index, int length) throws IOException
	{
		if (length == 0)
			return 0;

		// get the first byte
		int b = read();
		if (b == -1)
			return -1;

		// the amount of data we have
		int dataLength = 1;

		// store this byte in the buffer to be returned
		buffer[index] = (byte)b;

		// copy as many bytes as possible in one operation
		while (dataLength < length)
		{
			if (bufferPos >= bufferLen)
				fillBuffer();

			// At end of stream the loop stops and returns the partial count read so far.
			if (bufferLen <= 0)
				break;

			// get the smaller count to copy
			int copyLength = Math.min(length - dataLength, bufferLen - bufferPos);

			// copy the data from our buffer to the result
			ByteUtil.copy(this.buffer, bufferPos, buffer, index + dataLength, copyLength);
			dataLength += copyLength;
			bufferPos += copyLength;
		}
		return dataLength;
	}

	/**
	 * Returns the number of bytes available beyond the current stream position that can be read without blocking.
	 * @return The available byte count.
	 *
	 * @exception IOException is thrown if there is a problem reading from the stream.
	 */
	public int available() throws IOException
	{
		return source.available();
	}

	/**
	 * Closes this input stream and also closes the underlying stream object.
	 *
	 * @exception IOException is thrown if there is a problem reading from the stream.
	 */
	public void close() throws IOException
	{
		source.close();
	}

	private void fillBuffer() throws IOException
	{
		// read as much data into the buffer as possible.  it doesn't
		// matter how much data is returned because we keep the
		// digester updated with what we return
		bufferLen = source.read(buffer, 0, buffer.length);
		bufferPos = 0;

		// finish up the digest data
		if (bufferLen <= 0)
			finishDigest();
		else
			updateDigest(buffer, 0, bufferLen);
	}

	/**
	 * Codes: 1 sha1, 2 md5 (skipped when md5 is disabled), 3 sha-224, 4 sha-256, 5 sha-384, 6
	 * sha-512. Any other code leaves digester null, so getDigest returns null and getMicHeader
	 * returns "".
	 */
	private void initDigest()
		throws MailException
	{
		try
		{
			// use the specified algorithm
			if ((algorithm == 2) && (!CryptoConfig.md5Disabled)) {
				digester = new MessageDigester("md5");
			}

			if (algorithm == 1)
				digester = new MessageDigester("sha1");

			if (algorithm == 4)
				digester = new MessageDigester("sha-256");

			if (algorithm == 5)
				digester = new MessageDigester("sha-384");

			if (algorithm == 6)
				digester = new MessageDigester("sha-512");

			if (algorithm == 3)
				digester = new MessageDigester("sha-224");

			// if no algorithms were specified/found then
			// don't do anything when updating & finishing the digest
			if (digester != null)
				digester.init();
		}
		catch (Exception e) {
			// Any failure while creating or initialising the digester is reported as error 220.
			throw new MailException(220, "Unknown crypto error: " + ValueUtils.errorMessage(e));
		}
	}

	private void updateDigest(byte[] buffer) throws MailException
	{
		if (digester != null)
			digester.update(buffer);
	}

	private void updateDigest(byte[] buffer, int index, int length) throws MailException
	{
		if (digester != null)
			digester.update(buffer, index, length);
	}

	private void finishDigest() throws MailException
	{
		if (!finished)
		{
			// finished is set before the file write, so a write failure does not cause a retry on
			// the next read.
			finished = true;
			if (digester != null)
				digest = digester.digest();

			// write out a meta file to hold the digest etc
			if (!outputDir.equals(""))
			{
				StringBuffer text = new StringBuffer();
				text.append( "<AsyncMDNVerificationData>\n");
				text.append( "<OriginalContentMIC>" + getMicHeader() + "</OriginalContentMIC>\n");
				text.append( "<OriginalMDNOptions>" + originalMdnOptions + "</OriginalMDNOptions>\n");
				if (!ByteUtil.isBlank(customData))
					text.append( "<CustomData>" + customData + "</CustomData>\n");
				text.append( "</AsyncMDNVerificationData>\n");

				File f = new File(outputDir, fileName);
				byte[] data = ByteUtil.toBytes(text.toString());
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(f);
					out.write(data, 0, data.length);
				}
				catch (IOException x) {
					// Write failures become error 614; the stream is closed in either case.
					throw new MailException(x, 614, ValueUtils.errorMessage(x));
				}
				finally {
					try { if (out != null) out.close(); } catch (IOException xIgnore) { }
				}
			}
		}
	}

	/**
	 * Returns the signature with a string describing the MIC algorithm that
	 * has been used to sign the digest.
	 *
	 * @return The signature string.
	 */
	public String getMicHeader()
	{
		// format the return value as a MIC header
		String ret = "";
		if (digest != null)
		{
			// Format is "<value>, <algorithm>\r\n". It is empty when no digest was produced.
			ret += ByteUtil.fromBytes(getDigestEncoded());

			if (algorithm == 2)
				ret += ", md5\r\n";
			else
			if (algorithm == 1)
				ret += ", sha1\r\n";
			else
			if (algorithm == 4)
				ret += ", sha-256\r\n";
			else
			if (algorithm == 5)
				ret += ", sha-384\r\n";
			else
			if (algorithm == 6)
				ret += ", sha-512\r\n";
			else
			if (algorithm == 3)
				ret += ", sha-224\r\n";
		}

		return ret;
	}
}
