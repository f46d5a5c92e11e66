package JaldaTix;

import java.util.Hashtable;

/**
 * Dispatches on the SOAPOperation input to an operation object and passes itself as the handler;
 * onRecord counts pages and writes the rows@next continuation token.
 */
public class QueryOperation implements RecordHandler, ConnectorOperation {
    protected RequestContext localRequestContext;
    protected String operation;
    protected String keyColumn = "";
    protected String keyValue = "";
    protected Record[] columns;
    /**
     * A value below 0 means no page limit; it is set from MaxOutputItems.
     */
    protected int maxItems = -1;
    protected int pageCount = 0;

    public String getDescription() {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append("<rsb:info                    desc='Performs the desired procedure, setting up the connection first.'>");
        localStringBuilder.append("<input name='*'              desc='Inputs may vary for various operations.' />");
        localStringBuilder.append("<output name='id'            desc='Id of the returned entity.' />");
        localStringBuilder.append("<output name='*'             desc='Entities may be returned with many values.' />");
        localStringBuilder.append("</rsb:info>");
        return localStringBuilder.toString();
    }

    public void execute(RequestContext paramRequestContext)
            throws ConnectorException {
        this.localRequestContext = paramRequestContext;
        Record localRecord1 = this.localRequestContext.createRecord();
        localRecord1.addAll(this.localRequestContext.getInputs());
        // A continuation token has the form "count|offset": the count restores pageCount and the
        // rest becomes Offset. For example, "3|abc" gives pageCount 3 and Offset "abc".
        if (!ValueUtils.isEmpty(localRecord1.get("rows@next"))) {
            String[] arrayOfString = ValueUtils.split(localRecord1.get("rows@next"), "|");
            this.pageCount = ValueUtils.toInt(arrayOfString[0], 0);
            localRecord1.set("Offset", arrayOfString[1]);
        }
        // Runs after the token is unpacked, so the merged inputs already carry Offset.
        RequestSetup.prepare(this.localRequestContext, localRecord1);

        Record localRecord2 = this.localRequestContext.createRecord();
        ServiceContainer localServiceContainer = (ServiceContainer) this.localRequestContext.getService("language.service");
        Record localRecord3 = localServiceContainer.getSection("_query");
        Record localRecord4 = localServiceContainer.getSection("_update");
        localRecord2.set("query:table", ValueUtils.orDefault(localRecord3.get("Table"), ""));
        localRecord2.set("connectionobject", ValueUtils.orDefault(localRecord1.get("connectionobject"), ""));
        // Columns must be loaded before any branch, because the mappings, key lookup and update
        // attributes all read them.
        this.columns = this.localRequestContext.invokeForRecords(new ColumnsQuery(), localRecord2);
        addColumnMappings(localRecord1);
        this.operation = ValueUtils.orDefault(localRecord1.get("SOAPOperation"), "");
        if (this.operation.equals("GetMultipleLeads")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "SOAPIncludeAttributes", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
                // Shrinks the batch to what remains of the limit; for example, MaxOutputItems 100
                // with pageCount 40 gives BatchSize 60. Once the limit is reached, BatchSize is
                // left unset.
                if (this.maxItems - this.pageCount > 0) {
                    localRecord1.set("BatchSize", ValueUtils.formatInt(this.maxItems - this.pageCount));
                }
            }
            // When only lead ids are wanted, the returned attributes are restricted to Id.
            if (ValueUtils.toBoolean(localRecord1.get("GetLeadIdsForRest"), false)) {
                localRecord1.set("soapincludeattributes", "Id");
            }
            this.localRequestContext.execute(new LeadsOperation(), localRecord1, this);
        } else if (this.operation.equals("SyncMultipleLeads")) {
            addUpdateAttributes(localRecord4, localRecord1);
            this.localRequestContext.execute(new LeadsOperation(), localRecord1, this);
        } else if (this.operation.equals("GetMObjects")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
            }
            this.localRequestContext.execute(new MObjectsOperation(), localRecord1, this);
        } else if (this.operation.equals("SyncMObjects")) {
            addUpdateAttributes(localRecord4, localRecord1);
            this.localRequestContext.execute(new MObjectsOperation(), localRecord1, this);
        } else if (this.operation.equals("GetTags")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
            }
            this.localRequestContext.execute(new TagsOperation(), localRecord1, this);
        } else if (this.operation.equals("GetChannels")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
            }
            this.localRequestContext.execute(new ChannelsOperation(), localRecord1, this);
        } else if (this.operation.equals("GetLeadChanges")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
                if (this.maxItems - this.pageCount > 0) {
                    localRecord1.set("BatchSize", ValueUtils.formatInt(this.maxItems - this.pageCount));
                }
            }
            this.localRequestContext.execute(new MarketoActivitiesQuery(), localRecord1, this);
        } else if (this.operation.equals("GetCampaignsForSource")) {
            FilterColumns.apply(localRecord3, localRecord1, new String[]{"SOAPWhere", "Limit"});
            if (!ValueUtils.isEmpty(localRecord1.get("MaxOutputItems"))) {
                this.maxItems = ValueUtils.toInt(localRecord1.get("MaxOutputItems"), -1);
            }
            this.localRequestContext.execute(new CampaignsOperation(), localRecord1, this);
        } else if (this.operation.equals("RequestCampaign")) {
            // Maps lowercased names to their declared spelling. The three campaign fields are
            // accepted even when they are not columns.
            Hashtable localHashtable = new Hashtable();
            for (int i = 0; i < this.columns.length; i++) {
                localHashtable.put(this.columns[i].get("columnName").toLowerCase(), this.columns[i].get("columnName"));
            }
            String[] arrayOfString = {"CampaignSource", "CampaignId", "CampaignName"};
            for (int j = 0; j < arrayOfString.length; j++) {
                localHashtable.put(arrayOfString[j].toLowerCase(), arrayOfString[j]);
            }
            Record localRecord5 = localServiceContainer.getSection("_where");
            // Each where name is looked up lowercased, so it matches in any case.
            String[] arrayOfString1 = localServiceContainer.getSection("_where").getNames();
            StringBuilder localStringBuilder = new StringBuilder();
            // Builds terms of the form "Name<EQ>value" joined by ";". An unknown name is dropped,
            // but the separator before it is still written.
            for (int k = 0; k < arrayOfString1.length; k++) {
                if (k > 0) {
                    localStringBuilder.append(";");
                }
                if (localHashtable.containsKey(arrayOfString1[k].toLowerCase())) {
                    localStringBuilder.append((String) localHashtable.get(arrayOfString1[k].toLowerCase())).append("<EQ>")
                            .append(localRecord5.get(arrayOfString1[k]));
                }
            }
            localRecord1.set("SOAPWhere", localStringBuilder.toString());
            this.localRequestContext.execute(new CampaignsOperation(), localRecord1, this);
        }
    }

    /**
     * Emits one mapping pair per column. An API name takes precedence over an XPath, and a column
     * with neither is skipped.
     */
    private void addColumnMappings(Record paramRecord)
            throws ConnectorException {
        for (Record localRecord : this.columns) {
            if (!ValueUtils.isEmpty(localRecord.get("other:apiname"))) {
                paramRecord.set("colAPIName#", localRecord.get("other:apiname"));
                paramRecord.set("colName#", localRecord.get("columnName"));
            } else if (!ValueUtils.isEmpty(localRecord.get("other:xpath"))) {
                paramRecord.set("XMLResponsePath#", localRecord.get("other:xpath"));
                paramRecord.set("XMLResponseAttrName#", localRecord.get("columnName"));
            }
        }
    }

    /**
     * Returns the first column flagged isKey, or an empty name when no column is flagged.
     */
    private String findKeyColumn()
            throws ConnectorException {
        for (Record localRecord : this.columns) {
            if (ValueUtils.toBoolean(localRecord.get("isKey"), false)) {
                return localRecord.get("columnName");
            }
        }
        return "";
    }

    /**
     * Turns the update section into name/value pairs for known writable columns, with the key pair
     * written first when a key value was supplied.
     */
    private void addUpdateAttributes(Record paramRecord1, Record paramRecord2)
            throws ConnectorException {
        Hashtable localHashtable = new Hashtable();
        for (int i = 0; i < this.columns.length; i++) {
            localHashtable.put(this.columns[i].get("columnName").toLowerCase(), Integer.valueOf(i));
        }
        this.keyColumn = findKeyColumn();
        this.keyValue = ValueUtils.orDefault(paramRecord2.get(this.keyColumn), "");
        if (this.keyValue.length() > 0) {
            paramRecord2.set("xmlRequestAttrName#", this.keyColumn);
            paramRecord2.set("xmlRequestAttrValue#", this.keyValue);
        }
        String[] arrayOfString = paramRecord1.getNames();
        for (String str1 : arrayOfString) {
            // A repeated name is rejected; repeats must be told apart with a "#n" suffix.
            if (paramRecord1.count(str1) > 1) {
                throw new ConnectorException("MarketoADO", "If you wish to update multiple line items, you must use the hash notation; for example, LineItem_Description#1 or LineItem_Description#2.");
            }
            // The column name without its "#n" line item suffix.
            String name = str1;
            int k = 0;
            // For example, "Description#2" looks up the column Description with line item 2. A
            // suffix that is not a number gives 0 and is dropped from the emitted name.
            int m = name.indexOf("#");
            if (m >= 0) {
                k = ValueUtils.toInt(name.substring(m + 1), 0);
                name = name.substring(0, m);
            }
            if (localHashtable.containsKey(name.toLowerCase())) {
                int n = ((Integer) localHashtable.get(name.toLowerCase())).intValue();
                String str2 = this.columns[n].get("datatype");
                // Unknown and read-only columns are skipped without error.
                if (!ValueUtils.toBoolean(this.columns[n].get("isreadonly"), false)) {
                    if (k > 0) {
                        paramRecord2.set("xmlRequestAttrName#", name + "#" + k);
                    } else {
                        paramRecord2.set("xmlRequestAttrName#", name);
                    }
                    // Boolean values are sent lowercased, so "True" becomes "true"; values of
                    // other types go through prepareValue.
                    if (str2.equalsIgnoreCase("boolean")) {
                        paramRecord2.set("xmlRequestAttrValue#", paramRecord1.get(str1).toLowerCase());
                    } else {
                        paramRecord2.set("xmlRequestAttrValue#", ValueUtils.prepareValue(paramRecord1.get(str1)));
                    }
                }
            }
        }
    }

    /**
     * maxItems below 0 means no limit. Once the limit is reached, this returns without counting
     * the page or pushing.
     */
    public void onRecord(Record paramRecord)
            throws ConnectorException {
        if ((this.maxItems >= 0) && (this.pageCount >= this.maxItems)) {
            return;
        }
        this.pageCount += 1;
        // A token is written only when the service returned nextpage and more pages are allowed;
        // for example, pageCount 2 and nextpage "xyz" give "2|xyz".
        if ((!ValueUtils.isEmpty(paramRecord.get("nextpage"))) && ((this.pageCount < this.maxItems) || (this.maxItems < 0))) {
            paramRecord.set("rows@next", this.pageCount + "|" + paramRecord.get("nextpage"));
        }
        this.localRequestContext.pushItem();
    }
}
