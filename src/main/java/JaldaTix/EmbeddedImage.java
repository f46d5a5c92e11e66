/*
 * An image resource with a content id and optional in-memory data, built on LinkResource.
 */
package JaldaTix;

/**
 * An image of an HTML message, referred to by its content id, from a file or from data.
 */
public class EmbeddedImage extends LinkResource
{
	private String contentId;
	private byte[] data;

	public EmbeddedImage()
	{
		// Empty path and content type. The id and data stay null until they are set.
		super("", "");
	}

	public EmbeddedImage(String path, String contentId, String contentType)
	{
		// This constructor leaves data null.
		super(path, contentType);
		this.contentId = contentId;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
