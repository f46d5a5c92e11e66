package JaldaTix;

import java.io.StringReader;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Flattens an XML document to the text of the nodes an XPath selects, joined by a separator.
 */
public class XmlFlattener
{
	/**
	 * args[0] is the XPath, args[1] the optional separator (a comma by default).
	 */
	public String flatten(String xml, String[] args)
		throws ConnectorException
	{
		String separator = args.length > 1 && args[1] != null ? args[1] : ",";
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(args[0], doc, XPathConstants.NODESET);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				if (i > 0)
					sb.append(separator);
				sb.append(nodes.item(i).getTextContent());
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new ConnectorException("FLATTENXML", ValueUtils.errorMessage(e));
		}
	}
}
