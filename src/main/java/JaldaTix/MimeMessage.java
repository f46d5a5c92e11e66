/*
 * Assembles a multipart body from MimePart objects, writing each part between random boundary
 * lines, and derives the matching top-level headers from that same run. Every writeTo draws a
 * fresh boundary, so the headers are valid only for the body last written. Setters that affect the
 * headers null them, and getHeaders then encodes again. encode picks the destination: a file when
 * an output path is set, which leaves getEncodedBody null, and memory otherwise.
 */
package JaldaTix;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Writes a multipart MIME message from its parts: the body goes to a stream, to the output path
 * or to memory, and getHeaders gives the headers that go with it.
 */
public class MimeMessage
{
	/**
	 * Raw Vector of MimePart objects. Callers add parts through getParts, and the indexed setters
	 * reach them through part(), which rejects an out-of-range index with code 202.
	 */
	private Vector parts = new Vector();
	private Hashtable settings = new Hashtable();
	private String contentType = "multipart/mixed";
	private String outputPath = "";
	/**
	 * 1 writes a top-level message with MIME-Version, and 0 writes a nested multipart.
	 */
	private int mode = 0;
	/**
	 * -1 leaves out the Content-Transfer-Encoding header. Any other value is an index into
	 * MimePart.ENCODINGS.
	 */
	private int encoding = -1;
	private byte[] encodedBody;
	/**
	 * Null until a body is written, and nulled again by the setters that change the headers.
	 */
	private String headers;

	public MimeMessage(Object owner, Object context)
	{
	}

	/**
	 * Keeps a "Name=value" setting.
	 */
	public void config(String setting)
	{
		PropertyRequest pr = new PropertyRequest(setting);
		settings.put(pr.getName().toLowerCase(), pr.getValue());
	}

	public void setSettings(Hashtable values)
	{
		// Keys are stored as given, while config lower-cases them, so writeTo reads back only a
		// lower-case key such as "linelength".
		settings.putAll(values);
	}

	/**
	 * Headers longer than this are folded between their parameters.
	 */
	public void setLineLength(int length)
	{
		settings.put("linelength", "" + length);
	}

	public Vector getParts()
	{
		return parts;
	}

	public void reset()
	{
		parts.clear();
		outputPath = "";
		encodedBody = null;
		headers = null;
	}

	/**
	 * Mode 1 writes a whole message, which carries the MIME-Version header; mode 0 a nested part.
	 * Mode 1 starts a new message: of the parts before, it keeps only the first, the text.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
		// Truncating to one part drops the parts of an earlier message and keeps the text part at
		// index 0.
		if (mode == 1 && parts.size() > 1)
			parts.setSize(1);
		headers = null;
	}

	/**
	 * The Content-Transfer-Encoding named in the headers (MimePart's codes).
	 */
	public void setEncoding(int encoding)
	{
		this.encoding = encoding;
		headers = null;
	}

	public void setOutputPath(String path)
	{
		outputPath = path;
		headers = null;
	}

	public void setContentType(String type)
	{
		contentType = type;
	}

	private MimePart part(int index)
		throws MailException
	{
		if (index < 0 || index >= parts.size())
			throw new MailException(202, "Invalid part index.");
		return (MimePart)parts.get(index);
	}

	public byte[] getBody(int index)
		throws MailException
	{
		return part(index).getBody();
	}

	public void setPartData(int index, byte[] data)
		throws MailException
	{
		part(index).data = data;
	}

	public void setPartFile(int index, String path)
		throws MailException
	{
		part(index).file = path;
	}

	public void setPartContentType(int index, String type)
		throws MailException
	{
		part(index).contentType = type;
	}

	public void setPartContentTypeParams(int index, String params)
		throws MailException
	{
		part(index).contentTypeParams = params;
	}

	public void setPartEncoding(int index, int encoding)
		throws MailException
	{
		part(index).encoding = encoding;
	}

	public void setPartContentId(int index, String contentId)
		throws MailException
	{
		part(index).contentId = contentId;
	}

	public void setPartDisposition(int index, String disposition)
		throws MailException
	{
		part(index).disposition = disposition;
	}

	public void setPartHeaders(int index, String headers)
		throws MailException
	{
		part(index).headers = headers;
	}

	/**
	 * Writes the body to the output path when one is set, otherwise to memory.
	 */
	public void encode()
		throws MailException
	{
		// try-with-resources closes the stream before getEncodedBody is read. A file destination
		// leaves encodedBody null.
		try (OutputStream os = outputPath.length() > 0 ? new FileOutputStream(outputPath) : new ByteArrayOutputStream())
		{
			writeTo(os);
			encodedBody = os instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream)os).toByteArray() : null;
		}
		catch (IOException e)
		{
			throw new MailException(e, 305, "Cannot write file.");
		}
	}

	public byte[] getEncodedBody()
	{
		return encodedBody;
	}

	/**
	 * The headers of the last body written, writing it first when there is none.
	 */
	public String getHeaders()
		throws MailException
	{
		// A null value means no body matching the current settings has been written, so encoding
		// runs once and fills it in.
		if (headers == null)
			encode();
		return headers;
	}

	public void writeTo(OutputStream os)
		throws MailException
	{
		// 76 columns is the fallback passed to toInt when no line length is set.
		int lineLength = ValueUtils.toInt((String)settings.get("linelength"), 76);
		// A new random boundary is drawn on each call, so the headers built below match only the
		// body written by this same call.
		String boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
		try
		{
			// Each part is preceded by a dash-boundary line and followed by CRLF. The closing
			// delimiter adds "--" after the boundary.
			for (int i = 0; i < parts.size(); i++)
			{
				os.write(ByteUtil.toBytes("--" + boundary + "\r\n"));
				part(i).writeTo(os, lineLength);
				os.write(ByteUtil.toBytes("\r\n"));
			}
			os.write(ByteUtil.toBytes("--" + boundary + "--\r\n"));
		}
		catch (IOException e)
		{
			throw new MailException(e, 305, "Cannot write file.");
		}
		// The headers are assigned only after a complete write, so a failed write leaves the
		// previous headers in place.
		headers = (mode == 1 ? "MIME-Version: 1.0\r\n" : "")
			+ header("Content-Type", lineLength, contentType, "boundary=\"" + boundary + "\"")
			+ (encoding >= 0 ? "Content-Transfer-Encoding: " + MimePart.ENCODINGS[encoding] + "\r\n" : "");
	}

	/**
	 * A header line of a value and its parameters, folded between them when longer than lineLength.
	 */
	static String header(String name, int lineLength, String... values)
	{
		// Empty values are skipped. The column count is the length since the last newline (plus
		// one when there is none, since lastIndexOf gives -1), including the ';' already appended,
		// plus the value and a space. For example, "Content-Type: multipart/mixed;" is 30
		// characters, and with a 54-character boundary parameter that gives 31+54+1 = 86 > 76, so
		// CRLF and a tab go before the parameter.
		StringBuilder line = new StringBuilder(name + ": " + values[0]);
		for (int i = 1; i < values.length; i++)
			if (values[i].length() > 0)
				line.append(";").append(line.length() - line.lastIndexOf("\n") + values[i].length() + 1 > lineLength ? "\r\n\t" : " ").append(values[i]);
		return line.append("\r\n").toString();
	}
}
