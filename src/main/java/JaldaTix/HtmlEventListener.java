/*
 * Receives HtmlParser's callbacks as it walks its gathered input, with pending text flushed before
 * each markup event.
 */
package JaldaTix;

/**
 * What HtmlParser reports, in document order.
 */
public interface HtmlEventListener
{
	/** The attributes are in the parser's attributes while this runs. */
	void handleStartTag(String tagNs, String tagEp, String tagId, boolean emptyElement);

	/**
	 * emptyElement is true only when the parser reports the end of a self-closed tag right after
	 * its start.
	 */
	void handleEndTag(String tagNs, String tagEp, String tagId, boolean emptyElement);

	/** Text in the parser's charset. */
	void appendText(byte[] data);

	/** The content of a script or style element, as it is. */
	void appendHtml(String content);

	/** Sets value[0] to the entity's text; left null, the entity stays as written. */
	void decodeEntity(String entity, String[] value);

	void onComment(String text);

	void conditionalComment(String condition, String text);

	void declaration(String decl);

	void processingInstruction(String pi);
}
