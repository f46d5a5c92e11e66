package JaldaTix;

import java.util.Hashtable;
import java.util.Vector;

/**  
  Performs the desired operation, setting up the connection first and then calling the correct sub-module.
 */
public class MarketoQueryOperation implements RecordHandler, ConnectorOperation {

    //phases that decide how onRecord handles the incoming records
    private static final int STATE_NONE = 0;
    /**
     * onRecord routes each callback record by phase: AUTH keeps the token, BATCH collects writer
     * results, LEAD_IDS buffers lead ids, and any other phase pushes it as an output row.
     */
    private static final int STATE_AUTH = 1;
    private static final int STATE_BATCH = 2;
    private static final int STATE_LEAD_IDS =3;

    protected RequestContext context;
 
    //protected Strings containing the entity and action name
    protected String entity;
    protected String action;
 
    //stores the results of the metadata request
    protected Record[] results;
    /**
     * Both maps are keyed by the lower-cased column name. columnIndex gives the row in results,
     * and columnAliases gives the name with its first letter lowered.
     */
    Hashtable<String, Integer> columnIndex = new Hashtable<String, Integer>();
    Hashtable<String, String> columnAliases = new Hashtable<String, String>();

    //the current offset and, if applicable, the user-specified number of records to output
    protected int maxOutputItems = -1;
    protected int offset = 0;

    //the current state phase
    protected int phase = STATE_NONE;
    
    //a vector to store batch information in, as applicable
    protected Vector<Record> batchItems = new Vector<Record>();
    
    //processing variables, etc. that are only relevant to this run
    private String oauthToken;
    /**
     * pagingToken is the SOAP lead paging token. leadIdBuffer holds the comma-separated lead ids
     * not yet sent.
     */
    private String pagingToken;
    private StringBuilder leadIdBuffer = new StringBuilder();

    public String getDescription() {
        return ("<rsb:info                    desc='Performs the desired procedure, setting up the connection first.'>"
                + "<input name='*'              desc='Inputs may vary for various operations.' />"
                + "<output name='id'            desc='Id of the returned entity.' />"
                + "<output name='*'             desc='Entities may be returned with many values.' />"
                + "</rsb:info>");
    }

 
    /**
     * rows@next carries the resume state, as "offset|nextPageToken" or, when paging leads by id,
     * "offset|nextPageToken|leadPagingToken|leadIds".
     */
    public void execute(RequestContext ctx) throws ConnectorException {
        context = ctx;
        Record args = context.createRecord();
        args.addAll(context.getInputs());
 
        //check to see if we're resuming from a previous query.
        if (!ValueUtils.isEmpty(args.get("rows@next"))) {
            // For example "25|abc" resumes at offset 25 and sends nextPageToken=abc.
            String[] info = ValueUtils.split(args.get("rows@next"), "|");
            offset = ValueUtils.toInt(info[0], 0);  //use the offset that was specified
           
            //specify the paging token if applicable
            if (info[1].length() > 0) {
                args.add("QueryParamName", "nextPageToken");
                args.add("QueryParamValue", info[1]);
            }
           
            //restore the stored lead paging token and the buffered lead ids, if present
            if (info.length == 4) {
                // Four parts come only from the lead-id form that onRecord writes.
                pagingToken = info[2];
                leadIdBuffer.setLength(0);
                leadIdBuffer.append(info[3]);
            }
        }

        //ensure we're prepared to make the final connection
        RequestSetup.prepare(context, args);
        ServiceContainer svc = (ServiceContainer) context.getService("language.service");

        //if a token was not found, execute the Auth operator to retrieve it
        if (ValueUtils.isEmpty(args.get("token"))) {
            // The phase must be set before the invoke so that onRecord stores the returned token.
            // The token is also saved on the connection record.
            phase = MarketoQueryOperation.STATE_AUTH;
            context.execute(new AuthOperation(), args, this);
            args.add("token", oauthToken);
            svc.getSection("_connection").set("_oauthaccesstoken", oauthToken);
        }
 
        //retrieve commonly used values from the supplied arguments
        entity = ValueUtils.orDefault(args.get("Entity"), "");
        action = ValueUtils.orDefault(args.get("Action"), "");
 
        // Get table's metadata first
        this.phase = MarketoQueryOperation.STATE_NONE;
        // From here phase is NONE, so later callback records are treated as output rows rather
        // than auth data.
        Record qargs = context.createRecord();
        Record query = svc.getSection("_query");
        Record update = svc.getSection("_update");
        Record where = svc.getSection("_where");
        qargs.set("query:table", ValueUtils.orDefault(query.get("Table"), ""));
        qargs.set("connectionobject", ValueUtils.orDefault(args.get("connectionobject"), ""));
        results = context.invokeForRecords(new ColumnsQuery(), qargs);

        //build the column attribute index for later use
        buildColumnIndex();

        //initialize the BatchTableHelper object in case we're operating on a batch table
        BatchTableHelper bt = new BatchTableHelper(context);
  
        // Action names are compared without regard to case.
        if (action.equalsIgnoreCase("Get")) {
            FilterColumns.apply(query, args, new String[]{"Where","IncludeAttributes","Limit"});

            //If the user specifies a limit, request no more than the rows that remain.
            if (!ValueUtils.isEmpty(args.get("MaxOutputItems"))) {
                maxOutputItems = ValueUtils.toInt(args.get("MaxOutputItems"), -1);
                // Requests only the rows still owed. With MaxOutputItems 100, offset 40 and
                // BatchSize 50 it sends batchSize 50; with BatchSize 300 it sends 60. When no rows
                // remain, no batchSize is sent.
                if(maxOutputItems - offset > 0) {
                    int bs = ValueUtils.toInt(args.get("BatchSize"), maxOutputItems - offset);
                    args.add("QueryParamName", "batchSize");
                    args.add("QueryParamValue", bs < (maxOutputItems - offset) ? ValueUtils.formatInt(bs) : ValueUtils.formatInt((maxOutputItems - offset)));
                }
            
            //otherwise use the batch size the user specified. Fallback to the default if it is empty
            } else if (!ValueUtils.isEmpty(args.get("BatchSize"))) {
                args.add("QueryParamName", "batchSize");
                args.add("QueryParamValue", args.get("BatchSize"));
            }

            //populate any necessary query params depending on the entity
            if (entity.equalsIgnoreCase("Leads")) {
                if (args.get("IncludeAttributes").equals("*")) {
                    /** Add all the possible attributes to the fields param; filter-only columns and
                     *   nested (folded) columns do not have their own schema, so they are ignored
                     */
                    StringBuilder fields = new StringBuilder();
                    for (Record column : results) {
                        if(!ValueUtils.toBoolean(column.get("other:filterOnly"), false)) { //if it is filter only, ignore
                            if (!ValueUtils.isEmpty(column.get("other:xpath"))) {  //columns mapped by an xpath
                                // An xpath containing '/' marks a folded column returned inside
                                // another field.
                                if (column.get("other:xpath").indexOf('/')<0) { //nested xpaths signify folded columns
                                    if (fields.length() > 0) { fields.append(","); }
                                    fields.append(column.get("other:xpath"));
                                }
                            } else {
                                if (fields.length() > 0) { fields.append(","); }
                                fields.append(column.get("columnName"));
                            }
                        }
                    }
                    args.add("QueryParamName", "fields");
                    args.add("QueryParamValue", fields.toString());
                } else {
                    args.add("QueryParamName", "fields");
                    args.add("QueryParamValue", args.get("IncludeAttributes"));
                }
            } else if (entity.equalsIgnoreCase("Activities") || entity.equalsIgnoreCase("LeadChanges")) {
                /** Activities variant: fetch a paging token starting at the ActivityDate filter, or at a date
                 *    old enough to cover the full table.
                */
           
                String[] whereFilters; String baseDate = "1000-01-01T00:00:00-00:00"; //old enough
           
                // Where holds ';'-separated filters of the form name[op]value.
                whereFilters = ValueUtils.split(ValueUtils.orDefault(args.get("Where"), ""), ";");
                for (String filter : whereFilters) {
                    if (filter.toLowerCase().startsWith("activitydate")) { //the primary filter
                        // 93 is the character code of ']', so this keeps the text after the
                        // operator.
                        baseDate = filter.substring(filter.indexOf(93)+1);
                        if (baseDate.indexOf('|')>0) { //remove any paging and/or lead ids data that we may be storing with it
                            baseDate = baseDate.substring(0, baseDate.indexOf('|'));
                        } //leaving the base start date
                    }
                }
                // This must run before the query, since activities are paged from this token.
                fetchPagingToken(args, baseDate); //adds the paging token to the args unless resuming
           
                if (!ValueUtils.isEmpty(args.get("ActivityTypeId"))) {
                    args.add("QueryParamName", "activityTypeIds");
                    args.add("QueryParamValue", args.get("ActivityTypeId"));
                }
            }

            // For a ListId or ProgramId filter on Leads, this may switch Resource to a list or
            // program endpoint.
            applyWhereFilter(args);
            addJsonResponsePaths(args);

            context.execute(new MarketoRestQuery(), args, this);

        } else if (action.equalsIgnoreCase("Post")) {
           
            //if we are inserting all of the values from a temp table, process the set, then move to the next step
            if (BatchTableHelper.getQueryType(query) == BatchTableHelper.QueryType.InsertSelect) {
                //read the batch items to insert from the temp table
                this.phase = MarketoQueryOperation.STATE_BATCH;
                // Temp-table row i becomes request Row[i]. Clearing batchItems before the writer
                // runs leaves only the writer's per-row results in it.
                Record[] rs = bt.readRows(query.get("TempSelectTable"), "", true);
           
                //process the values, then continue onto the callback
                for (int i = 0; i < rs.length; i++) {
                    writeRequestRow(args, rs[i], i);
                }
           
                args.set("ErrorOnReason", "FALSE");
                batchItems.clear();
           
            //otherwise, determine the columns that the user has supplied and write the JSON request.
            } else {
                writeRequest(args, update);
            }

            args.set("Operation", "INSERT");
            context.execute(new MarketoRestWriter(), args, this);



            // An empty batchItems means the writer returned no result for the batch. The temp
            // table is dropped only after results exist, and they are then copied to
            // LastResultInfo.
            if (phase == MarketoQueryOperation.STATE_BATCH) {  //this is only set if we are writing a batch table
                if (batchItems.size() == 0) {
                    throw new BatchException("Unable to process the batch operation!");
                }
                bt.dropTable(query.get("TempSelectTable"));
                writeBatchResults(batchItems);
                phase = MarketoQueryOperation.STATE_NONE;
            }

        } else if (action.equalsIgnoreCase("Merge")) {
            //if we are updating all of the values from a temp table, process the set, then move to the next step
            if (BatchTableHelper.getQueryType(query) == BatchTableHelper.QueryType.UpdateSelect) {
                //read the batch items to update from the temp table
                this.phase = MarketoQueryOperation.STATE_BATCH;
                Record[] rs = bt.readRows(query.get("TempSelectTable"), "", true);
           
                //process the values, then continue onto the callback
                for (int i = 0; i < rs.length; i++) {
                    writeRequestRow(args, rs[i], i);
                }
           
                args.set("ErrorOnReason", "FALSE");
                batchItems.clear();

            } else {
                // Both calls write into Row[0], so the where keys sit in the same input row as the
                // updated values.
                writeRequest(args, update);  //sets a JSONRequestPath for each update item that we specify
                writeRequest(args, where);  //sets a JSONRequestPath for each where item that we specify
            }


            args.set("Operation", "UPDATE");
            context.execute(new MarketoRestWriter(), args, this);

            if (phase == MarketoQueryOperation.STATE_BATCH) {  //this is only set if we are updating a batch table
                if (batchItems.size() == 0) {
                    throw new BatchException("Unable to process the batch operation!");
                }
                bt.dropTable(query.get("TempSelectTable"));
                writeBatchResults(batchItems);
                phase = MarketoQueryOperation.STATE_NONE;
            }

        } else if (action.equalsIgnoreCase("Delete")) {
            if (BatchTableHelper.getQueryType(query) == BatchTableHelper.QueryType.DeleteSelect) {
                //read the batch items to delete from the temp table
                this.phase = MarketoQueryOperation.STATE_BATCH;
                Record[] rs = bt.readRows(query.get("TempSelectTable"), "", true);
           
                //process the values, then continue onto the callback
                for (int i = 0; i < rs.length; i++) {
                    writeRequestRow(args, rs[i], i);
                }

                args.set("ErrorOnReason", "FALSE");
                batchItems.clear();

            } else {
                FilterColumns.apply(query, args, new String[]{"Where"});
                Record deleteKeys = this.context.createRecord();
                deleteKeys.setIgnoreCase(true);
                // Each name[op]value filter becomes a lower-cased key with its value, and the
                // operator is dropped. For example "Id[=]5" gives id=5.
                String[] items = ValueUtils.split(args.get("Where"),";");
                if (items!=null) {
                    for (String item : items) {
                            deleteKeys.add(item.substring(0, item.indexOf('[')).toLowerCase(), item.substring(item.indexOf(']')+1));
                    }
                }
                writeRequest(args, deleteKeys);
            }

            
            args.set("Operation", "DELETE");
            context.execute(new MarketoRestWriter(), args, this);


            if (phase == MarketoQueryOperation.STATE_BATCH) {  //this is only set if we are deleting from a batch table
                if (batchItems.size() == 0) {
                    throw new BatchException("Unable to process the batch operation!");
                }
                bt.dropTable(query.get("TempSelectTable"));
                writeBatchResults(batchItems);
                phase = MarketoQueryOperation.STATE_NONE;
            }

        }  else {
            throw new BatchException("Only Get, Post, Merge, and Delete are valid actions.");
        }

 
        
    }

    //map each lower-cased column name to its index and to its lower-first alias
    private void buildColumnIndex() throws ConnectorException {
        // For example "LeadScore" is stored under "leadscore", with alias "leadScore". Names that
        // differ only in case keep the last index.
        for (int i = 0, s = results.length; i < s; i++) {
            columnIndex.put(results[i].get("columnName").toLowerCase(), i);
            columnAliases.put(results[i].get("columnName").toLowerCase(), lowerFirst(results[i].get("columnName")));
        }
    }


    /** This method sets the proper Marketo query parameters to execute specified filters, considering that
     *   only =/IN filters are valid, and different entities have different "valid" columns to filter on.
     *
     * @param queryParams a Record object containing the parameters for the subsequent requests
     * @throws ConnectorException
     */
    private void applyWhereFilter(Record queryParams) throws ConnectorException {
        //if we're querying with a filter, handle this
        if (!ValueUtils.isEmpty(queryParams.get("Where"))) {
            String[] filterSet = ValueUtils.split(queryParams.get("Where"),";");

            //special case requires the Fields filter
            if(entity.equalsIgnoreCase("LeadChanges") && !queryParams.get("Where").toLowerCase().contains("fields")) {
                throw new ConnectorException("MarketoADO", "The Fields filter must be specified for the Activities_LeadChanges table.");
            }

            //Entities are limited to one filterable column
            if(entity.equals("Leads")) {
                // Leads take a single filter. Several values within it stay comma-separated in
                // filterValues.
                if (filterSet.length > 1) {
                    throw new ConnectorException("MarketoADO", "Only one filter can be used at a time for the Leads table.");
                }

                //For the Leads entity, which uses an unusual filtering method
                String colName = filterSet[0].substring(0, filterSet[0].indexOf('['));
                String colValue = filterSet[0].substring(filterSet[0].indexOf(']')+1);

                //special cases
                if(colName.equalsIgnoreCase("listid")) {
                    // ListId and ProgramId are expressed through the resource path, not
                    // filterType, so the method returns without adding filter params. A comma
                    // after the first character means more than one id.
                    if(colValue.indexOf(',') > 0) {
                        throw new ConnectorException("MarketoADO", "Only one ListId value can be specified as a filter.");
                    }
                    queryParams.set("Resource", "/list/" + colValue + "/leads.json");
                    return;
                } else if(colName.equalsIgnoreCase("programid")) {
                    if(colValue.indexOf(',') > 0) {
                        throw new ConnectorException("MarketoADO", "Only one ProgramId value can be specified as a filter.");
                    }
                    queryParams.set("Resource", "/leads/programs/" + colValue + ".json");
                    return;
                }

                queryParams.add("QueryParamName", "filterType");
                queryParams.add("QueryParamValue", colName);
                queryParams.add("QueryParamName", "filterValues");
                queryParams.add("QueryParamValue", colValue);

            } else {
                //for other entities, we need to split the where filter into the clauses that we need
                for (String filterItem : filterSet) {
                    String colName = filterItem.substring(0, filterItem.indexOf('[')).toLowerCase();
                    String[] filterItemValues = ValueUtils.split(filterItem.substring(filterItem.indexOf(']')+1), ",");
                   
                    // Each comma-separated value adds another param under the column alias. For
                    // example "Id[=]1,2" sends id=1 and id=2.
                    for (String colValue : filterItemValues) {
                        queryParams.add("QueryParamName", columnAliases.get(colName));
                        queryParams.add("QueryParamValue", colValue);
                    }
                }
            }

        //No filter has been supplied: the Leads table is queried by filtering on batches of lead ids.
        } else {
            if (entity.equals("Leads")) {
                //if we don't have SOAP set up, we really can't do it RESTfully
                if (ValueUtils.isEmpty(queryParams.get("SOAPEndpoint"))) {
                    throw new ConnectorException("MarketoADO", "A filter or the SOAP connection properties must be specified when querying the " + entity + " table.");
                }

                /** The query of the Leads table works by performing a filtered search using lead ids. Without a list id or program id, the only other
                 *    column that we can search by is id. The procedure below sends up to 300 lead IDs per request and keeps the rest buffered.
                 */
                String[] leadIDs = ValueUtils.split(leadIdBuffer.toString(), ",");
                // More ids are fetched when fewer than 300 are left and either SOAP paging has
                // more pages or nothing is buffered. A buffer of 700 ids sends 300 and keeps 400
                // for the next page.
                if (leadIDs.length < 300 && (!ValueUtils.isEmpty(pagingToken) || leadIdBuffer.length()== 0)) {
                    fetchLeadIds();  //will populate leadIdBuffer with information we can use
                    leadIDs = ValueUtils.split(leadIdBuffer.toString(), ",");
                }

                StringBuilder currentLeadIDs = new StringBuilder();
                // The buffer is refilled below with only the ids beyond the first 300.
                leadIdBuffer.setLength(0);

                for(int i=0; i< leadIDs.length; i++) {
                    if(i<300) {
                        if(currentLeadIDs.length() > 0) { currentLeadIDs.append(","); }
                        currentLeadIDs.append(leadIDs[i]);
                    } else {
                        if (leadIdBuffer.length() > 0) { leadIdBuffer.append(","); }
                        leadIdBuffer.append(leadIDs[i]);
                    }
                }

                //finally append the proxy filter
                queryParams.add("QueryParamName", "filterType");
                queryParams.add("QueryParamValue", "id");
                queryParams.add("QueryParamName", "filterValues");
                queryParams.add("QueryParamValue", currentLeadIDs.toString());
            }
        }
       
        
    }


    //set the JSON response paths for columns with an xpath, and the attribute names for the others
    private void addJsonResponsePaths(Record queryParams) throws ConnectorException {
        for (Record column : results) {
            if (!ValueUtils.isEmpty(column.get("other:xpath"))) {
                queryParams.add("JSONResponsePath", column.get("other:xpath"));
                queryParams.add("JSONResponseAttrName", column.get("columnName"));
            } else if (!ValueUtils.isEmpty(column.get("other:attribName"))) {
                queryParams.set("colAttributeName#", column.get("other:attribName"));
                queryParams.set("colName#", column.get("columnName"));
            }
        }

    }

    //writes the request values of a single (non-batch) row
    private void writeRequest(Record args, Record u) throws ConnectorException {
        writeRequestRow(args, u, 0);
    }



    /**
     * Appends JSONRequestPath/Value pairs for one row. counter is the Row index used when a column
     * name has no "#n" suffix.
     */
    private void writeRequestRow(Record args, Record u, int counter) throws ConnectorException {

        if (entity.equalsIgnoreCase("Leads") && !action.equalsIgnoreCase("Delete")) {
            args.add("JSONRequestPath", "/json/action");
            args.add("JSONRequestValue", ValueUtils.orDefault(args.get("InsertAction"), "createOrUpdate"));
            if (action.equalsIgnoreCase("Merge")) {
                args.add("JSONRequestPath", "/json/lookupField");
                args.add("JSONRequestValue", "id");
            }
        }

           
        //loop through all of the columns that we're updating and create the JSON request items for them.
        for (String colorigName : u.getNames()) {
            // A name given twice is rejected, so repeated items must use distinct #n suffixes.
            if (u.count(colorigName)>1) {
                throw new ConnectorException("MarketoADO","If you wish to update multiple line items, you must use the hash notation; for example, LineItem_Description#1 or LineItem_Description#2.");
            }
            String colName = colorigName;
            int row = counter;
            // "LineItem_Description#2" writes column LineItem_Description at Row[2]. A non-numeric
            // suffix gives row 0.
            int hash = colName.indexOf("#");
            if (hash >=0) {
                row = ValueUtils.toInt(colName.substring(hash+1), 0);
                colName = colName.substring(0, hash);
            }

            String colAlias = columnAliases.get(colName.toLowerCase());

            // Columns absent from the metadata are skipped without error.
            if (columnIndex.containsKey(colName.toLowerCase())) {
                int index = columnIndex.get(colName.toLowerCase());
                String dataType = results[index].get("datatype");
                boolean readOnly = ValueUtils.toBoolean(results[index].get("isreadonly"), false);
                boolean filterable = ValueUtils.toBoolean(results[index].get("other:filterable"), false);
                boolean filterOnly = ValueUtils.toBoolean(results[index].get("other:filterOnly"), false);
                //special case for columns that should be sent to the top level
                if (filterOnly) {
                    args.add("JSONRequestPath", "/json/" + colAlias);
                    args.add("JSONRequestValue", u.get(colorigName));   //no attempt to change the datatype
                    continue;  //skip any item filtering
                }
                //read-only columns are only written if they are filterable
                if (!readOnly || filterable) {
                    // Each comma-separated value goes to the next row, so "a,b" starting at row 0
                    // fills Row[0] and Row[1].
                    for (String colVal : ValueUtils.split(u.get(colorigName),",")) {
                        args.add("JSONRequestPath", "/json/input/Row[" + row + "]/" + colAlias);
                        // A date column is sent as yyyy-MM-dd and a datetime with time and zone.
                        // Other types pass through unchanged.
                        if (dataType.equalsIgnoreCase("date")) {
                            args.add("JSONRequestValue", formatDate(colVal, true));
                        } else if (dataType.equalsIgnoreCase("datetime")){
                            args.add("JSONRequestValue", formatDate(colVal, false));
                        } else {
                            args.add("JSONRequestValue", colVal);
                        }
                        row++;
                    }
                }  

            }
        }
        
 
    }


    //writes the collected batch results to the LastResultInfo table
    private void writeBatchResults(Vector<Record> batchItems) throws ConnectorException {
        // LastResultInfo is dropped and recreated on every batch, so it holds only this run's
        // results.
        BatchTableHelper bt = new BatchTableHelper(this.context);
        ColumnDefinition[] cd = new ColumnDefinition[1];
        cd[0] = new ColumnDefinition("Id", "VARCHAR", 30);
        bt.dropTable("LastResultInfo");
        ColumnDefinition[] newcols = bt.createColumns(cd);

        //find the index of each result column
        int idIndex = -1;
        int successIndex = -1;
        int errorstatusIndex = -1;
        int errormessageIndex = -1;
        int errordescrIndex = -1;

        // createColumns may return more columns than requested, so each result column is located
        // by name.
        for (int i=0; i<newcols.length; i++) {
            if (newcols[i].getName().equals("Id")) {
                idIndex = i;
            } else if (newcols[i].getName().equals("Success")) {
                successIndex = i;
            } else if (newcols[i].getName().equals("ErrorStatusCode")) {
                errorstatusIndex = i;
            } else if (newcols[i].getName().equals("ErrorMessage")) {
                errormessageIndex = i;
            } else if (newcols[i].getName().equals("ErrorDescription")) {
                errordescrIndex = i;
            }

        }

        for (Record i : batchItems) {
            String[] vals = new String[newcols.length];
            String targetId = i.get("id");
            String errorMessage = i.get("status");
            String errorStatusCode = ValueUtils.orDefault(i.get("reasoncode"), "0");
            // A missing reasoncode counts as "0", which means success.
            String success = errorStatusCode.equals("0") ? "True" : "False";
            // Without a reasonmessage, successful rows get "Success!" and failed rows get an empty
            // description.
            String errorDescr = ValueUtils.orDefault(i.get("reasonmessage"), ValueUtils.toBoolean(success, false) ? "Success!" : "");
            vals[idIndex] = targetId;
            vals[successIndex] = success;
            vals[errorstatusIndex] = errorStatusCode;
            vals[errormessageIndex] = errorMessage;
            vals[errordescrIndex] = errorDescr;
            bt.insertRow("LastResultInfo", newcols, vals);
        }
    }



    //this method requests an activities paging token for the given start date
    private void fetchPagingToken(Record args, String baseDate) throws ConnectorException {
        //if we are resuming from a previous page, the paging token is already set
        if (!ValueUtils.isEmpty(args.get("rows@next"))) {
            // On resume, execute has already added nextPageToken from rows@next, so adding another
            // would duplicate it.
            return;
        }

        //otherwise, prepare the connection and request a new paging token
        Record ptargs = context.createRecord();
        // Fresh args keep the Get query parameters off the paging-token request.
        RequestSetup.prepare(this.context, ptargs);

        ptargs.add("Resource", "/activities/pagingtoken.json");
        ptargs.add("RepeatElement", "/json");
        ptargs.add("JSONResponsePath", "/json/nextPageToken");
        ptargs.add("JSONResponseAttrName", "nextPageToken");
        ptargs.add("QueryParamName", "sinceDatetime");
        // An empty start date falls back to the same early date used when there is no ActivityDate
        // filter.
        ptargs.add("QueryParamValue", baseDate.length() > 0 ? baseDate : "1000-01-01T00:00:00-00:00");

        Record[] results = context.invokeForRecords(new MarketoRestQuery(), ptargs);

        // The query cannot page without a token, so an empty response fails the operation.
        if (results.length == 0 || ValueUtils.isEmpty(results[0].get("nextpagetoken"))) {
            throw new ConnectorException("MarketoADO", "Failed to retrieve the paging token for activities.");
        }

        //set the parameters
        args.add("QueryParamName", "nextPageToken");
        args.add("QueryParamValue", results[0].get("nextpagetoken"));

    }


    /**
     * Returns the name of the first column marked isKey, or "" if there is none.
     */
    private String findKeyColumn() throws ConnectorException {
        for (Record column : results) {
            if (ValueUtils.toBoolean(column.get("isKey"), false)) {
                return column.get("columnName");
            }
        }
        return "";
    }

    /**
     * s must be non-null and non-empty. For example "LeadScore" becomes "leadScore".
     */
    static private String lowerFirst(String s) throws ConnectorException {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /* This method formats a date string either as a date only or as a datetime.
     */
    static private String formatDate(String dateString, boolean dateOnly) throws ConnectorException {
        DateParser p=null;
        try {
            // A parse failure is rethrown with the offending input in the message.
            p = DateParser.parse(dateString);
        } catch (ConnectorException e) {
            throw new ConnectorException("MarketoQueryItemImpl", "Invalid Datetime format specified (" + dateString + ")");
        }


        return dateOnly ? p.format("yyyy-MM-dd") : p.format("yyyy-MM-dd'T'HH:mm:sszzz");
    }






    //fetches lead ids through the SOAP GetMultipleLeads operation into leadIdBuffer
    private void fetchLeadIds() throws ConnectorException {
        // Runs the SOAP GetMultipleLeads query with the caller's inputs. The LEAD_IDS phase makes
        // onRecord collect ids instead of pushing rows.
        Record qArgs = context.createRecord();
        qArgs.addAll(context.getInputs());
        qArgs.add("GetLeadIdsForRest", "true");
        qArgs.add("SOAPOperation", "GetMultipleLeads");
        if(!ValueUtils.isEmpty(pagingToken)) {
            // Passing offset|pagingToken resumes SOAP paging where the last fetch stopped.
            qArgs.set("rows@next", offset + "|" + pagingToken );
        } 

        phase = MarketoQueryOperation.STATE_LEAD_IDS;
        pagingToken = null;  //only a page that has more after it gives a new token
        context.execute(new QueryOperation(), qArgs, this);
        // The phase is reset so that the REST query's records are pushed as output.
        phase = MarketoQueryOperation.STATE_NONE;
    }




    //this is the method that executes any time that a record is returned by one of the invoked operations.
    public void onRecord(Record rec) throws ConnectorException {
        //If we are fetching an auth code
        if (phase == MarketoQueryOperation.STATE_AUTH) {
            oauthToken = rec.get("oauthaccesstoken");
       
        //If we are accumulating batch information, copy it into batchItems
        } else if (phase == MarketoQueryOperation.STATE_BATCH) {
            // batchItems keeps its own record with the element name and values of each writer
            // result.
            Record copy = context.createRecord();
            copy.setElementName(rec.getElementName());
            copy.addAll(rec);
            batchItems.add(copy);  
       
        //If we are accumulating lead IDs, assemble the buffer accordingly.
        } else if (phase == MarketoQueryOperation.STATE_LEAD_IDS) {
            if (leadIdBuffer.length() > 0) { leadIdBuffer.append(","); }
            leadIdBuffer.append(rec.get("id"));
           
            if(!ValueUtils.isEmpty(rec.get("rows@next"))) {
                // The second '|' part of the SOAP rows@next is the lead paging token.
                pagingToken = ValueUtils.split(rec.get("rows@next"),"|")[1];
            }  
        //for other phases, populate the rows@next row as necessary
        } else if (maxOutputItems < 0 || offset < maxOutputItems) {
            // Once offset reaches MaxOutputItems, further records are neither counted nor pushed.
            offset++;
       
            //if we know how many rows they're asking for, return the specified number. Otherwise use the data from the query
            if ((offset < maxOutputItems) || (maxOutputItems < 0)) {
                //when paging leads through lead ids, store the lead paging token and the remaining ids as well
                if (!ValueUtils.isEmpty(pagingToken) || leadIdBuffer.length()>0) {
                    // The last allowed row gets no rows@next, so paging stops. With MaxOutputItems
                    // 10, rows 1 to 9 carry rows@next and row 10 does not. The four-part form
                    // embeds the remaining ids for execute to restore.
                    rec.set("rows@next", offset + "|" + ValueUtils.orDefault(rec.get("nextpagetoken"), "") + "|" + ValueUtils.orDefault(pagingToken, "") + "|" + leadIdBuffer.toString());
               } else if ((ValueUtils.toBoolean(rec.get("moreresults"), true)) && (!ValueUtils.isEmpty(rec.get("nextpagetoken")))) {
                    // A missing moreresults counts as true. A row without nextpagetoken ends
                    // paging.
                    rec.set("rows@next", offset + "|" + rec.get("nextpagetoken"));   //use the last paging token read
               }
           
            }
       
            context.pushItem();
        }
       
    }


}
