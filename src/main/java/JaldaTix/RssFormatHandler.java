/*
 * Wraps item elements in an RSS 2.0 channel envelope.
 */
package JaldaTix;

/**
 * An item of an RSS 2.0 channel.
 */
class RssFormatHandler extends XmlFormatHandler
{
  RssFormatHandler()
  {
    super("<rss version=\"2.0\"><channel>", "item", "</channel></rss>");
  }
}
