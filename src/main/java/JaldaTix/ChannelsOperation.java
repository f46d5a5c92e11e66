/*
 * Sends GetChannels and pushes one item per channel. When a Name condition is present, the request
 * asks only for the named channels. handleResponse adds a Statuses column, built from the
 * channel's progression status names, before each push.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * GetChannels: each channel with its progression statuses.
 */
public class ChannelsOperation extends MarketoSoapOperation implements RowHandler, ConnectorOperation {
    public String getDescription() {
        return "<rsb:info desc='Gets the Marketo channels and their progression statuses.'>" + inputsInfo
                + "<output name='Name' desc='The channel.' /><output name='Statuses' desc='Its statuses, separated by commas.' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        this.context = context;
        Hashtable<String, String> operators = new Hashtable<String, String>();
        Hashtable<String, String> conditions = where(operators);
        String params = "";
        if (conditions.containsKey("Name")) {
            // stringItems turns the Name value into the values list of a Channel tag. Without the
            // condition, params stays empty and all channels are requested.
            params = "<tag><type>Channel</type><values>" + stringItems(equalsValue(conditions, operators, "Name")) + "</values></tag>";
        }
        checkUsed(conditions);
        String result = sendRequest("GetChannels", params, "MarketoChannels");
        readRows(result, "/Envelope/Body/successGetChannels/result/channelList/channel", this);
    }

    public void handleResponse(RequestContext context) throws ConnectorException {
        Record row = context.getRecord();
        // As the output description states, the status names are joined with commas.
        row.set("Statuses", joined(row, "progressionstatuses_status_name"));
        context.pushItem();
    }
}
