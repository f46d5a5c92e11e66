/*
 * Reads items from a stream of XML and writes one item as an XML document. read keeps a StAX
 * parser for the last reader it saw, so calls in turn walk one document item by item; init or a
 * different reader starts a new parser. readElement flattens nested structure into field names
 * joined by underscores, while write emits each field as a plain child element placed between the
 * header and footer text.
 */
package JaldaTix;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * An item is an element whose child elements are its fields. read takes the next item element of
 * the reader, so items of one document are read in turn; write writes one document of one item.
 */
class XmlFormatHandler extends FormatHandler
{
  private String header;
  private String itemName;
  private String footer;
  private InputStreamReader source = null;
  private XMLStreamReader parser = null;

  XmlFormatHandler()
  {
    // By default there is no header or footer, and items are elements named item.
    this("", "item", "");
  }

  XmlFormatHandler(String header, String itemName, String footer)
  {
    this.header = header;
    this.itemName = itemName;
    this.footer = footer;
  }

  public void init()
  {
    source = null;
    parser = null;
  }

  public void read(InputStreamReader reader)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      // The reader is compared by identity so the parser and its position survive between calls on
      // the same reader.
      if (reader != source) {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        parser = factory.createXMLStreamReader(reader);
        source = reader;
      }
      // Skips forward to the next start tag named itemName. After an earlier item the parser sits
      // on that item's end tag, so the search finds the following item. At the end of the document
      // next throws, and read reports that as its failure.
      while (!(parser.isStartElement() && parser.getLocalName().equals(itemName)))
        parser.next();
      // nextTag skips whitespace and returns END_ELEMENT at the item's end tag, which stops the
      // loop. Non-whitespace text directly inside the item makes nextTag throw.
      while (parser.nextTag() == XMLStreamConstants.START_ELEMENT)
        readElement(item, parser.getLocalName());
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to read the item from the file: " + ValueUtils.errorMessage(e));
    }
  }

  /**
   * Adds an element's attributes and nested elements under their names joined with "_" to its own,
   * lower case, and the text of an element without nested elements under its name.
   */
  private void readElement(Record item, String name)
    throws Exception
  {
    name = name.toLowerCase();
    for (int i = 0; i < parser.getAttributeCount(); i++)
      item.add(name + "_" + parser.getAttributeLocalName(i).toLowerCase(), parser.getAttributeValue(i));
    StringBuilder text = new StringBuilder();
    boolean leaf = true;
    // Each recursive call consumes its element up to and including the END_ELEMENT, so the parser
    // ends where the loop in read expects it. For example, <addr type='home'><city>X</city></addr>
    // adds addr_type=home and addr_city=X but no addr field, because the text of a non-leaf
    // element is dropped.
    while (parser.next() != XMLStreamConstants.END_ELEMENT) {
      if (parser.isStartElement()) {
        leaf = false;
        readElement(item, name + "_" + parser.getLocalName());
      }
      else if (parser.isCharacters() || parser.getEventType() == XMLStreamConstants.CDATA)
        text.append(parser.getText());
    }
    if (leaf)
      item.add(name, text.toString());
  }

  public void write(OutputStreamWriter writer)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      // header and footer go straight to the writer around the StAX output. Without
      // writeStartDocument no XML declaration is written, so any prolog has to come from header.
      // out.flush runs before the footer so the footer follows the item.
      writer.write(header);
      XMLStreamWriter out = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
      out.writeStartElement(itemName);
      for (String name : item.getNames()) {
        for (int i = 0; i < item.count(name); i++) {
          out.writeStartElement(name);
          out.writeCharacters(item.getValue(name, i));
          out.writeEndElement();
        }
      }
      out.writeEndElement();
      out.flush();
      writer.write(footer);
      writer.flush();
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to write the item: " + ValueUtils.errorMessage(e));
    }
  }
}
