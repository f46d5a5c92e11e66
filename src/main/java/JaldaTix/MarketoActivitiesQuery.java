/*
 * execute checks that the paired collection inputs match in count and builds the XML path renames.
 * It then either takes ResponseXML or builds, wraps and sends a request. It reads the paging
 * values and hands the response to an XmlRowReader, which calls back into handleResponse.
 * buildFilterXml sets email, activityNameFilter and excludeActivities while it builds the request,
 * and handleResponse stamps them on rows. Those fields therefore carry data only when a request
 * was built on this instance. handleResponse maps columns, folds attribute pairs into one column,
 * sets nextpage while more records remain, and pushes each row.
 */
package JaldaTix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds a GetLeadChanges SOAP request, or parses ResponseXML in place of sending one, and reads
 * each leadChangeRecord element. Each record reaches handleResponse.
 */
public class MarketoActivitiesQuery extends MarketoSoapOperation implements RowHandler, ConnectorOperation 
{
    /**
     * This is read from ActivityType only when a request is sent. A non-empty value is also sent
     * as an ActivityNameFilter condition and stops handleResponse from building the
     * activityattributes column.
     */
    private String activityType = "";
    /**
     * Keys are record column names, and values are the names that handleResponse copies those
     * columns to. The map is built from the colAPIName and colName inputs.
     */
    protected Hashtable<String, String> xmlPathMappings;
    /**
     * Stays empty unless buildFilterXml selects leads by Email.
     */
    private String email = "";
    /**
     * Holds the raw ActivityNameFilter condition, before it is split on '|', for stamping on rows.
     */
    private String activityNameFilter = "";
    /**
     * Holds the raw ExcludeActivities condition, before it is split and its spaces are removed.
     */
    private String excludeActivities = "";
    /**
     * A positive count makes every row of this response set the nextpage output.
     */
    protected int remainingCount = 0;
    /**
     * Holds the Offset input while the request is built, then the newStartPosition offset read
     * from the response.
     */
    protected String offset = "";
    /**
     * Zero or less leaves batchSize out of the request.
     */
    protected int batchSize = 0;

    /**
     * These are resolved from each row, since a row omits its empty columns and so need not share
     * the layout of the rows before it.
     */
    protected int attrNameIndex = -1;
    protected int attrValueIndex = -1;

    /**
     * The metadata lists inputsInfo first, followed by the inputs specific to this operation.
     */
    public String getDescription()
    {
        StringBuilder description = new StringBuilder();
        description.append("<rsb:info                                desc='Performs a SELECT on Marketo Activities.' >");
        description.append(inputsInfo);
        description.append("<input name='UserID'                     desc='The User Id used to authenticate to the Marketo SOAP web service.' />"); 
        description.append("<input name='EncryptionKey'              desc='The encryption key used to authenticate to the Marketo SOAP web service.' />"); 
        description.append("<input name='SOAPEndpoint'               desc='The URL of the Marketo SOAP web service.' />");
        description.append("<input name='SOAPOperation'              desc='The Marketo SOAP operation to perform.' />");
        description.append("<input name='ActivityType'               desc='The specific type of activity to query.' />");
        description.append("<input name='colAPIName#'                desc='Collection of column API name mappings, each name must have a colName matching it.' />");
        description.append("<input name='colName#'                   desc='Collection of column names that have an API name mapping, each value must have an colAPIName matching it.' />");
        description.append("<input name='XMLResponsePath#'           desc='Collection of XML Paths to be renamed, each path must have an XMLResponseAttrName matching it.' />");
        description.append("<input name='XMLResponseAttrName#'       desc='Collection of XML Path attribute names (the attribute name the XMLResponsePath will be output as), each path must have an XMLResponsePath matching it.' />");
        description.append("<input name='ResponseXML'                desc='The response XML from a previous request, skips the request, and parses this as the response.' />");
        description.append("<output name='*'                         desc='Entities may be returned with many values.' />"); 
        description.append("</rsb:info>");
        
        return description.toString();
    }


    public void execute(RequestContext context) throws ConnectorException
    {
        this.context = context;
        
        String result = ValueUtils.orDefault(context.getInput("ResponseXML"), "");
        // Each leadChangeRecord under this path becomes one row, and relative XMLResponsePath
        // values are resolved against it.
        String recordPath = "/Envelope/Body/successGetLeadChanges/result/leadChangeRecordList/leadChangeRecord";

        // validate columns mapping
        if (context.count("colAPIName") != context.count("colName"))
        {
            // The two collections are meant to pair up one to one, so unequal counts are rejected
            // before any mapping is built.
            throw new ConnectorException("MarketoOpsActivities", "You must specify a colName for each colAPIName, and vice versa.");
        }
        
        xmlPathMappings = buildColumnMappings(context);
        
        // Keys are absolute XML paths, and values are the attribute names the reader outputs them
        // as; a repeated path keeps the last name given.
        Hashtable<String, String> xmlResponseMapping = new Hashtable<String, String>();
        
        // build map between XMLResponsePath and XMLResponseAttrName collections
        if (context.count("XMLResponsePath") != context.count("XMLResponseAttrName"))
        {
            throw new ConnectorException("MarketoOpsActivities", "You must specify a XMLResponsePath for each XMLResponseAttrName, and vice versa.");
        }
        else
        {
            int i = 0;           
            for (i = 0; i < context.count("XMLResponsePath"); i++)
            {
                // absolute path
                if (context.getValue("XMLResponsePath", i).startsWith("/"))
                {
                    // A path that starts with / is used exactly as given.
                    xmlResponseMapping.put(context.getValue("XMLResponsePath", i), context.getValue("XMLResponseAttrName", i));
                }
                else
                {
                    // Example: a relative path leadId becomes
                    // /Envelope/Body/successGetLeadChanges/result/leadChangeRecordList/leadChangeRecord/leadId.
                    String xmlResponsePath = recordPath + "/" + context.getValue("XMLResponsePath", i);
                    xmlResponseMapping.put(xmlResponsePath, context.getValue("XMLResponseAttrName", i));
                }
            }
        }
        
        // When ResponseXML is supplied, none of these inputs are read. activityType then keeps its
        // prior value (empty on a new instance), so handleResponse builds the activityattributes
        // column.
        if (ValueUtils.isEmpty(result))
        {
            userId = ValueUtils.orDefault(context.getInput("UserID"), "");
            encryptionKey = ValueUtils.orDefault(context.getInput("EncryptionKey"), "");
            String operation = ValueUtils.orDefault(context.getInput("SOAPOperation"), "");
            String endpoint = ValueUtils.orDefault(context.getInput("SOAPEndpoint"), "");
            activityType = ValueUtils.orDefault(context.getInput("ActivityType"), "");
            
            // Each call creates a new requester bound to the request's connection, and the
            // endpoint is used as given.
            httpRequest = new HttpRequester(context.getConnection());
            httpRequest.setUrl(endpoint);
            httpRequest.setContentType("application/xml");
            httpRequest.setCharset("UTF-8");

            StringBuilder request = new StringBuilder();
            
            // Only GetLeadChanges builds a params body. Any other operation leaves request empty,
            // so only the bare envelope is sent.
            if (operation.equals("GetLeadChanges"))
            {
                // Example: GetLeadChanges opens the body with <ns1:paramsGetLeadChanges>.
                request.append("<ns1:params").append(operation).append(">");
                
                String filter = ValueUtils.orDefault(context.getInput("SoapWhere"), "");
      
                offset = ValueUtils.orDefault(context.getInput("Offset"), "");
                // Offset and ActivityType are appended to SoapWhere in the same name<op>value
                // form, joined by ';'. Example: an empty SoapWhere, Offset 42 and ActivityType
                // Visit Webpage give Offset<EQ>42;ActivityNameFilter<EQ>Visit Webpage.
                if (offset.length() > 0)
                    filter = filter + (filter.length() > 0 ? ";" : "") + "Offset<" + "EQ"  + ">" + offset;

                // Because ActivityType becomes an ActivityNameFilter condition, buildFilterXml
                // rejects it when SoapWhere also names ExcludeActivities.
                if (activityType.length() > 0)
                    filter = filter + (filter.length() > 0 ? ";" : "") + "ActivityNameFilter<" + "EQ"  + ">" + activityType;
                
                request.append(buildFilterXml(filter));

                // batch size
                batchSize = ValueUtils.toInt(context.getInput("BatchSize"), 0);
                // A BatchSize that is absent or converts to 0 falls back to 0 and sends no
                // batchSize element.
                if (batchSize > 0)
                {
                    request.append("<batchSize>");
                    request.append(ValueUtils.formatInt(batchSize));
                    request.append("</batchSize>");
                }       
                
                request.append("</ns1:params").append(operation).append(">");
            }
      
            // An empty Offset marks a first page, so the static session is reset; paging requests
            // keep the session.
            if (offset.length() == 0)
                HttpRequester.resetSession();
     
            // The params body is wrapped in a SOAP envelope and set as the request body.
            String requestmsg = wrapSoapEnvelope(request.toString());
            httpRequest.setBody(requestmsg);

            try
            {
                result = httpRequest.send();
            }
            catch(ConnectorException ex)
            {
                // A failed send goes to handleRequestError together with the error body that the
                // requester captured.
                handleRequestError(this, ex, httpRequest.getErrorBody(), "MarketoOpsActivities");
            }
        }

        // Both values come from the response and overwrite the input Offset. A missing or
        // unparseable remainingCount becomes 0, so handleResponse sets no nextpage.
        offset = selectXPath(result, "/Envelope/Body/successGetLeadChanges/result/newStartPosition/offset");
        remainingCount = ValueUtils.toInt(selectXPath(result, "/Envelope/Body/successGetLeadChanges/result/remainingCount"), 0);
        
        // handleResponse reads flattened column names such as
        // activityattributes_attribute_attrname, so this reader setup and those names must stay in
        // step.
        XmlRowReader reader = new XmlRowReader(context);
        reader.setRowHandler(this);
        reader.setFlatten(true);
        reader.setIncludeEmpty(false);
        
        // parse the response; each record is passed to handleResponse
        reader.read(result, xmlResponseMapping, recordPath, true);
    }
        
    /**
     * Turns name<op>value conditions into the lead selector, start position and activity filter
     * XML of a GetLeadChanges request. Each condition it handles is removed, so any left over can
     * be reported as invalid columns. Every handled condition except Offset must use EQ.
     */
    public String buildFilterXml(String filter) throws ConnectorException
    {
        StringBuilder sb = new StringBuilder();
                
        if (filter.length() > 0)
        {
            Hashtable<String, String> conditions = new Hashtable<String, String>();
            Hashtable<String, String> operators = new Hashtable<String, String>();
            
            // parseWhere fills conditions with name-to-value pairs and operators with
            // name-to-operator pairs for the same names.
            parseWhere(filter, conditions, operators);
  
            String[] values = null;
            
            // <leadSelector>
            // Either <LeadKeySelector> or <StaticListSelector>
            if (conditions.containsKey("LeadId") || conditions.containsKey("Email"))
            {
                // A lead key selector takes precedence. A static list condition given alongside
                // LeadId or Email is not consumed here and is later reported as an invalid column.
                sb.append("<leadSelector xsi:type=\"ns1:LeadKeySelector\">");
            
                if (conditions.containsKey("LeadId"))
                {
                    // LeadId takes this branch, and giving Email as well raises an error rather
                    // than being ignored.
                    if (operators.get("LeadId").equals("EQ"))
                    {
                        if (conditions.containsKey("Email"))
                            throw new ConnectorException("MarketoOpsActivities", "LeadId and Email cannot both be specified in WHERE clause.");
                        else
                        {
                            sb.append("<keyType>IDNUM</keyType>");
                            // Several keys are separated by '|'. Example: LeadId 12|34 yields two
                            // stringItem elements.
                            values = ValueUtils.split(conditions.get("LeadId"), "|");
                            conditions.remove("LeadId");
                        }
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. LeadId must be specified using the '=' operator.");
                }
                else
                {
                    if (operators.get("Email").equals("EQ"))
                    {
                        // Kept so handleResponse can stamp this value on every row.
                        email = conditions.get("Email");
                        sb.append("<keyType>EMAIL</keyType>");
                        values = ValueUtils.split(conditions.get("Email"), "|");
                        conditions.remove("Email");
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. Email must be specified using the '=' operator.");
                }                

                // values is always set at this point, because each branch above either assigns it
                // or throws.
                sb.append("<keyValues>");

                // key values
                for (int i = 0; i < values.length; i++)
                {
                    // Each key is XML-escaped, so a character such as & cannot break the request
                    // body.
                    sb.append("<stringItem>").append(escapeXml(values[i])).append("</stringItem>"); 
                }         
                sb.append("</keyValues>");
                sb.append("</leadSelector>");
            }
            else if (conditions.containsKey("StaticListId") || conditions.containsKey("StaticListName"))
            {
                sb.append("<leadSelector xsi:type=\"ns1:StaticListSelector\">");
            
                if (conditions.containsKey("StaticListId"))
                {
                    if (operators.get("StaticListId").equals("EQ"))
                    {
                        if (conditions.containsKey("StaticListName"))
                            throw new ConnectorException("MarketoOpsActivities", "StaticListId and StaticListName cannot both be specified in WHERE clause.");
                        else
                        {
                            // A static list id is written as a single escaped value and is not
                            // split on '|'.
                            sb.append("<staticListId>").append(escapeXml(conditions.get("StaticListId"))).append("</staticListId>");
                            conditions.remove("StaticListId");
                        }
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. StaticListId must be specified using the '=' operator.");
                }
                else
                {
                    if (operators.get("StaticListName").equals("EQ"))
                    {
                        sb.append("<staticListName>").append(escapeXml(conditions.get("StaticListName"))).append("</staticListName>");
                        conditions.remove("StaticListName");
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. StaticListName must be specified using the '=' operator.");
                }      
              
                sb.append("</leadSelector>");
            }
            
            // <startPosition> (required)  
            sb.append("<startPosition>");
            
            // oldestCreatedAt
            // activityCreatedAt
            // offset
            if (conditions.containsKey("OldestCreatedAt") || conditions.containsKey("ActivityCreatedAt") || conditions.containsKey("Offset"))
            {
                // This branch is reached when any of the three conditions is present. Offset on
                // its own still gets the default activityCreatedAt.
                boolean createdAtSpecified = false;
                if (conditions.containsKey("OldestCreatedAt"))
                {
                    if (operators.get("OldestCreatedAt").equals("EQ"))
                    {
                        sb.append("<oldestCreatedAt>").append(escapeXml(conditions.get("OldestCreatedAt"))).append("</oldestCreatedAt>");
                        conditions.remove("OldestCreatedAt");
                        createdAtSpecified = true;
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. OldestCreatedAt must be specified using the '=' operator.");
                }
                    
                // Both created-at conditions may be given together, and both elements are then
                // written, oldestCreatedAt first.
                if (conditions.containsKey("ActivityCreatedAt"))
                {
                    if (operators.get("ActivityCreatedAt").equals("EQ"))
                    {
                        sb.append("<activityCreatedAt>").append(escapeXml(conditions.get("ActivityCreatedAt"))).append("</activityCreatedAt>");
                        conditions.remove("ActivityCreatedAt");
                        createdAtSpecified = true;
                    }
                    else
                        throw new ConnectorException("MarketoOpsActivities", "Invalid operator. ActivityCreatedAt must be specified using the '=' operator.");
                }
                
                // Must have either an activityCreatedAt or an oldestCreatedAt
                // If neither specified, we'll use an activityCreatedAt of 1/1/1000 (ancient history)
                if (! createdAtSpecified)
                {
                    // Example: a filter with only Offset 42 yields the default activityCreatedAt
                    // followed by <offset>42</offset>.
                    sb.append("<activityCreatedAt>").append("1000-01-01T00:00:00-05:00").append("</activityCreatedAt>");
                }
  
                // The offset element goes after any created-at element, still inside
                // startPosition.
                if (conditions.containsKey("Offset"))
                {
                    sb.append("<offset>").append(escapeXml(conditions.get("Offset"))).append("</offset>");
                    conditions.remove("Offset");
                }      
            }
            else
            {
                // A filter that has only selector or activity conditions still gets the default
                // start position.
                sb.append("<activityCreatedAt>").append("1000-01-01T00:00:00-05:00").append("</activityCreatedAt>");
            }
            
            sb.append("</startPosition>");            

            // <activityNameFilter> / <activityFilter>
            // activityNameFilter
            // excludeActivities
            if (conditions.containsKey("ActivityNameFilter"))
            {
                // ActivityNameFilter and ExcludeActivities cannot be combined, and
                // ActivityNameFilter is checked first.
                if (operators.get("ActivityNameFilter").equals("EQ"))
                {
                    if (conditions.containsKey("ExcludeActivities"))
                        throw new ConnectorException("MarketoOpsActivities", "ActivityNameFilter and ExcludeActivities cannot both be specified in WHERE clause.");
                    else
                    {
                        // Example: Visit Webpage|Send Email is stored whole here and emitted as
                        // two stringItem elements.
                        activityNameFilter = conditions.get("ActivityNameFilter");
                        
                        values = ValueUtils.split(conditions.get("ActivityNameFilter"), "|");
                        
                        sb.append("<activityNameFilter>");

                        // activityNameFilter values
                        for (int i = 0; i < values.length; i++)
                        {
                            sb.append("<stringItem>").append(escapeXml(values[i])).append("</stringItem>"); 
                        }         
                        sb.append("</activityNameFilter>");                        
           
                        conditions.remove("ActivityNameFilter");
                    }
                }
                else
                    throw new ConnectorException("MarketoOpsActivities", "Invalid operator. ActivityNameFilter must be specified using the '=' operator.");
            }
            else if (conditions.containsKey("ExcludeActivities"))
            {
                if (operators.get("ExcludeActivities").equals("EQ"))
                {
                    excludeActivities = conditions.get("ExcludeActivities");
 
                    values = ValueUtils.split(conditions.get("ExcludeActivities"), "|");
 
                    sb.append("<activityFilter>"); 
                    sb.append("<excludeTypes>");
                    
                    // activityFilter values
                    for (int i = 0; i < values.length; i++)
                    {
                        String val = values[i];
                        // Spaces are removed from each excluded type. Example: Visit Webpage|Send
                        // Email gives VisitWebpage and SendEmail.
                        val = val.replaceAll(" ", "");
                        sb.append("<activityType>").append(escapeXml(val)).append("</activityType>"); 
                    }         
                    sb.append("</excludeTypes>"); 
                    sb.append("</activityFilter>");              
           
                     conditions.remove("ExcludeActivities");
                }
                else
                    throw new ConnectorException("MarketoOpsActivities", "Invalid operator. ExcludeActivities must be specified using the '=' operator.");
            }
           
            // Any condition not consumed above, such as an unknown name or a static list beside a
            // lead key, is rejected, and joinKeys lists every leftover name.
            if (conditions.size() > 0)
                throw new ConnectorException("MarketoOpsActivities", "Invalid filter columns specified: " + joinKeys(conditions) );
        }
        else
        {
            // no filter given, so start from the earliest activityCreatedAt
            sb.append("<startPosition>").append("<activityCreatedAt>").append("1000-01-01T00:00:00-05:00").append("</activityCreatedAt>").append("</startPosition>");
        }
                
        return sb.toString();
    }

    /**
     * The ampersand is replaced first, so the entities that the later replacements add are not
     * escaped a second time. null is returned unchanged.
     */
    private static String escapeXml(String s)
    {
        if (s == null)
            return null;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    public void handleResponse(RequestContext context) throws ConnectorException
    {
        // In capture mode the record is only kept, and none of the mapping, stamping or pushing
        // below happens.
        if (captureOnly)
        {
            capturedItem = context.getRecord();
        }
        else
        {
            Record cur = context.getRecord();
            
            // mapping of temporary columns to api names
            Enumeration<String> keys = xmlPathMappings.keys();
            // Each non-empty mapped column is copied to its mapped name, and the source column
            // stays in the record.
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                if (! ValueUtils.isEmpty(cur.get(key)))
                    cur.set(xmlPathMappings.get(key), cur.get(key));
            }
            
            attrNameIndex = cur.indexOf("activityattributes_attribute_attrname");
            attrValueIndex = cur.indexOf("activityattributes_attribute_attrvalue");
            
            StringBuilder activityAttrs = new StringBuilder();
            
            // attrname/attrvalue pairs
            for (int i = 0; i < cur.count(attrNameIndex); i++)
            {  
                // Attribute names and values are paired by position i in their flattened columns.
                String attrName = cur.getValue(attrNameIndex, i);
                
                // Example: pairs Source=Web and Tags=a,b give Source=Web,Tags=a%2Cb. Commas inside
                // values are encoded so the list can still be split on ','.
                if (activityType.length() == 0)
                {
                    if (activityAttrs.length() > 0)
                        activityAttrs.append(",");
                    activityAttrs.append(attrName);
                    activityAttrs.append("=");
                    activityAttrs.append(ValueUtils.replace(cur.getValue(attrValueIndex, i), ",", "%2C"));
                }
      
                // The match ignores case; without a match the attribute name itself is used. When
                // several keys match, the last one in Hashtable enumeration order wins.
                String mappedAttrName = attrName;
                Enumeration<String> tempCols = xmlPathMappings.keys();
                while (tempCols.hasMoreElements())
                {
                    String key = tempCols.nextElement();
                    if (key.toLowerCase().equals(attrName.toLowerCase()))
                        mappedAttrName = xmlPathMappings.get(key);
                }

                // Spaces are removed to form the column name. Example: Webpage URL becomes
                // WebpageURL.
                String apiName = mappedAttrName.replaceAll(" ", "");
                
                // we have a column for this attribute, save the value
                if (hasColumn(apiName))
                {
                    // Only attributes that have a matching column get their own value, so the
                    // others appear only in activityattributes, when that column is built.
                    cur.set(apiName, cur.getValue(attrValueIndex, i));
                }
            }
            
            if (activityAttrs.length() > 0)
                cur.set("activityattributes", activityAttrs.toString());

            // These values come from buildFilterXml on this instance, so a call that only parses
            // ResponseXML stamps whatever an earlier request left here.
            if (email.length() > 0)
                cur.set("email", email);
      
            if (activityNameFilter.length() > 0)
                cur.set("activitynamefilter", activityNameFilter);        
 
            if (excludeActivities.length() > 0)
                cur.set("excludeactivities", excludeActivities);
  
            // Every row of the page sets the same nextpage value, the response's offset, which can
            // be passed back as Offset to fetch the next batch.
            if (remainingCount > 0)
                context.setOutput("nextpage", offset);
            
            context.pushItem();            
        }
    }
}
