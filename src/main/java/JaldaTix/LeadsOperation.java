/*
 * execute picks the operation from the SOAPOperation input. SyncMultipleLeads goes to sync;
 * anything else builds a GetMultipleLeads selector from the WHERE conditions and sends it. It then
 * records the stream position and remaining count and reads the lead rows through handleResponse.
 * handleResponse relies on those two fields, so they must be set before readRows runs. The base
 * class methods read the context field, so execute sets it first.
 */
package JaldaTix;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GetMultipleLeads, paged by stream position, and SyncMultipleLeads with the attribute pairs.
 */
public class LeadsOperation extends MarketoSoapOperation implements RowHandler, ConnectorOperation {
    private static final String RESULT = "/Envelope/Body/successGetMultipleLeads/result";
    /**
     * Paging state of the latest GetMultipleLeads, copied to every row as nextpage.
     */
    private String streamPosition = "";
    private int remainingCount = 0;

    public String getDescription() {
        return "<rsb:info desc='Gets or syncs Marketo leads.'>" + inputsInfo
                + "<output name='*' desc='The lead attributes.' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        this.context = context;
        // Case-sensitive match; a missing input means a get.
        if (ValueUtils.orDefault(context.getInput("SOAPOperation"), "").equals("SyncMultipleLeads")) {
            sync();
            return;
        }
        Hashtable<String, String> operators = new Hashtable<String, String>();
        // Fills operators as a side effect. A second term on one column is keyed Name#2.
        Hashtable<String, String> conditions = where(operators);
        StringBuilder sb = new StringBuilder();
        // Id and Email select leads by key and may not be combined.
        if (conditions.containsKey("Id") || conditions.containsKey("Email")) {
            if (conditions.containsKey("Id") && conditions.containsKey("Email")) {
                throw new ConnectorException("MarketoSOAP", "Id and Email cannot both be specified in WHERE clause.");
            }
            String key = conditions.containsKey("Id") ? "Id" : "Email";
            // equalsValue demands EQ and removes the condition. An IN list becomes several items:
            // Id IN (1,2) gives two stringItem elements.
            sb.append("<leadSelector xsi:type=\"ns1:LeadKeySelector\"><keyType>").append(key.equals("Id") ? "IDNUM" : "EMAIL")
                    .append("</keyType><keyValues>").append(stringItems(equalsValue(conditions, operators, key))).append("</keyValues></leadSelector>");
        } else if (conditions.containsKey("StaticListName")) {
            sb.append("<leadSelector xsi:type=\"ns1:StaticListSelector\">")
                    .append(element("staticListName", equalsValue(conditions, operators, "StaticListName"))).append("</leadSelector>");
        } else {
            // With no key or list condition, every lead updated since a fixed early date is
            // selected.
            sb.append("<leadSelector xsi:type=\"ns1:LastUpdateAtSelector\"><oldestUpdatedAt>1000-01-01T00:00:00-05:00</oldestUpdatedAt></leadSelector>");
        }
        // Whatever equalsValue did not remove is rejected. For example, StaticListName given along
        // with Id, or any other column, throws and is named in the message.
        checkUsed(conditions);
        // An empty Offset leaves out streamPosition, which asks for the first page.
        sb.append(element("streamPosition", context.getInput("Offset")));
        // BatchSize is sent only when it parses to a positive number.
        if (ValueUtils.toInt(context.getInput("BatchSize"), 0) > 0) {
            sb.append(element("batchSize", context.getInput("BatchSize")));
        }
        String include = ValueUtils.orDefault(context.getInput("SOAPIncludeAttributes"), "").trim();
        // Empty or "*" asks for all attributes. "a; b" becomes "a|b" and then one stringItem each.
        if (include.length() > 0 && !include.equals("*")) {
            sb.append("<includeAttributes>").append(stringItems(include.replaceAll("\\s*;\\s*", "|"))).append("</includeAttributes>");
        }
        String result = sendRequest("GetMultipleLeads", sb.toString(), "MarketoLeads");
        streamPosition = selectXPath(result, RESULT + "/newStreamPosition");
        remainingCount = ValueUtils.toInt(selectXPath(result, RESULT + "/remainingCount"), 0);
        readRows(result, RESULT + "/leadRecordList/leadRecord", this);
    }

    /**
     * Pairs named "Name#k" go to lead record k; the rest go to the first.
     */
    private void sync() throws ConnectorException {
        // Keeps leads in order of first appearance. Names without "#" use the key "", so they
        // share one lead. Email, FirstName and Email#2 give two leadRecords: one with Email and
        // FirstName, one with the second Email.
        Map<String, StringBuilder[]> leads = new LinkedHashMap<String, StringBuilder[]>();
        for (int i = 0; i < context.count("xmlRequestAttrName"); i++) {
            String name = context.getValue("xmlRequestAttrName", i);
            String value = ValueUtils.orDefault(context.getValue("xmlRequestAttrValue", i), "");
            // Any text after "#" is the key, not only digits.
            String line = name.indexOf('#') < 0 ? "" : name.substring(name.indexOf('#') + 1);
            name = name.indexOf('#') < 0 ? name : name.substring(0, name.indexOf('#'));
            StringBuilder[] lead = leads.computeIfAbsent(line, k -> new StringBuilder[]{new StringBuilder(), new StringBuilder()});
            if (name.equalsIgnoreCase("Id") || name.equalsIgnoreCase("Email")) {
                // element drops empty values, so a blank Id or Email sends no key. A blank
                // attribute is still sent with an empty attrValue.
                lead[0].append(element(name.equalsIgnoreCase("Id") ? "Id" : "Email", value));
            } else {
                lead[1].append("<attribute>").append(element("attrName", name)).append("<attrValue>").append(encode(value)).append("</attrValue></attribute>");
            }
        }
        StringBuilder sb = new StringBuilder("<leadRecordList>");
        for (StringBuilder[] lead : leads.values()) {
            sb.append("<leadRecord>").append(lead[0]).append("<leadAttributeList>").append(lead[1]).append("</leadAttributeList></leadRecord>");
        }
        sb.append("</leadRecordList><dedupEnabled>true</dedupEnabled>");
        String result = sendRequest("SyncMultipleLeads", sb.toString(), "MarketoLeads");
        // The rows here are the sync statuses, one for each lead sent.
        readRows(result, "/Envelope/Body/successSyncMultipleLeads/result/syncStatusList/syncStatus", this);
    }

    public void handleResponse(RequestContext context) throws ConnectorException {
        Record row = context.getRecord();
        if (row.get("leadid") != null) {
            // Copies the lead id to an "id" column, overwriting any value already there.
            row.set("id", row.get("leadid"));
        }
        applyAttributes(row, "leadattributelist_attribute_attrname", "leadattributelist_attribute_attrvalue");
        // The same stream position goes on every row of the page, and only while leads remain.
        if (remainingCount > 0) {
            context.setOutput("nextpage", streamPosition);
        }
        context.pushItem();
    }
}
