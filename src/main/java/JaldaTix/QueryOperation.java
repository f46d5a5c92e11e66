/*
 * Runs one of several query or sync operations against a remote service and pages through the
 * results. execute first restores paging state from a rows@next token, prepares the request, loads
 * column metadata and copies column mappings into the inputs; only then does it choose the branch.
 * The columns array filled there is shared state that findKeyColumn, addUpdateAttributes and the
 * RequestCampaign branch all read, so it must be loaded before they run. pageCount and maxItems
 * link execute's batch sizing to onRecord's cutoff.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * Dispatches on the SOAPOperation input to an operation object and passes itself as the handler;
 * onRecord counts pages and writes the rows@next continuation token.
 */
public class QueryOperation implements RecordHandler, ConnectorOperation {
    protected RequestContext context;
    protected String operation;
    protected String keyColumn = "";
    protected String keyValue = "";
    /**
     * Column metadata records, one per column, read for columnName, isKey, isreadonly, datatype
     * and the other: mapping keys.
     */
    protected Record[] columns;
    /**
     * Limit on pushed records; -1 means no limit, and it stays -1 when MaxOutputItems is absent or
     * does not parse.
     */
    protected int maxItems = -1;
    /**
     * Records pushed so far, including those from earlier pages when the run resumes from a
     * rows@next token.
     */
    protected int pageCount = 0;

    public String getDescription() {
        StringBuilder description = new StringBuilder();
        description.append("<rsb:info                    desc='Performs the desired procedure, setting up the connection first.'>");
        description.append("<input name='*'              desc='Inputs may vary for various operations.' />");
        description.append("<output name='id'            desc='Id of the returned entity.' />");
        description.append("<output name='*'             desc='Entities may be returned with many values.' />");
        description.append("</rsb:info>");
        return description.toString();
    }

    public void execute(RequestContext context)
            throws ConnectorException {
        this.context = context;
        Record inputs = this.context.createRecord();
        inputs.addAll(this.context.getInputs());
        // The token has the form count|offset: "200|abc" resumes with pageCount 200 and Offset
        // abc, so it must contain a '|'.
        if (!ValueUtils.isEmpty(inputs.get("rows@next"))) {
            String[] token = ValueUtils.split(inputs.get("rows@next"), "|");
            this.pageCount = ValueUtils.toInt(token[0], 0);
            inputs.set("Offset", token[1]);
        }
        RequestSetup.prepare(this.context, inputs);

        Record columnsInputs = this.context.createRecord();
        // The _query section supplies the table name, and the _update section supplies the values
        // that sync operations write.
        ServiceContainer languageService = (ServiceContainer) this.context.getService("language.service");
        Record query = languageService.getSection("_query");
        Record update = languageService.getSection("_update");
        columnsInputs.set("query:table", ValueUtils.orDefault(query.get("Table"), ""));
        columnsInputs.set("connectionobject", ValueUtils.orDefault(inputs.get("connectionobject"), ""));
        // Column metadata is loaded before any branch runs, because the mapping, key and update
        // steps all read it.
        this.columns = this.context.invokeForRecords(new ColumnsQuery(), columnsInputs);
        addColumnMappings(inputs);
        // An empty or unrecognised SOAPOperation matches no branch, so nothing runs and no records
        // are pushed.
        this.operation = ValueUtils.orDefault(inputs.get("SOAPOperation"), "");
        if (this.operation.equals("GetMultipleLeads")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "SOAPIncludeAttributes", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
                // Only the remaining count is requested: with MaxOutputItems 500 resumed at
                // pageCount 200, BatchSize is 300; once the limit is reached, no BatchSize is set.
                if (this.maxItems - this.pageCount > 0) {
                    inputs.set("BatchSize", ValueUtils.formatInt(this.maxItems - this.pageCount));
                }
            }
            if (ValueUtils.toBoolean(inputs.get("GetLeadIdsForRest"), false)) {
                inputs.set("soapincludeattributes", "Id");
            }
            this.context.execute(new LeadsOperation(), inputs, this);
        } else if (this.operation.equals("SyncMultipleLeads")) {
            // Sync operations turn the _update section into request attribute pairs before the
            // operation runs.
            addUpdateAttributes(update, inputs);
            this.context.execute(new LeadsOperation(), inputs, this);
        } else if (this.operation.equals("GetMObjects")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
            }
            this.context.execute(new MObjectsOperation(), inputs, this);
        } else if (this.operation.equals("SyncMObjects")) {
            addUpdateAttributes(update, inputs);
            this.context.execute(new MObjectsOperation(), inputs, this);
        } else if (this.operation.equals("GetTags")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
            }
            this.context.execute(new TagsOperation(), inputs, this);
        } else if (this.operation.equals("GetChannels")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
            }
            this.context.execute(new ChannelsOperation(), inputs, this);
        } else if (this.operation.equals("GetLeadChanges")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
                if (this.maxItems - this.pageCount > 0) {
                    inputs.set("BatchSize", ValueUtils.formatInt(this.maxItems - this.pageCount));
                }
            }
            this.context.execute(new MarketoActivitiesQuery(), inputs, this);
        } else if (this.operation.equals("GetCampaignsForSource")) {
            FilterColumns.apply(query, inputs, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(inputs.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(inputs.get("MaxOutputItems"), -1);
            }
            this.context.execute(new CampaignsOperation(), inputs, this);
        } else if (this.operation.equals("RequestCampaign")) {
            // Maps each lowercased name to its stored spelling, for every table column plus the
            // three campaign fields, so each condition is written with the column's own spelling.
            Hashtable columnNames = new Hashtable();
            for (int i = 0; i < this.columns.length; i++) {
                columnNames.put(this.columns[i].get("columnName").toLowerCase(), this.columns[i].get("columnName"));
            }
            String[] campaignFields = {"CampaignSource", "CampaignId", "CampaignName"};
            for (int j = 0; j < campaignFields.length; j++) {
                columnNames.put(campaignFields[j].toLowerCase(), campaignFields[j]);
            }
            Record where = languageService.getSection("_where");
            // Each where name is looked up lowercased, so it matches in any case.
            String[] whereNames = languageService.getSection("_where").getNames();
            StringBuilder soapWhere = new StringBuilder();
            for (int k = 0; k < whereNames.length; k++) {
                // Separators are added by position before the name is checked, so a where name
                // with no known column still adds a ';'.
                if (k > 0) {
                    soapWhere.append(";");
                }
                if (columnNames.containsKey(whereNames[k].toLowerCase())) {
                    // Each entry has the form Name<EQ>value, for example CampaignId<EQ>42.
                    soapWhere.append((String) columnNames.get(whereNames[k].toLowerCase())).append("<EQ>")
                            .append(where.get(whereNames[k]));
                }
            }
            inputs.set("SOAPWhere", soapWhere.toString());
            this.context.execute(new CampaignsOperation(), inputs, this);
        }
    }

    /**
     * Adds one pair per mapped column under repeated # keys: a column with other:apiname gives
     * colAPIName# and colName#, otherwise one with other:xpath gives XMLResponsePath# and
     * XMLResponseAttrName#; a column with both keys uses only the apiname pair, and a column with
     * neither adds nothing.
     */
    private void addColumnMappings(Record inputs)
            throws ConnectorException {
        for (Record column : this.columns) {
            if (!ValueUtils.isEmpty(column.get("other:apiname"))) {
                inputs.set("colAPIName#", column.get("other:apiname"));
                inputs.set("colName#", column.get("columnName"));
            } else if (!ValueUtils.isEmpty(column.get("other:xpath"))) {
                inputs.set("XMLResponsePath#", column.get("other:xpath"));
                inputs.set("XMLResponseAttrName#", column.get("columnName"));
            }
        }
    }

    /**
     * Returns the first column flagged isKey, or an empty string when none is flagged.
     */
    private String findKeyColumn()
            throws ConnectorException {
        for (Record column : this.columns) {
            if (ValueUtils.toBoolean(column.get("isKey"), false)) {
                return column.get("columnName");
            }
        }
        return "";
    }

    /**
     * Writes xmlRequestAttrName# and xmlRequestAttrValue# pairs: first the key column with its
     * input value, when that value is non-empty, then each _update entry that names a known,
     * writable column.
     */
    private void addUpdateAttributes(Record update, Record inputs)
            throws ConnectorException {
        Hashtable columnIndexes = new Hashtable();
        for (int i = 0; i < this.columns.length; i++) {
            columnIndexes.put(this.columns[i].get("columnName").toLowerCase(), Integer.valueOf(i));
        }
        this.keyColumn = findKeyColumn();
        this.keyValue = ValueUtils.orDefault(inputs.get(this.keyColumn), "");
        if (this.keyValue.length() > 0) {
            inputs.set("xmlRequestAttrName#", this.keyColumn);
            inputs.set("xmlRequestAttrValue#", this.keyValue);
        }
        String[] updateNames = update.getNames();
        for (String updateName : updateNames) {
            // A name given more than once must be split into numbered names instead.
            if (update.count(updateName) > 1) {
                throw new ConnectorException("MarketoADO", "If you wish to update multiple line items, you must use the hash notation; for example, LineItem_Description#1 or LineItem_Description#2.");
            }
            // The column name without its "#n" line item suffix.
            String name = updateName;
            // For "LineItem_Description#2", k becomes 2; a suffix that does not parse gives k 0,
            // so the name is written without any suffix.
            int k = 0;
            int m = name.indexOf("#");
            if (m >= 0) {
                k = ValueUtils.toInt(name.substring(m + 1), 0);
                name = name.substring(0, m);
            }
            if (columnIndexes.containsKey(name.toLowerCase())) {
                int n = ((Integer) columnIndexes.get(name.toLowerCase())).intValue();
                String dataType = this.columns[n].get("datatype");
                // Read-only columns, and names that match no column, are skipped without error.
                if (!ValueUtils.toBoolean(this.columns[n].get("isreadonly"), false)) {
                    if (k > 0) {
                        inputs.set("xmlRequestAttrName#", name + "#" + k);
                    } else {
                        inputs.set("xmlRequestAttrName#", name);
                    }
                    // Boolean columns get the value lowercased, so "TRUE" is sent as "true"; all
                    // other values go through prepareValue.
                    if (dataType.equalsIgnoreCase("boolean")) {
                        inputs.set("xmlRequestAttrValue#", update.get(updateName).toLowerCase());
                    } else {
                        inputs.set("xmlRequestAttrValue#", ValueUtils.prepareValue(update.get(updateName)));
                    }
                }
            }
        }
    }

    /**
     * Called for each record the running operation produces; it pushes the record unless the limit
     * has already been reached.
     */
    public void onRecord(Record record)
            throws ConnectorException {
        // With maxItems 3, records 4 onward are dropped here; with maxItems -1, no record is
        // dropped.
        if ((this.maxItems >= 0) && (this.pageCount >= this.maxItems)) {
            return;
        }
        this.pageCount += 1;
        // A continuation token is written only while more records are still allowed, so with
        // maxItems 3 the third record gets none even if a next page exists. The token pairs the
        // running count with the next page marker, in the form execute parses.
        if ((!ValueUtils.isEmpty(record.get("nextpage"))) && ((this.pageCount < this.maxItems) || (this.maxItems < 0))) {
            record.set("rows@next", this.pageCount + "|" + record.get("nextpage"));
        }
        this.context.pushItem();
    }
}
