/*
 * execute either upserts one custom object of the MObjectType type, or gets objects of that type.
 * A get uses the WHERE conditions as id and criteria and sends GetMObjects. It records the stream
 * position and hasMore flag, then reads each object row through handleResponse. Those two fields
 * must be set before readRows so handleResponse can add nextpage.
 */
package JaldaTix;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * GetMObjects of the type MObjectType, paged by stream position, and SyncMObjects.
 */
public class MObjectsOperation extends MarketoSoapOperation implements RowHandler, ConnectorOperation {
    private static final String RESULT = "/Envelope/Body/successGetMObjects/result";
    private String streamPosition = "";
    private boolean hasMore = false;

    public String getDescription() {
        return "<rsb:info desc='Gets or syncs Marketo custom objects.'>" + inputsInfo
                + "<output name='*' desc='The object attributes.' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        this.context = context;
        // Empty when MObjectType is absent, since element omits empty values.
        String type = element("type", context.getInput("MObjectType"));
        if (ValueUtils.orDefault(context.getInput("SOAPOperation"), "").equals("SyncMObjects")) {
            // Every pair goes into one mObject. Each Id pair becomes an id element and the others
            // become attribs.
            StringBuilder sb = new StringBuilder("<mObjectList><mObject>").append(type);
            StringBuilder attribs = new StringBuilder();
            for (int i = 0; i < context.count("xmlRequestAttrName"); i++) {
                String name = context.getValue("xmlRequestAttrName", i);
                String value = ValueUtils.orDefault(context.getValue("xmlRequestAttrValue", i), "");
                if (name.equalsIgnoreCase("Id")) {
                    sb.append(element("id", value));
                } else {
                    attribs.append("<attrib>").append(element("name", name)).append("<value>").append(encode(value)).append("</value></attrib>");
                }
            }
            sb.append("<attribList>").append(attribs).append("</attribList></mObject></mObjectList><operation>UPSERT</operation>");
            String result = sendRequest("SyncMObjects", sb.toString(), "MarketoMObjects");
            readRows(result, "/Envelope/Body/successSyncMObjects/result/mObjStatusList/mObjStatus", this);
            return;
        }
        Hashtable<String, String> operators = new Hashtable<String, String>();
        Hashtable<String, String> conditions = where(operators);
        StringBuilder sb = new StringBuilder(type);
        // Keys are copied first because equalsValue removes entries while the loop runs. A removed
        // Id is not sent again as a criterion.
        for (String name : conditions.keySet().toArray(new String[0])) {
            if (name.equalsIgnoreCase("Id")) {
                sb.append(element("id", equalsValue(conditions, operators, name)));
            }
        }
        sb.append("<mObjCriteriaList>");
        // Every condition left, not just ones on known columns, becomes a criterion with its
        // operator text as the comparison. No checkUsed is done.
        for (Enumeration<String> e = conditions.keys(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            // The "#n" suffix from a repeated column is dropped, so Name#2 is sent as Name.
            sb.append("<mObjCriteria>").append(element("attrName", name.replaceAll("#\\d+$", ""))).append(element("comparison", operators.get(name)))
                    .append("<attrValue>").append(encode(conditions.get(name))).append("</attrValue></mObjCriteria>");
        }
        sb.append("</mObjCriteriaList>").append(element("streamPosition", context.getInput("Offset")));
        if (ValueUtils.toInt(context.getInput("BatchSize"), 0) > 0) {
            sb.append(element("batchSize", context.getInput("BatchSize")));
        }
        String result = sendRequest("GetMObjects", sb.toString(), "MarketoMObjects");
        streamPosition = selectXPath(result, RESULT + "/newStreamPosition");
        // A missing or unreadable hasMore counts as false.
        hasMore = ValueUtils.toBoolean(selectXPath(result, RESULT + "/hasMore"), false);
        readRows(result, RESULT + "/mObjectList/mObject", this);
    }

    public void handleResponse(RequestContext context) throws ConnectorException {
        // The flattened, lower-cased column names that XmlRowReader gives the attrib name and
        // value elements.
        applyAttributes(context.getRecord(), "attriblist_attrib_name", "attriblist_attrib_value");
        if (hasMore) {
            context.setOutput("nextpage", streamPosition);
        }
        context.pushItem();
    }
}
