/*
 * Holds an attachment's content, file name, path and content type in the MimePart fields; both
 * constructors set the disposition to attachment.
 */
package JaldaTix;

import java.io.File;

/**
 * A MIME part sent as an attachment, from a file or from given content.
 */
public class Attachment extends MimePart
{
	public Attachment()
	{
		disposition = "attachment";
	}

	public Attachment(String content, String fileName, String path, String type)
	{
		this();
		data = CharsetConfig.encode(content);
		this.fileName = fileName;
		setPath(path);
		contentType = type;
	}

	public void setPath(String path)
	{
		// A null path is stored as the empty string, for which getPathFileName returns the empty
		// string.
		file = path == null ? "" : path;
	}

	/**
	 * The name part of the attachment's path.
	 */
	public String getPathFileName()
	{
		// Takes the last name in the path, so "/tmp/a/report.pdf" gives "report.pdf".
		return new File(file).getName();
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getType()
	{
		return contentType;
	}

	public void setType(String type)
	{
		contentType = type;
	}

	public int getEncoding()
	{
		return encoding;
	}

	public void setEncoding(int encoding)
	{
		this.encoding = encoding;
	}
}
