/*
 * Builds the body of one of two Marketo SOAP calls from the WHERE conditions and pushes one item
 * per result record. A SOAPOperation input of RequestCampaign chooses that call; anything else,
 * including no input, runs GetCampaignsForSource. Each branch reads its conditions through
 * equalsValue before it calls checkUsed. It then sends the request and lets readRows call
 * handleResponse for each record at the given path.
 */
package JaldaTix;

import java.util.Hashtable;

/**
 * GetCampaignsForSource, and RequestCampaign for the leads the conditions name.
 */
public class CampaignsOperation extends MarketoSoapOperation implements RowHandler, ConnectorOperation {
    public String getDescription() {
        return "<rsb:info desc='Gets Marketo campaigns or requests one for leads.'>" + inputsInfo
                + "<output name='*' desc='The campaign, or the success of the request.' /></rsb:info>";
    }

    public void execute(RequestContext context) throws ConnectorException {
        this.context = context;
        Hashtable<String, String> operators = new Hashtable<String, String>();
        Hashtable<String, String> conditions = where(operators);
        StringBuilder sb = new StringBuilder();
        if (ValueUtils.orDefault(context.getInput("SOAPOperation"), "").equals("RequestCampaign")) {
            // Without a CampaignSource condition, the source is MKTOWS.
            sb.append(element("source", conditions.containsKey("CampaignSource") ? equalsValue(conditions, operators, "CampaignSource") : "MKTOWS"));
            // CampaignId takes priority when both an id and a name are given.
            if (conditions.containsKey("CampaignId")) {
                sb.append(element("campaignId", equalsValue(conditions, operators, "CampaignId")));
            } else if (conditions.containsKey("CampaignName")) {
                sb.append(element("campaignName", equalsValue(conditions, operators, "CampaignName")));
            } else {
                throw new ConnectorException("MarketoCampaigns", "A CampaignId or CampaignName must be specified in WHERE clause.");
            }
            sb.append("<leadList>");
            // LeadId keys are written before Email keys. Each value may list several keys
            // separated by commas, so LeadId = '1,2' gives two IDNUM leadKeys. With neither
            // condition, the leadList is sent empty.
            for (String key : new String[]{"LeadId", "Email"}) {
                if (conditions.containsKey(key)) {
                    for (String v : ValueUtils.split(equalsValue(conditions, operators, key), ",")) {
                        sb.append("<leadKey><keyType>").append(key.equals("LeadId") ? "IDNUM" : "EMAIL").append("</keyType>").append(element("keyValue", v)).append("</leadKey>");
                    }
                }
            }
            sb.append("</leadList>");
            checkUsed(conditions);
            String result = sendRequest("RequestCampaign", sb.toString(), "MarketoCampaigns");
            readRows(result, "/Envelope/Body/successRequestCampaign/result", this);
            // Returning here keeps the GetCampaignsForSource request below from also running.
            return;
        }
        sb.append(element("source", conditions.containsKey("Source") ? equalsValue(conditions, operators, "Source") : "MKTOWS"));
        if (conditions.containsKey("Name")) {
            // A Name condition asks for that exact name only.
            sb.append(element("name", equalsValue(conditions, operators, "Name"))).append("<exactName>true</exactName>");
        }
        checkUsed(conditions);
        String result = sendRequest("GetCampaignsForSource", sb.toString(), "MarketoCampaigns");
        readRows(result, "/Envelope/Body/successGetCampaignsForSource/result/campaignRecordList/campaignRecord", this);
    }

    public void handleResponse(RequestContext context) throws ConnectorException {
        // Each record is pushed unchanged.
        context.pushItem();
    }
}
