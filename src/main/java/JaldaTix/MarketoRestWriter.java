/*
 * Sends an INSERT, UPDATE or DELETE to a REST endpoint whose URL ends in "rest" and turns the JSON
 * reply into output rows. execute builds the URL and sends either a multipart bulk request or a
 * JSON body from buildJsonBody, with both the parser and the client given this object as handler.
 * State is shared through fields the class does not declare: requestError carries a failed
 * record's error back to execute, and collectingErrors with errorRecord carry the parsed error
 * body of a failed send.
 */
package JaldaTix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

public class MarketoRestWriter extends RestOperationBase
	implements RowHandler, ConnectorOperation
{
	protected Hashtable<String, String> jsonFieldMap;
	/**
	 * When true, a record with a reason code counts as a failure even if the request reports
	 * success; execute resets it from the ErrorOnReason input on each call, defaulting to true.
	 */
	protected boolean errorOnReason = true;

	public String getDescription()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("<rsb:info                                desc='Performs an INSERT, UPDATE, or DELETE on the desired Marketo REST API object.' >");

		sb.append(connectionInputs);
		sb.append(sessionInputs);

		sb.append("<input name='RESTEndpoint'               desc='The Endpoint of the Marketo REST web service.' />");
		sb.append("<input name='Resource'                   desc='The resource to retrieve from the Marketo REST web service. This value is appended to the RESTEndpoint.' />");
		sb.append("<input name='Token'                      desc='The OAuth access token used to authenticate with Marketo.' required=true />");

		sb.append("<input name='QueryParamName#'            desc='Collection of query parameter names, each name must have a QueryParamValue matching it.' />");
		sb.append("<input name='QueryParamValue#'           desc='Collection of query parameter values, each value must have an QueryParamName matching it.' />");

		sb.append("<input name='JSONRequestPath#'           desc='Collection of JSON XPaths to be sent in the request, each xpath must have an JSONRequestValue matching it.' />");
		sb.append("<input name='JSONRequestValue#'          desc='Collection of JSON XPath values, each value must have an JSONRequestPath matching it.' />");

		sb.append("<input name='Operation'                  desc='The type of operation you wish to perform when submitting the Marketo data.' values='INSERT,UPDATE,DELETE' required=true />");
		sb.append("<input name='ErrorOnReason'              desc='Determines whether an exception will be thrown if a ReasonCode is found.' values='TRUE,FALSE' default='TRUE'  />");
		sb.append("<input name='UseBulk'                    desc='Determines whether the bulk API should be used.' values='TRUE,FALSE' default='FALSE'  />");

		sb.append("<output name='*'                         desc='Entities may be returned with many values.' />");
		sb.append("</rsb:info>");

		return sb.toString();
	}

	public void execute(RequestContext context)
		throws ConnectorException
	{
		this.context = context;
		boolean useBulk = ValueUtils.toBoolean(context.getInput("UseBulk"), false);
		String operationType = context.getInput("Operation");
		errorOnReason = ValueUtils.toBoolean(context.getInput("ErrorOnReason"), true);

		// Maps flattened JSON paths to column names; handleResponse reads these columns back under
		// lower-case names such as "requestsuccess".
		Hashtable<String, String> jsonFieldMapSuccessResult = new Hashtable<String, String>();
		jsonFieldMapSuccessResult.put("/json/success", "RequestSuccess");
		jsonFieldMapSuccessResult.put("/json/errors/code", "ErrorCode");
		jsonFieldMapSuccessResult.put("/json/errors/message", "ErrorMessage");
		jsonFieldMapSuccessResult.put("/json/result/reasons/code", "ReasonCode");
		jsonFieldMapSuccessResult.put("/json/result/reasons/message", "ReasonMessage");

		parser = new JsonResponseParser(context);
		parser.setFlatten(true);
		parser.setHandler(this);
		parser.setStrict(false);
		parser.setMode(JsonResponseParser.STANDARD_MODE);

		// Names and values pair up by index, so unequal counts are rejected before any URL is
		// built.
		if(context.count("QueryParamName") != context.count("QueryParamValue"))
			throw new ConnectorException("MarketoOpsReceiveData", "You must specify a QueryParamName for each QueryParamValue, and vice versa.");

		StringBuilder url = new StringBuilder();

		// See if we have a good url
		url.append(ValueUtils.orDefault(context.getInput("RESTEndpoint"), ""));

		int restIndex = url.lastIndexOf("rest");

		if (restIndex != (url.length() - 4) && restIndex != (url.length() - 5))
			throw new ConnectorException("MarketoOpsReceiveData", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");

		if(useBulk)
		{
			String urlText = url.substring(0, restIndex);
			url.setLength(0);
			url.append(urlText);
			url.append("bulk");
		}

		String res = ValueUtils.orDefault(context.getInput("Resource"), "");

		if ((url.lastIndexOf("/") != (url.length() - 1)))
			url.append("/");

		url.append("v1/");

		if (res.indexOf('/') == 0)
			url.append(res.substring(1));
		else
			url.append(res);

		// Now let's setup the outgoing request handler
		client = new HttpRequester(context.getConnection());
		client.setHandler(this);
		client.setHeader("Authorization", "Bearer " + context.getInput("token"));

		if(useBulk)
		{
			client.setUrl(url.toString());

			for(int i=0; i < context.count("QueryParamName"); i++)
			{
				// A parameter named "file" in any letter case goes to addFile as the "file" part;
				// all other pairs are added as form parameters.
				if(context.getValue("QueryParamName", i).toLowerCase().equals("file"))
				{
					client.addFile("file", context.getValue("QueryParamValue", i));

				}
				else
				{
					client.addParam(context.getValue("QueryParamName", i), context.getValue("QueryParamValue", i));
				}

			}
		}
		else
		{

			// Parameters are joined into the query string with their values URL-encoded.
			// For DELETE the URL becomes "...?_method=DELETE&id=5".
			url.append("?");

			if (operationType.equalsIgnoreCase("DELETE"))
				url.append("_method=DELETE&");

			// Tack on any supplied parameters
			for(int i=0; i < context.count("QueryParamName"); i++)
			{
				// The & goes only between parameters; the DELETE marker brings its own, so a
				// DELETE with no parameters leaves the URL ending in "&".
				if (i > 0)
					url.append("&");

				url.append(context.getValue("QueryParamName", i)).append("=").append(URLEncoder.encode(context.getValue("QueryParamValue", i), StandardCharsets.UTF_8));
			}

			client.setUrl(url.toString());
			client.setCharset("UTF-8");
			client.setContentType("application/json");
		}

		// Set up the response paths for the JsonResponseParser
		ArrayList<String> jsonResponseXPaths = new ArrayList<String>();

		jsonResponseXPaths.add("/json/result");
		jsonResponseXPaths.add("/json/errors");

		parser.setPaths(jsonFieldMapSuccessResult, jsonResponseXPaths, true);

		// and lastly, send the request
		String output = null;
		try
		{
			// Only the non-bulk path builds the JSON body, and it does so here, so buildJsonBody's
			// count check can fail after the URL is already set.
			if (useBulk)
				output = client.sendMultipart();
			else
			{
				client.setBody(buildJsonBody());
				output = client.send();
			}
		}
		catch (ConnectorException ce)
		{
			// With no error body only the send error's message is kept. Otherwise the body is
			// parsed for /json/errors with collectingErrors set, so handleResponse just stores the
			// record, and the thrown message prefers that record's "code:message", falling back to
			// the raw body text.
			if(ValueUtils.isEmpty(client.getErrorBody()))
				throw new ConnectorException("MarketoOpsReceiveData", ce.getMessage());
			else
			{
				collectingErrors = true;
				JsonResponseParser errorParser = new JsonResponseParser(context);
				errorParser.addPath(null, "/json/errors", true);
				errorParser.setHandler(this);
				errorParser.write(client.getErrorBody());
				errorParser.finish();

				if(errorRecord == null)
					throw new ConnectorException("MarketoOpsReceiveData", ce.getMessage() + ":" + ValueUtils.toDisplayText(client.getErrorBody()));
				else if(!ValueUtils.isEmpty(errorRecord.get("message")))
					throw new ConnectorException("MarketoOpsReceiveData", errorRecord.get("code") + ":" + errorRecord.get("message"));
				else
					throw new ConnectorException("MarketoOpsReceiveData", ce.getMessage() + ":" + ValueUtils.toDisplayText(client.getErrorBody()));
			}
		}

		// A failure stored by handleResponse is raised only here; if several records fail, the
		// last one stored wins.
		if (requestError != null)
			throw requestError;

		// The returned output is parsed here only when the __httptestfile input is set.
		if (!ValueUtils.isEmpty(context.getInput("__httptestfile")))
			parser.parse(output, jsonFieldMapSuccessResult, "/json/result", true);
	}

	/**
	 * Writes each JSONRequestPath/JSONRequestValue pair as a string value, a null path or value
	 * becoming empty; unequal counts throw before anything is written.
	 */
	private String buildJsonBody()
		throws ConnectorException
	{
		if (context.count("JSONRequestPath") != context.count("JSONRequestValue"))
			throw new ConnectorException("MarketoOpsSendData", "You must specify an JSONRequestPath for each JSONRequestValue, and vice versa.");

		JsonWriter writer = new JsonWriter();

		// add each path/value pair to the JSON body
		for (int i=0; i < context.count("JSONRequestPath"); i++)
		{
			writer.put(ValueUtils.orDefault(context.getValue("JSONRequestPath", i), ""), ValueUtils.orDefault(context.getValue("JSONRequestValue", i), ""), JsonValueType.STRING);
		}

		return writer.toString();
	}

	/**
	 * Outside error collection, a record whose requestsuccess is not true (a missing value counts
	 * as false) sets requestError, as does a non-empty reasoncode while errorOnReason is on; only
	 * records passing both checks are pushed as rows.
	 */
	public void handleResponse(RequestContext context)
		throws ConnectorException
	{
		// While reading an error body, the record is only kept for execute to report.
		if (collectingErrors)
			errorRecord = context.getRecord();
		else
		{
			Record r = context.getRecord();
			if (!ValueUtils.toBoolean(r.get("requestsuccess"), false))
				requestError = new ConnectorException("MarketoOpsReceiveData", "Marketo Request Failed - " + r.get("errorcode") + ": " + r.get("errormessage"));
			else if (errorOnReason && !ValueUtils.isEmpty(r.get("reasoncode")))
				requestError = new ConnectorException("MarketoOpsReceiveData", "Marketo Request Failed - " + r.get("reasoncode") + ": " + r.get("reasonmessage"));
			else
				context.pushItem();
		}
	}
}
