package JaldaTix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds a Marketo REST request from the context, or takes a given response, and emits one record
 * per parsed result.
 */
public class MarketoRestQuery extends RestOperationBase implements RowHandler, ConnectorOperation
{

  protected Hashtable<String, String> attrNameMap;

  protected int attrNameIndex = -1;
  protected int attrValueIndex = -1;

  public String getDescription()
  {
    StringBuilder s = new StringBuilder();
    s.append("<rsb:info                                desc='Performs an SELECT on the desired Marketo REST API query.' >");
    s.append(connectionInputs);
    s.append(sessionInputs);
    // connection info specific to this type of request
    s.append("<input name='RESTEndpoint'               desc='The Endpoint of the Marketo REST web service.' />");
    s.append("<input name='Resource'                   desc='The resource to retrieve from the Marketo REST web service. This value is appended to the RESTEndpoint.' />");
    s.append("<input name='Token'                      desc='The OAuth Access Token used to authenticate with Marketo.' required=true />");
    s.append("<input name='QueryParamName#'            desc='Collection of query parameter names, each name must have a QueryParamValue matching it.' />");
    s.append("<input name='QueryParamValue#'           desc='Collection of query parameter values, each value must have an QueryParamName matching it.' />");
    s.append("<input name='RepeatElement'              desc='The path to the element that you want to use as a row that is repeated in the document.' default='/json/result/' />");
    s.append("<input name='JSONResponsePath#'          desc='Collection of JSON Paths to be renamed, each path must have an JSONResponseAttrName matching it.' />");
    s.append("<input name='JSONResponseAttrName#'      desc='Collection of JSON Path attribute names (the attribute name the JSONResponsePath will be output as), each attr name must have an JSONResponsePath matching it.' />");
    s.append("<input name='colAttributeName#'          desc='Collection of column attribute name mappings, each name must have a colName matching it.' />");
    s.append("<input name='colName#'                   desc='Collection of column names that have an attribute name mapping, each value must have an colAttributeName matching it.' />");
    s.append("<input name='ResponseJSON'               desc='The response JSON from a previous request, skips the request, and parses this as the response.' />");
    s.append("<input name='UseBulk'                    desc='Determines whether the bulk API should be used.' values='TRUE,FALSE' default='FALSE'  />");
    s.append("<input name='SaveDataFile'               desc='The file and path used to save downloaded data to.'  />");
    s.append("<input name='ParseResponse'              desc='Specifies whether to parse the response.  If the response is not parse, a \"ResponseData\" attr will be returned with the raw response data.' values='TRUE,FALSE' default='TRUE' />");
    s.append("<output name='MoreResults'               desc='Identifies whether more results are available.' />");
    s.append("<output name='NextPageToken'             desc='The request token to be used to retrieve the next page.' />");
    s.append("<output name='*'                         desc='Entities may be returned with many values.' />");
    s.append("</rsb:info>");

    return s.toString();
  }

  /**
   * Sends the Marketo REST request, or takes the given response JSON, and parses the response into records.
   */
  public void execute(RequestContext rc) throws ConnectorException
  {
    context = rc;

    // ParseResponse defaults to true and UseBulk to false.
    boolean parseResponse = ValueUtils.toBoolean(context.getInput("ParseResponse"), true);
    boolean useBulk = ValueUtils.toBoolean(context.getInput("UseBulk"), false);

    String resource = null;
    String responseJSON = ValueUtils.orDefault(context.getInput("ResponseJSON"), "");
    String repeatElement = ValueUtils.orDefault(context.getInput("RepeatElement"), "/json/result/");

    // set up the paths used to unpack the data
    Hashtable<String, String> unpackingMap = new Hashtable<String, String>();

    // Add the custom collection
    if (context.count("JSONResponsePath") != context.count("JSONResponseAttrName"))
    {
      throw new ConnectorException("MarketoOpsReceiveData", "You must specify an JSONResponsePath for each JSONResponseAttrName, and vice versa.");
    }

    // Paths starting with "/" are used as given; others are appended to RepeatElement with no
    // separator, so "id" becomes "/json/result/id" and RepeatElement needs its trailing slash.
    for (int i = 0; i < context.count("JSONResponsePath"); i++)
    {
      // if the path starts with a slash, assume it is an fully-qualified path starting from the root element
      if (context.getValue("JSONResponsePath", i).indexOf('/') == 0)
      {
        unpackingMap.put(context.getValue("JSONResponsePath", i), context.getValue("JSONResponseAttrName", i));
      }
      // if not, we tack it onto the end of the repeat element
      else
      {
        unpackingMap.put(repeatElement + context.getValue("JSONResponsePath", i), context.getValue("JSONResponseAttrName", i));
      }
    }

    // now check the column attribute name mappings
    if (context.count("colAttributeName") != context.count("colName"))
    {
      throw new ConnectorException("MarketoOpsReceiveData", "You must specify a colName for each colAttributeName, and vice versa.");
    }

    // Used by handleResponse to rename attribute names.
    attrNameMap = getColumnMap(rc);

    // status, paging and error paths
    unpackingMap.put("/json/success", "RequestSuccess");
    unpackingMap.put("/json/nextPageToken", "NextPageToken");
    unpackingMap.put("/json/moreResult", "MoreResults");
    unpackingMap.put("/json/errors/code", "ErrorCode");
    unpackingMap.put("/json/errors/message", "ErrorMessage");

    // now set up the parser for the response
    parser = new JsonResponseParser(context);
    parser.setFlatten(true);
    parser.setHandler(this);
    parser.setStrict(false);
    parser.setMode(JsonResponseParser.STANDARD_MODE);

    // Without a given JSON response, request it from Marketo;
    // otherwise, parse the given response
    if (ValueUtils.isEmpty(responseJSON))
    {
      // the query string built from the params
      String queryString;

      // error checking
      if (context.count("QueryParamName") != context.count("QueryParamValue"))
      {
        throw new ConnectorException("MarketoOpsReceiveData", "You must specify a QueryParamName for each QueryParamValue, and vice versa.");
      }

      // start building the url to request
      StringBuilder restUrl = new StringBuilder();

      // start with the endpoint
      restUrl.append(ValueUtils.orDefault(context.getInput("RESTEndpoint"), ""));

      // check for sanity
      int endpointEndIdx = restUrl.lastIndexOf("rest");
      // "rest" must end the endpoint or be followed by one character: "…/rest" and "…/rest/" pass,
      // and an empty endpoint throws.
      if (endpointEndIdx != restUrl.length() - 4 && endpointEndIdx != restUrl.length() - 5)
      {
        throw new ConnectorException("MarketoOpsReceiveData", "Invalid URL specified.  Please ensure that you the Marketo REST API Endpoint URL is properly specified (the URL should end with 'rest').");
      }

      // are we using bulk?
      if (useBulk)
      {
        // drop 'rest' from the endpoint
        String newEndpoint = restUrl.substring(0, endpointEndIdx);
        restUrl.setLength(0);
        restUrl.append(newEndpoint);

        // append bulk
        restUrl.append("bulk");
      }

      resource = ValueUtils.orDefault(context.getInput("Resource"), "");

      // append the rest of the url
      // first make sure we have a trailing slash
      if (restUrl.lastIndexOf("/") != restUrl.length() - 1)
      {
        restUrl.append("/");
      }
      // now append the rest of the url
      restUrl.append("v1/");
      // make sure the resource does not start with a slash
      if (resource.indexOf('/') == 0)
      {
        restUrl.append(resource.substring(1));
      }
      else
      {
        restUrl.append(resource);
      }

      queryString = "";

      // add the query params if required and build the string
      StringBuilder q = new StringBuilder();
      if (context.count("QueryParamName") > 0)
      {
        // With any parameter the request is a form POST whose body starts with "_method=GET", e.g.
        // names a, b and values 1, 2 give "_method=GET&a=1&b=2". Values are form-encoded, so "a b"
        // is sent as "a+b".
        q.append("_method=GET&");
        for (int i = 0; i < context.count("QueryParamName"); i++)
        {
          if (i > 0)
          {
            q.append("&");
          }
          q.append(context.getValue("QueryParamName", i)).append("=").append(URLEncoder.encode(context.getValue("QueryParamValue", i), StandardCharsets.UTF_8));
        }
        queryString = q.toString();
      }

      // prepare for the request
      client = new HttpRequester(context.getConnection());
      // hand the response to this handler only when parsing
      if (parseResponse)
      {
        // Raw mode sets no handler, so handleResponse is not called for it.
        client.setHandler(this);
      }
      client.setUrl(restUrl.toString());
      client.setCharset("UTF-8");
      client.setContentType("application/x-www-form-urlencoded");
      client.setHeader("Authorization", "Bearer " + context.getInput("token"));

      try
      {
        // now process the data
        if (parseResponse)
        {
          ArrayList<String> skipPaths = new ArrayList<String>();
          skipPaths.add(repeatElement);
          skipPaths.add("/json/errors");
          parser.setPaths(unpackingMap, skipPaths, true);
        }

        // if we have a query, use POST otherwise, use GET
        if (queryString.length() > 0)
        {
          client.setBody(queryString);
          responseJSON = client.send();
        }
        else
        {
          // SaveDataFile applies only to the GET request, i.e. when no query parameters are given.
          client.setOutputFile(ValueUtils.orDefault(context.getInput("SaveDataFile"), ""));
          responseJSON = client.get();
        }
      }
      catch (ConnectorException ex)
      {
        // without an error response, just rethrow the message
        if (ValueUtils.isEmpty(client.getErrorBody()))
        {
          throw new ConnectorException("MarketoOpsReceiveData", ex.getMessage());
        }

        // parse the error response to get its code and message
        collectingErrors = true;
        JsonResponseParser errorParse = new JsonResponseParser(context);
        errorParse.setHandler(this);
        errorParse.addPath(null, "/json/errors", true);

        // check for error messages
        errorParse.write(client.getErrorBody());
        errorParse.finish();

        if (errorRecord == null)
        {
          throw new ConnectorException("MarketoOpsReceiveData", ex.getMessage() + ":" + ValueUtils.toDisplayText(client.getErrorBody()));
        }
        else if (ValueUtils.isEmpty(errorRecord.get("message")))
        {
          throw new ConnectorException("MarketoOpsReceiveData", ex.getMessage() + ":" + ValueUtils.toDisplayText(client.getErrorBody()));
        }
        else
        {
          throw new ConnectorException("MarketoOpsReceiveData", errorRecord.get("code") + ":" + errorRecord.get("message"));
        }

      }

      // now if there was an error, throw it
      if (requestError != null)
      {
        // requestError is set by handleResponse when a record reports failure, and is thrown only
        // after the request ends.
        throw requestError;
      }

      // return the raw response if we're not parsing it
      if (!parseResponse)
      {
        // Raw mode emits one record carrying the whole response as responsedata.
        context.setOutput("responsedata", responseJSON);
        context.pushItem();
      }
      else
      {
        // parse the response here only when a test file is set
        if (!ValueUtils.isEmpty(context.getInput("__httptestfile")))
        {
          parser.parse(responseJSON, unpackingMap, repeatElement, true);
        }
      }
    }
    // otherwise, process the given response and return the data
    else
    {
      // A given ResponseJSON skips the request, so the endpoint and query parameters are never
      // checked.
      parser.parse(responseJSON, unpackingMap, repeatElement, true);
    }
  }

  /**
   * Handles each record parsed from the response.
   */
  public void handleResponse(RequestContext rc) throws ConnectorException
  {
    // While reading an error response, keep the record for the error message
    if (collectingErrors)
    {
      // Each error record replaces the previous one, so the last is kept.
      errorRecord = rc.getRecord();
    }
    else
    {
      // parse next boundary
      Record parsedRecord = rc.getRecord();

      // check if the request succeeded
      if (!ValueUtils.toBoolean(parsedRecord.get("requestsuccess"), false))
      {
        // The response indicates failure, so keep the exception and stop processing
        requestError = new ConnectorException("MarketoOpsReceiveData", "Marketo Request Failed - " + parsedRecord.get("errorcode") + ": " + parsedRecord.get("errormessage"));
        // A missing or unreadable requestsuccess counts as failure, and the record is not emitted.
        return;
      }
      else
      {
        // Indexes are found on the first successful record and reused, so later records must share
        // its layout.
        if (attrNameIndex < 0)
        {
          attrNameIndex = parsedRecord.indexOf("attributes_name");
        }
        if (attrValueIndex < 0)
        {
          attrValueIndex = parsedRecord.indexOf("attributes_value");
        }

        // copy the attributes from the parsed record into the result record
        for (int i = 0; i < parsedRecord.count(attrNameIndex); i++)
        {
          // Each name/value pair at the same position becomes its own attribute: names go through
          // attrNameMap, then lose spaces and are lowercased, so "First Name" becomes "firstname".
          String attrName = parsedRecord.getValue(attrNameIndex, i);
          if (attrNameMap.containsKey(attrName))
          {
            attrName = attrNameMap.get(attrName);
          }

          parsedRecord.set(attrName.replaceAll(" ", "").toLowerCase(), parsedRecord.getValue(attrValueIndex, i));
        }
        rc.pushItem();
      }
    }
  }
}
