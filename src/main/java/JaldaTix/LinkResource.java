/*
 * An immutable pair of a file path and its content type, set once in the constructor and only read
 * afterwards.
 */
package JaldaTix;

/**
 * A file an HTML message refers to, sent with it as a MIME part.
 */
public class LinkResource
{
	private String path = "";
	private String contentType = "";

	public LinkResource(String path, String contentType)
	{
		this.path = path;
		this.contentType = contentType;
	}

	public String getPath()
	{
		return path;
	}

	public String getContentType()
	{
		return contentType;
	}
}
