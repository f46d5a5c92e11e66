/*
 * Holds the state the Marketo REST operations share and two helpers. readResponse pushes a
 * complete body through the JSON parser in a single write and finish pair. getColumnMap pairs two
 * repeated inputs by their position.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * What the Marketo REST operations share: the context, the HTTP client, the JSON reader, the error
 * kept until the request ends, the error record of an error response, the common inputs and the
 * column map.
 */
public abstract class RestOperationBase
{
	protected RequestContext context;
	protected HttpRequester client;
	protected JsonResponseParser parser;
	protected ConnectorException requestError;
	protected Record errorRecord;
	protected boolean collectingErrors;

	protected static final String connectionInputs =
		"<input name='OAuthClientId'                   desc='The client id of the Marketo custom service.' />"
		+ "<input name='OAuthClientSecret'          desc='The client secret of the Marketo custom service.' />";
	protected static final String sessionInputs =
		"<input name='Timeout'                    desc='The seconds to wait for a response.' />";

	/**
	 * Reads a successful response body from the HTTP client this operation is set on.
	 */
	public void readResponse(String body)
		throws ConnectorException
	{
		// The whole body arrives at once, so finish follows write straight away; parser must be
		// set before this is called, or a NullPointerException is thrown.
		parser.write(body);
		parser.finish();
	}

	/**
	 * Maps each colAttributeName to the colName at the same position.
	 */
	protected Hashtable<String, String> getColumnMap(RequestContext rc)
	{
		Hashtable<String, String> map = new Hashtable<String, String>();
		// Only indexes below the count of colAttributeName are read. A repeated attribute name
		// replaces the earlier pair, and Hashtable rejects null, so a null value from getValue
		// throws.
		for (int i = 0; i < rc.count("colAttributeName"); i++)
			map.put(rc.getValue("colAttributeName", i), rc.getValue("colName", i));
		return map;
	}
}
