/*
 * Parses each posted SOAP envelope and checks that mktowsUserId matches and that requestSignature
 * is the hex HMAC-SHA1 of requestTimestamp followed by the user id under the key. It then takes
 * the operation name from the body's first element by dropping its "params" prefix. answer builds
 * the result XML while holding the store's lock, and the reply wraps it in a matching success
 * element. A Fault becomes a SOAP fault carrying its code, and any other exception becomes a fault
 * with code 20011; both are sent with HTTP 500. Paged operations slice the filtered records from
 * streamPosition or offset, taking batchSize of them, 100 by default.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP side of the Marketo stand-in: checks the signed header and answers each operation from the store.
 */
class SoapHandler implements HttpHandler {
    private static final String NS = "http://www.marketo.com/mktows/";
    private final MarketoStore store;
    private final String userId;
    private final String key;

    SoapHandler(MarketoStore store, String userId, String key) {
        this.store = store;
        this.userId = userId;
        this.key = key;
    }

    private static class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
            Element auth = child(child(env, "Header"), "AuthenticationHeader");
            String ts = text(auth, "requestTimestamp");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sig = HexFormat.of().formatHex(mac.doFinal((ts + userId).getBytes(StandardCharsets.UTF_8)));
            if (!userId.equals(text(auth, "mktowsUserId")) || !sig.equalsIgnoreCase(text(auth, "requestSignature"))) {
                throw new Fault(20014, "Authentication failed");
            }
            Element params = kids(child(env, "Body"), null).get(0);
            String op = params.getLocalName().substring("params".length());
            StringBuilder sb = new StringBuilder();
            synchronized (store) {
                answer(op, params, sb);
            }
            body = "<ns1:success" + op + "><result>" + sb + "</result></ns1:success" + op + ">";
        } catch (Fault e) {
            status = 500;
            body = fault(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = fault(20011, "Bad request: " + e);
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\""
                + NS + "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String fault(int code, String message) {
        return "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + code + " - " + esc(message)
                + "</faultstring><detail><ns1:serviceException><name>mktServiceException</name><message>" + esc(message)
                + "</message><code>" + code + "</code></ns1:serviceException></detail></SOAP-ENV:Fault>";
    }

    private void answer(String op, Element p, StringBuilder sb) throws Fault {
        switch (op) {
            case "GetMultipleLeads": {
                List<MarketoStore.Lead> found = new ArrayList<>();
                Predicate<MarketoStore.Lead> keep = selector(child(p, "leadSelector"));
                for (MarketoStore.Lead l : store.leads) {
                    if (keep.test(l)) {
                        found.add(l);
                    }
                }
                List<String> include = items(child(p, "includeAttributes"));
                int from = num(text(p, "streamPosition"), 0);
                int to = Math.min(found.size(), from + num(text(p, "batchSize"), 100));
                sb.append(el("returnCount", "" + Math.max(0, to - from))).append(el("remainingCount", "" + (found.size() - to)))
                        .append(el("newStreamPosition", to < found.size() ? "" + to : "")).append("<leadRecordList>");
                for (MarketoStore.Lead l : found.subList(Math.min(from, to), to)) {
                    Map<String, String> a = new LinkedHashMap<>(l.attributes);
                    a.keySet().removeIf(k -> !include.isEmpty() && include.stream().noneMatch(k::equalsIgnoreCase));
                    sb.append("<leadRecord>").append(el("Id", "" + l.id)).append(el("Email", l.email)).append(attrs("leadAttributeList", a)).append("</leadRecord>");
                }
                sb.append("</leadRecordList>");
                return;
            }
            case "SyncMultipleLeads": {
                sb.append("<syncStatusList>");
                for (Element r : kids(child(p, "leadRecordList"), "leadRecord")) {
                    Map<String, String> attrs = new LinkedHashMap<>();
                    for (Element a : kids(child(r, "leadAttributeList"), "attribute")) {
                        attrs.put(text(a, "attrName"), text(a, "attrValue"));
                    }
                    String id = text(r, "Id");
                    if (id != null && num(id, -1) < 0) {
                        throw new Fault(20011, "Invalid lead id " + id);
                    }
                    MarketoStore.Lead[] out = new MarketoStore.Lead[1];
                    boolean created = store.syncLead(id == null ? null : num(id, 0), text(r, "Email"), attrs, out);
                    sb.append("<syncStatus>").append(el("leadId", "" + out[0].id)).append(el("status", created ? "CREATED" : "UPDATED")).append("</syncStatus>");
                }
                sb.append("</syncStatusList>");
                return;
            }
            case "GetLeadChanges": {
                Predicate<MarketoStore.Lead> keep = selector(child(p, "leadSelector"));
                Element start = child(p, "startPosition");
                Instant since = OffsetDateTime.parse(text(start, text(start, "oldestCreatedAt") != null ? "oldestCreatedAt" : "activityCreatedAt")).toInstant();
                List<String> names = items(child(p, "activityNameFilter"));
                List<String> excluded = new ArrayList<>();
                for (Element t : kids(child(child(p, "activityFilter"), "excludeTypes"), "activityType")) {
                    excluded.add(t.getTextContent());
                }
                List<MarketoStore.LeadChange> found = new ArrayList<>();
                for (MarketoStore.LeadChange c : store.leadChanges) {
                    MarketoStore.Lead l = store.findLead(c.leadId, null);
                    if (l != null && keep.test(l) && !c.createdAt.isBefore(since) && (names.isEmpty() || names.contains(c.activityType))
                            && !excluded.contains(c.activityType.replace(" ", ""))) {
                        found.add(c);
                    }
                }
                int from = num(text(start, "offset"), 0);
                int to = Math.min(found.size(), from + num(text(p, "batchSize"), 100));
                sb.append(el("returnCount", "" + Math.max(0, to - from))).append(el("remainingCount", "" + (found.size() - to)))
                        .append("<newStartPosition>").append(el("offset", "" + to)).append("</newStartPosition><leadChangeRecordList>");
                for (MarketoStore.LeadChange c : found.subList(Math.min(from, to), to)) {
                    sb.append("<leadChangeRecord>").append(el("id", "" + c.id)).append(el("activityDateTime", c.createdAt.toString()))
                            .append(el("activityType", c.activityType)).append(el("mktgAssetName", c.assetName))
                            .append(attrs("activityAttributes", c.attributes)).append(el("mktPersonId", "" + c.leadId)).append("</leadChangeRecord>");
                }
                sb.append("</leadChangeRecordList>");
                return;
            }
            case "GetMObjects": {
                String type = text(p, "type");
                String id = text(p, "id");
                List<MarketoStore.MObject> found = new ArrayList<>();
                for (MarketoStore.MObject o : store.mobjects) {
                    boolean ok = o.type.equalsIgnoreCase(type) && (id == null || id.equals("" + o.id));
                    for (Element c : kids(child(p, "mObjCriteriaList"), "mObjCriteria")) {
                        ok = ok && compare(o.attributes.get(text(c, "attrName")), text(c, "comparison"), text(c, "attrValue"));
                    }
                    if (ok) {
                        found.add(o);
                    }
                }
                int from = num(text(p, "streamPosition"), 0);
                int to = Math.min(found.size(), from + num(text(p, "batchSize"), 100));
                sb.append(el("returnCount", "" + Math.max(0, to - from))).append(el("hasMore", "" + (to < found.size())))
                        .append(el("newStreamPosition", "" + to)).append("<mObjectList>");
                for (MarketoStore.MObject o : found.subList(Math.min(from, to), to)) {
                    sb.append("<mObject>").append(el("type", o.type)).append(el("id", "" + o.id)).append("<attribList>");
                    for (Map.Entry<String, String> a : o.attributes.entrySet()) {
                        sb.append("<attrib>").append(el("name", a.getKey())).append(el("value", a.getValue())).append("</attrib>");
                    }
                    sb.append("</attribList></mObject>");
                }
                sb.append("</mObjectList>");
                return;
            }
            case "SyncMObjects": {
                sb.append("<mObjStatusList>");
                for (Element m : kids(child(p, "mObjectList"), "mObject")) {
                    Map<String, String> attrs = new LinkedHashMap<>();
                    for (Element a : kids(child(m, "attribList"), "attrib")) {
                        attrs.put(text(a, "name"), text(a, "value"));
                    }
                    String id = text(m, "id");
                    MarketoStore.MObject o = store.syncMObject(text(m, "type"), id == null ? null : num(id, 0), attrs);
                    sb.append("<mObjStatus>").append(el("id", "" + o.id)).append(el("status", "UPSERTED")).append("</mObjStatus>");
                }
                sb.append("</mObjStatusList>");
                return;
            }
            case "GetTags":
            case "GetChannels": {
                boolean tags = op.equals("GetTags");
                List<String> wanted = new ArrayList<>();
                for (Element t : kids(child(p, "tagList"), "tag")) {
                    wanted.add(text(t, "type"));
                }
                wanted.addAll(items(child(child(p, "tag"), "values")));
                sb.append(tags ? "<tagList>" : "<channelList>");
                for (Map.Entry<String, List<String>> t : (tags ? store.tags : store.channels).entrySet()) {
                    if (wanted.isEmpty() || wanted.contains(t.getKey())) {
                        sb.append(tags ? "<tag>" + el("type", t.getKey()) + "<values>" : "<channel>" + el("name", t.getKey()) + "<progressionStatuses>");
                        for (String v : t.getValue()) {
                            sb.append(tags ? el("stringItem", v) : "<status>" + el("name", v) + "</status>");
                        }
                        sb.append(tags ? "</values></tag>" : "</progressionStatuses></channel>");
                    }
                }
                sb.append(tags ? "</tagList>" : "</channelList>");
                return;
            }
            case "GetCampaignsForSource": {
                String name = text(p, "name");
                boolean exact = "true".equals(text(p, "exactName"));
                List<MarketoStore.Campaign> found = new ArrayList<>();
                for (MarketoStore.Campaign c : store.campaigns) {
                    if (c.source.equals(text(p, "source")) && (name == null || (exact ? c.name.equals(name) : c.name.contains(name)))) {
                        found.add(c);
                    }
                }
                sb.append(el("returnCount", "" + found.size())).append("<campaignRecordList>");
                for (MarketoStore.Campaign c : found) {
                    sb.append("<campaignRecord>").append(el("id", "" + c.id)).append(el("name", c.name)).append(el("description", c.description)).append("</campaignRecord>");
                }
                sb.append("</campaignRecordList>");
                return;
            }
            case "RequestCampaign": {
                MarketoStore.Campaign campaign = null;
                for (MarketoStore.Campaign c : store.campaigns) {
                    if (c.source.equals(text(p, "source")) && (("" + c.id).equals(text(p, "campaignId")) || c.name.equals(text(p, "campaignName")))) {
                        campaign = c;
                    }
                }
                if (campaign == null) {
                    throw new Fault(20013, "Campaign not found");
                }
                List<MarketoStore.Lead> leads = new ArrayList<>();
                for (Element k : kids(child(p, "leadList"), "leadKey")) {
                    boolean byId = "IDNUM".equals(text(k, "keyType"));
                    MarketoStore.Lead l = store.findLead(byId ? Integer.valueOf(num(text(k, "keyValue"), -1)) : null, byId ? null : text(k, "keyValue"));
                    if (l == null) {
                        throw new Fault(20103, "Lead not found");
                    }
                    leads.add(l);
                }
                for (MarketoStore.Lead l : leads) {
                    store.addChange(l.id, "Request Campaign", campaign.name, "Campaign", campaign.name);
                }
                sb.append(el("success", "true"));
                return;
            }
            default:
                throw new Fault(20011, "Unknown operation " + op);
        }
    }

    private Predicate<MarketoStore.Lead> selector(Element s) throws Fault {
        if (s == null) {
            return l -> true;
        }
        String type = s.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
        if (type.endsWith("LeadKeySelector")) {
            List<String> keys = items(child(s, "keyValues"));
            boolean byId = "IDNUM".equals(text(s, "keyType"));
            return l -> keys.stream().anyMatch(k -> byId ? k.equals("" + l.id) : k.equalsIgnoreCase(l.email));
        }
        if (type.endsWith("StaticListSelector")) {
            List<Integer> ids = null;
            int n = 1;
            for (Map.Entry<String, List<Integer>> e : store.staticLists.entrySet()) {
                if (e.getKey().equals(text(s, "staticListName")) || ("" + n).equals(text(s, "staticListId"))) {
                    ids = e.getValue();
                }
                n++;
            }
            if (ids == null) {
                throw new Fault(20104, "Static list not found");
            }
            List<Integer> list = ids;
            return l -> list.contains(l.id);
        }
        String oldest = text(s, "oldestUpdatedAt");
        return l -> oldest == null || !l.updatedAt.isBefore(OffsetDateTime.parse(oldest).toInstant());
    }

    private static String attrs(String list, Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder("<" + list + ">");
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append("<attribute>").append(el("attrName", a.getKey())).append(el("attrType", "string")).append(el("attrValue", a.getValue())).append("</attribute>");
        }
        return sb.append("</" + list + ">").toString();
    }

    private static boolean compare(String have, String op, String want) {
        if (have == null) {
            return false;
        }
        int c;
        try {
            c = Double.compare(Double.parseDouble(have), Double.parseDouble(want));
        } catch (NumberFormatException e) {
            c = have.compareTo(want);
        }
        return op.equals("NE") ? c != 0 : op.equals("LT") ? c < 0 : op.equals("LE") ? c <= 0 : op.equals("GT") ? c > 0 : op.equals("GE") ? c >= 0 : c == 0;
    }

    private static List<Element> kids(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        List<Element> list = kids(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }

    private static List<String> items(Element e) {
        List<String> list = new ArrayList<>();
        for (Element i : kids(e, "stringItem")) {
            list.add(i.getTextContent());
        }
        return list;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
