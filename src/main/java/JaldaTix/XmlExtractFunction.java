/*
 * Implements the XML_EXTRACT SQL function: it checks that both an XML document and an XPath were
 * given, then hands them, with any separator, to one shared XmlFlattener.
 */
package JaldaTix;

public class XmlExtractFunction extends FunctionBase implements SqlFunction, FunctionInfo {

  /**
   * One static flattener serves every instance and every call.
   */
  private final static XmlFlattener flattener = new XmlFlattener();

  @Override
  public String getInfo() {
    return "<rsb:info title='XML_EXTRACT(xml, xpath [, separator])'" +
           " desc='Extracts an XML document using the specified XPath to flatten the XML. " +
           "A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'>" +
           "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
           "<input name='xml' desc='The XML document to extract.' required='true'/>" +
           "<input name='xpath' desc='The XPath used to select the nodes. The nodes selected will be returned in a token-separated list.' required='true'/>" +
           "<input name='separator' desc='The optional token used to separate the items in the flattened response. If this is not specified, the separator will be a comma.' default=','/>" +
           "<output desc='The result of adding the specified parameter value to the attribute value.' xsi:type='string'/>" +
           "</rsb:info>";
  }

  @Override
  public String evaluate(String[] args) throws ConnectorException {
    // Fewer than two arguments raise a FLATTENXML error, since the XML and the XPath are both
    // required.
    if (args.length < 2) {
      throw MessageCatalog.createError("FLATTENXML", "You must set at least two parameters.", new Object[0]);
    }
    // Every argument after the first moves down one place, e.g. (xml, xpath, ";") becomes (xpath,
    // ";"), while the XML goes separately as args[0].
    String[] newArgs = new String[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      newArgs[i-1] = args[i];
    }
    return flattener.flatten(args[0], newArgs);
  }

}
