/*
 * Fetches an OAuth access token. execute builds the identity URL from RESTEndpoint, sends the
 * client id and secret as query parameters, and parses the JSON reply, mapping access_token and
 * error_description onto record fields. The parser calls handleResponse for each row read.
 * handleResponse clears requestError and pushes the row when a token is present. execute throws
 * requestError if it is still set once parsing ends.
 */
package JaldaTix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Gets an OAuth access token (client credentials) from the identity endpoint beside the REST
 * endpoint and returns it as oauthaccesstoken.
 */
public class AuthOperation extends RestOperationBase
	implements RowHandler, ConnectorOperation
{
	public String getDescription()
	{
		return "<rsb:info desc='Gets an OAuth access token from the Marketo identity service.'>"
			+ connectionInputs
			+ "<input name='RESTEndpoint' desc='The Endpoint of the Marketo REST web service.' />"
			+ "<output name='OAuthAccessToken' desc='The access token.' />"
			+ "</rsb:info>";
	}

	public void execute(RequestContext rc)
		throws ConnectorException
	{
		context = rc;
		String endpoint = ValueUtils.orDefault(rc.getInput("RESTEndpoint"), "");
		int ix = endpoint.lastIndexOf("rest");
		if (ix < 0)
			throw new ConnectorException("MarketoAuth", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
		client = new HttpRequester(rc.getConnection());
		client.setUrl(endpoint.substring(0, ix) + "identity/oauth/token?grant_type=client_credentials&client_id="
			+ URLEncoder.encode(ValueUtils.orDefault(rc.getInput("OAuthClientId"), ""), StandardCharsets.UTF_8)
			+ "&client_secret=" + URLEncoder.encode(ValueUtils.orDefault(rc.getInput("OAuthClientSecret"), ""), StandardCharsets.UTF_8));
		String response;
		try
		{
			response = client.get();
		}
		catch (ConnectorException ex)
		{
			// An HTTP error reply may still carry a JSON error_description, so its body is parsed;
			// the original failure is rethrown only when that body is empty.
			response = client.getErrorBody();
			if (ValueUtils.isEmpty(response))
				throw new ConnectorException("MarketoAuth", ex.getMessage());
		}
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("/json/access_token", "OAuthAccessToken");
		map.put("/json/error_description", "ErrorMessage");
		parser = new JsonResponseParser(rc);
		parser.setHandler(this);
		// stays unless a row with a token is read
		requestError = new ConnectorException("MarketoAuth", "Failed to get an access token: " + ValueUtils.toDisplayText(response));
		parser.parse(response, map, "/json", true);
		if (requestError != null)
			throw requestError;
	}

	public void handleResponse(RequestContext rc)
		throws ConnectorException
	{
		// Each row overwrites requestError, so the last row read decides whether execute fails.
		if (ValueUtils.isEmpty(rc.getRecord().get("oauthaccesstoken")))
			requestError = new ConnectorException("MarketoAuth", "Failed to get an access token: " + rc.getRecord().get("errormessage"));
		else
		{
			requestError = null;
			rc.pushItem();
		}
	}
}
