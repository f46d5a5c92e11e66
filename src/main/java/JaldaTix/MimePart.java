/*
 * One part of a multipart message. MimeMessage's indexed setters set its package-visible fields
 * directly, and writeTo builds the part's headers from those fields. It then writes the body, read
 * from a file when one is named and from data otherwise, in the chosen transfer encoding.
 */
package JaldaTix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;

/**
 * One part of a MIME message: its data or file, headers and transfer encoding
 * (0 7bit, 1 quoted-printable, 2 base64, 3 8bit, 4 binary).
 */
public class MimePart
{
	static final String[] ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary"};

	byte[] data;
	String file = "";
	String fileName = "";
	String contentType = "";
	String contentTypeParams = "";
	String contentId = "";
	String disposition = "";
	String headers = "";
	/**
	 * Index into ENCODINGS; parts default to base64.
	 */
	int encoding = 2;

	byte[] getBody()
		throws MailException
	{
		// A file name takes precedence over data. With neither, the body is empty.
		if (file.length() == 0)
			return data == null ? new byte[0] : data;
		try
		{
			return Files.readAllBytes(new File(file).toPath());
		}
		catch (IOException e)
		{
			throw new MailException(e, 305, "Cannot read file.");
		}
	}

	void writeTo(OutputStream os, int lineLength)
		throws IOException
	{
		// fileName wins. Otherwise the file's last path element is used, which is empty when no
		// file is set.
		String name = fileName.length() > 0 ? fileName : new File(file).getName();
		String type = contentType;
		// A type is guessed from the name only when neither a content type nor custom headers were
		// given. A name with no known extension becomes application/octet-stream, and custom
		// headers alone suppress Content-Type.
		if (type.length() == 0 && headers.length() == 0)
		{
			type = URLConnection.guessContentTypeFromName(name);
			if (type == null)
				type = "application/octet-stream";
		}
		StringBuilder h = new StringBuilder();
		if (type.length() > 0)
			h.append(MimeMessage.header("Content-Type", lineLength, type, contentTypeParams,
				name.length() > 0 ? "name=\"" + name + "\"" : ""));
		h.append("Content-Transfer-Encoding: ").append(ENCODINGS[encoding]).append("\r\n");
		if (contentId.length() > 0)
			h.append("Content-ID: ").append(contentId).append("\r\n");
		if (disposition.length() > 0)
			h.append(MimeMessage.header("Content-Disposition", lineLength, disposition,
				name.length() > 0 ? "filename=\"" + name + "\"" : ""));
		// Custom header text is appended verbatim, with a CRLF added if missing, and then an empty
		// line ends the headers.
		h.append(headers);
		if (!headers.endsWith("\r\n") && headers.length() > 0)
			h.append("\r\n");
		h.append("\r\n");
		os.write(ByteUtil.toBytes(h.toString()));

		byte[] body = getBody();
		// Codes 0, 3 and 4 write the bytes unchanged. Base64 uses the MIME encoder, which breaks
		// lines at 76 characters.
		if (encoding == 1)
			body = quotedPrintable(body);
		else if (encoding == 2)
			body = Base64.getMimeEncoder().encode(body);
		os.write(body);
	}

	private static byte[] quotedPrintable(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int column = 0;
		// CRLF pairs pass through as hard line breaks. Printable ASCII other than '=' stays
		// literal, as do space and tab unless they end a line. Every other byte becomes =XX, so
		// byte 0xE9 becomes "=E9". A soft break ("=" and CRLF) goes before any token that would
		// push the line past 75 characters, so no line exceeds 76 with its '='.
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xff;
			if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n')
			{
				out.writeBytes(new byte[] {'\r', '\n'});
				i++;
				column = 0;
				continue;
			}
			boolean lineEnd = i + 1 == data.length || data[i + 1] == '\r';
			String s = (b > 32 && b < 127 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd)
				? String.valueOf((char)b) : String.format("=%02X", b);
			if (column + s.length() > 75)
			{
				out.writeBytes(new byte[] {'=', '\r', '\n'});
				column = 0;
			}
			out.writeBytes(ByteUtil.toBytes(s));
			column += s.length();
		}
		return out.toByteArray();
	}
}
