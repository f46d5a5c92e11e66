package JaldaTix;

import java.io.StringReader;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the rows of an XML response: each element at the repeat path becomes the context's current
 * item, its leaf elements named by their path below the row joined with '_' in lower case, or by
 * the name a mapped path gives, and is handed to the row handler.
 */
public class XmlRowReader {
    private RequestContext context;
    private RowHandler handler;
    private boolean flatten = true;
    private boolean includeEmpty = true;

    public XmlRowReader(RequestContext context) {
        this.context = context;
    }

    public void setRowHandler(RowHandler handler) {
        this.handler = handler;
    }

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }

    /**
     * Paths are element names from the root; with localNames, without their prefixes.
     */
    public void read(String xml, Hashtable<String, String> mappings, String repeatPath, boolean localNames) throws ConnectorException {
        Element root = parse(xml, localNames).getDocumentElement();
        String[] steps = repeatPath.substring(1).split("/");
        if (nameOf(root, localNames).equals(steps[0])) {
            readRows(root, steps, 1, mappings, repeatPath, localNames);
        }
    }

    private void readRows(Element e, String[] steps, int step, Hashtable<String, String> mappings, String path, boolean localNames) throws ConnectorException {
        if (step == steps.length) {
            readLeaves(e, "", path, mappings, localNames);
            if (handler != null) {
                handler.handleResponse(context);
            } else {
                context.pushItem();
            }
            return;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nameOf((Element) n, localNames).equals(steps[step])) {
                readRows((Element) n, steps, step + 1, mappings, path, localNames);
            }
        }
    }

    private void readLeaves(Element e, String name, String path, Hashtable<String, String> mappings, boolean localNames) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                String child = nameOf((Element) n, localNames);
                String childName = !flatten || name.length() == 0 ? child : name + "_" + child;
                readLeaves((Element) n, childName, path + "/" + child, mappings, localNames);
            }
        }
        if (leaf && name.length() > 0 && (includeEmpty || e.getTextContent().length() > 0)) {
            context.getRecord().add(mappings.containsKey(path) ? mappings.get(path) : name.toLowerCase(), e.getTextContent());
        }
    }

    static Document parse(String xml, boolean namespaceAware) throws ConnectorException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(namespaceAware);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            return b.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new ConnectorException("MarketoSOAP", "Unable to read the XML response: " + ValueUtils.errorMessage(e));
        }
    }

    static String nameOf(Element e, boolean localNames) {
        return localNames && e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }

    static Element child(Element e, String name, boolean localNames) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nameOf((Element) n, localNames).equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }
}
