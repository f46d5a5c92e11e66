/*
 * Sends Marketo GetTags and emits one row per tag type. execute reads the WHERE conditions and
 * adds a tagList filter only when Type is given. It then hands each parsed tag to handleResponse,
 * which joins the tag's values into a single field before pushing the row.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * GetTags: each tag type with its allowed values.
 */
public class TagsOperation extends MarketoSoapOperation implements RowHandler, ConnectorOperation {
    public String getDescription() {
        return "<rsb:info desc='Gets the Marketo tag types and their values.'>" + inputsInfo
                + "<output name='Type' desc='The tag type.' /><output name='Values' desc='Its values, separated by commas.' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        this.context = context;
        Hashtable<String, String> operators = new Hashtable<String, String>();
        Hashtable<String, String> conditions = where(operators);
        String params = "";
        if (conditions.containsKey("Type")) {
            params = "<tagList><tag>" + element("type", equalsValue(conditions, operators, "Type")) + "</tag></tagList>";
        }
        checkUsed(conditions);
        String result = sendRequest("GetTags", params, "MarketoTags");
        readRows(result, "/Envelope/Body/successGetTags/result/tagList/tag", this);
    }

    public void handleResponse(RequestContext context) throws ConnectorException {
        Record row = context.getRecord();
        // Values is set before pushItem so the pushed row carries the joined values_stringitem
        // entries.
        row.set("Values", joined(row, "values_stringitem"));
        context.pushItem();
    }
}
