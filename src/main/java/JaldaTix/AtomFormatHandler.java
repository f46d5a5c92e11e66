/*
 * Sets up XmlFormatHandler with the Atom feed wrapper, taking entry as the row element.
 */
package JaldaTix;

/**
 * An entry of an Atom feed.
 */
class AtomFormatHandler extends XmlFormatHandler
{
  AtomFormatHandler()
  {
    super("<feed xmlns=\"http://www.w3.org/2005/Atom\">", "entry", "</feed>");
  }
}
