/*
 * Canonicalises a DOM document, or one selected element of it. Call setDocument first. Call
 * selectElement next when only one element is wanted or an InclusiveNamespaces list is needed.
 * Then call canonicalize, whose text getOutput returns. The selected node and the prefix list are
 * kept between calls, so one selection serves several canonicalize calls.
 */
package JaldaTix;

import java.io.ByteArrayOutputStream;
import javax.xml.XMLConstants;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML canonicalisation of a document or of one element of it, by Apache Santuario.
 */
class Canonicalizer
{
	private Document document;
	private Node selected;
	private String prefixes;
	private String output = "";

	static
	{
		// The library must be initialised before any canonicaliser is created.
		Init.init();
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	/**
	 * Selects the first element of the namespace with the local name. The InclusiveNamespaces
	 * prefix list of exclusive canonicalisation is then every prefix declared in scope of it
	 * (includePrefixes), or else the given prefixes (prefixList), or else none.
	 */
	public void selectElement(String namespace, String name, boolean includePrefixes, boolean prefixList, String prefixes)
	{
		// When no such element exists, selected is null and the prefix walk below finds nothing,
		// which leaves an empty list.
		selected = document.getElementsByTagNameNS(namespace, name).item(0);
		// When includePrefixes is set, the walk below replaces this list.
		this.prefixes = prefixList ? prefixes : null;
		if (includePrefixes)
		{
			StringBuilder list = new StringBuilder();
			// Walks from the element up through its ancestors, so a prefix declared at several
			// levels is listed more than once. The default namespace appears as #default.
			for (Node n = selected; n instanceof Element; n = n.getParentNode())
			{
				NamedNodeMap attributes = n.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
				{
					Node a = attributes.item(i);
					if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()))
						list.append(a.getPrefix() == null ? "#default" : a.getLocalName()).append(' ');
				}
			}
			this.prefixes = list.toString().trim();
		}
	}

	/**
	 * Canonicalises, with the algorithm of the URI, the selected element when onlySelected is set,
	 * else the whole document. The prefix list is for the exclusive algorithms only.
	 */
	public void canonicalize(String algorithm, boolean onlySelected)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Node node = onlySelected ? selected : document;
			org.apache.xml.security.c14n.Canonicalizer c14n = org.apache.xml.security.c14n.Canonicalizer.getInstance(algorithm);
			// startsWith matches both the exclusive algorithm and its #WithComments variant, whose
			// URI extends it, so both variants get the prefix list.
			if (algorithm.startsWith(org.apache.xml.security.c14n.Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS))
				c14n.canonicalizeSubtree(node, prefixes, out);
			else
				c14n.canonicalizeSubtree(node, out);
			// Canonical XML is UTF-8.
			output = ByteUtil.fromBytes(out.toByteArray());
		}
		catch (Exception e)
		{
			// On failure, output keeps its previous value.
			throw new MailException(e);
		}
	}

	public String getOutput()
	{
		return output;
	}
}
