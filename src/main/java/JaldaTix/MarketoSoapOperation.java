/*
 * Shared base of the Marketo SOAP operations. A subclass stores the context, builds a body with
 * element, encode and stringItems, and calls sendRequest. sendRequest reads the connection inputs,
 * wraps the body in a signed envelope and sends it; a failed send is turned into the service's
 * fault text. Single values come from selectXPath and rows from readRows, which hands each row to
 * a RowHandler. WHERE text flows through where and parseWhere, each accepted condition is removed
 * by equalsValue, and checkUsed rejects what is left.
 */
package JaldaTix;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.w3c.dom.Element;

/**
 * The base of the Marketo SOAP operations: credentials, the envelope with its signed header, the
 * request and its errors, XPath selection, WHERE text and column mappings.
 */
public abstract class MarketoSoapOperation {
    /**
     * Appended by the subclasses to their getDescription text.
     */
    protected static final String inputsInfo =
            "<input name='SOAPWhere' desc='Name<OP>value terms joined by semicolons.' /><input name='Offset' desc='The stream position.' />"
            + "<input name='BatchSize' desc='The records a page.' />";

    /**
     * Set by the subclass's execute before any method here reads it.
     */
    protected RequestContext context;
    protected String userId = "";
    protected String encryptionKey = "";
    /**
     * A new requester for each send, kept so the error body can be read after a failure.
     */
    protected HttpRequester httpRequest;
    protected boolean captureOnly = false;
    protected Record capturedItem;

    /**
     * The envelope with an authentication header that signs requestTimestamp + userId with
     * HMAC-SHA1 under the encryption key.
     */
    protected String wrapSoapEnvelope(String body) throws ConnectorException {
        // Cut to whole seconds with the zone offset, or "Z" at offset zero. The same text is both
        // signed and sent, so they always agree.
        String timestamp = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "HmacSHA1"));
            signature = ByteUtil.toHex(mac.doFinal((timestamp + userId).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new ConnectorException("MarketoSOAP", "Unable to sign the request: " + ValueUtils.errorMessage(e));
        }
        // The body is inserted as given, so callers must encode their values. Only userId is
        // encoded here.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://www.marketo.com/mktows/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Header><ns1:AuthenticationHeader>"
                + "<mktowsUserId>" + encode(userId) + "</mktowsUserId><requestSignature>" + signature + "</requestSignature>"
                + "<requestTimestamp>" + timestamp + "</requestTimestamp></ns1:AuthenticationHeader></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Sends one operation with the connection inputs of the context and returns the response.
     */
    protected String sendRequest(String operation, String params, String errorCode) throws ConnectorException {
        // The credentials are read on every send. wrapSoapEnvelope uses these fields, so they must
        // be set before it runs.
        userId = ValueUtils.orDefault(context.getInput("UserID"), "");
        encryptionKey = ValueUtils.orDefault(context.getInput("EncryptionKey"), "");
        httpRequest = new HttpRequester(context.getConnection());
        httpRequest.setUrl(ValueUtils.orDefault(context.getInput("SOAPEndpoint"), ""));
        httpRequest.setContentType("application/xml");
        httpRequest.setCharset("UTF-8");
        // The parameters element is named after the operation, e.g. ns1:paramsGetMultipleLeads.
        httpRequest.setBody(wrapSoapEnvelope("<ns1:params" + operation + ">" + params + "</ns1:params" + operation + ">"));
        try {
            return httpRequest.send();
        } catch (ConnectorException ex) {
            // Always throws, so the null return is not reached.
            handleRequestError(this, ex, httpRequest.getErrorBody(), errorCode);
            return null;
        }
    }

    /**
     * Throws the fault the service returned, or the transport error when there is none.
     */
    protected void handleRequestError(Object operation, ConnectorException ex, String response, String errorCode) throws ConnectorException {
        // With no error body, or one that fails to parse, the transport error's message is used.
        String fault = "";
        if (!ValueUtils.isEmpty(response)) {
            try {
                fault = selectXPath(response, "/Envelope/Body/Fault/faultstring");
                String detail = selectXPath(response, "/Envelope/Body/Fault/detail/serviceException/message");
                // The detail is appended only when it adds something. Fault "X" with detail "Y"
                // gives "X: Y", while equal texts give just "X".
                if (detail.length() > 0 && !detail.equals(fault)) {
                    fault = fault + ": " + detail;
                }
            } catch (ConnectorException e) {
                fault = "";
            }
        }
        throw new ConnectorException(errorCode, fault.length() > 0 ? fault : ex.getMessage());
    }

    /**
     * The text of the first element on a path of local names from the root, or "".
     */
    protected String selectXPath(String xml, String path) throws ConnectorException {
        // The root must match the first step or the result is "". Each later step takes the first
        // child of that name, and a missing step gives "". The path must begin with "/".
        Element e = XmlRowReader.parse(xml, true).getDocumentElement();
        String[] steps = path.substring(1).split("/");
        if (!XmlRowReader.nameOf(e, true).equals(steps[0])) {
            return "";
        }
        for (int i = 1; i < steps.length && e != null; i++) {
            e = XmlRowReader.child(e, steps[i], true);
        }
        // getTextContent joins the text of all descendants, not only the element's own.
        return e == null ? "" : e.getTextContent();
    }

    /**
     * Splits "Name<OP>value;Name<OP>value" into the values and the operators by name.
     */
    protected void parseWhere(String filter, Hashtable<String, String> conditions, Hashtable<String, String> operators) throws ConnectorException {
        // Terms are split on ";" with no escaping, so a value holding ";" is cut in two.
        for (String term : ValueUtils.split(filter, ";")) {
            if (term.length() == 0) {
                continue;
            }
            // The operator is the text between the first "<" and the next ">". "Id<EQ>5" gives
            // name Id, operator EQ and value 5. The name must be non-empty; the value may be
            // empty.
            int lt = term.indexOf('<');
            int gt = term.indexOf('>', lt + 1);
            if (lt <= 0 || gt < 0) {
                throw new ConnectorException("MarketoSOAP", "Invalid filter: " + term);
            }
            // a second term on one column is kept as Name#2, and an IN list "(a,b)" is the list a|b
            String name = term.substring(0, lt);
            for (int n = 2; conditions.containsKey(name); n++) {
                name = term.substring(0, lt) + "#" + n;
            }
            String value = term.substring(gt + 1);
            conditions.put(name, value.startsWith("(") && value.endsWith(")") ? value.substring(1, value.length() - 1).replace(",", "|") : value);
            operators.put(name, term.substring(lt + 1, gt));
        }
    }

    /**
     * Comma-separated, in Hashtable key order rather than input order.
     */
    protected String joinKeys(Hashtable<String, String> table) {
        StringBuilder sb = new StringBuilder();
        for (Enumeration<String> e = table.keys(); e.hasMoreElements(); ) {
            sb.append(sb.length() > 0 ? ", " : "").append(e.nextElement());
        }
        return sb.toString();
    }

    /**
     * Maps each colAPIName input to its colName.
     */
    protected Hashtable<String, String> buildColumnMappings(RequestContext context) {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int i = 0; i < context.count("colAPIName"); i++) {
            // A repeated colAPIName keeps its last colName.
            map.put(context.getValue("colAPIName", i), context.getValue("colName", i));
        }
        return map;
    }

    /**
     * Whether a column of the mappings or the response paths has this name.
     */
    protected boolean hasColumn(String name) {
        for (String input : new String[]{"colName", "XMLResponseAttrName"}) {
            for (int i = 0; i < context.count(input); i++) {
                if (name.equalsIgnoreCase(context.getValue(input, i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets each attribute name/value pair of a row on it, under its mapped column name.
     */
    protected void applyAttributes(Record row, String nameColumn, String valueColumn) {
        Hashtable<String, String> map = buildColumnMappings(context);
        int n = row.indexOf(nameColumn);
        int v = row.indexOf(valueColumn);
        // Pair i is the i-th name value with the i-th value value. An unmapped name loses its
        // spaces, so "First Name" becomes "FirstName". A missing value is set as "". Setting a
        // column already present replaces its value.
        for (int i = 0; i < row.count(n); i++) {
            String name = row.getValue(n, i);
            row.set(map.containsKey(name) ? map.get(name) : name.replaceAll(" ", ""), ValueUtils.orDefault(row.getValue(v, i), ""));
        }
    }

    protected static String joined(Record row, String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < row.count(name); i++) {
            sb.append(i > 0 ? "," : "").append(row.getValue(name, i));
        }
        return sb.toString();
    }

    protected static String encode(String s) {
        // "&" is replaced first so the entities added after it are not escaped twice: "a<b"
        // becomes "a&lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    protected static String equalsValue(Hashtable<String, String> conditions, Hashtable<String, String> operators, String name) throws ConnectorException {
        if (!operators.get(name).equals("EQ")) {
            throw new ConnectorException("MarketoSOAP", "Invalid operator. " + name + " must be specified using the '=' operator.");
        }
        // Removing the condition marks it as used, so checkUsed does not reject it.
        return conditions.remove(name);
    }

    protected void checkUsed(Hashtable<String, String> conditions) throws ConnectorException {
        // Conditions no selector consumed are errors, listed by name.
        if (conditions.size() > 0) {
            throw new ConnectorException("MarketoSOAP", "Invalid filter columns specified: " + joinKeys(conditions));
        }
    }

    protected static String stringItems(String values) {
        StringBuilder sb = new StringBuilder();
        // "1|2" gives two stringItem elements, each encoded.
        for (String v : ValueUtils.split(values, "|")) {
            sb.append("<stringItem>").append(encode(v)).append("</stringItem>");
        }
        return sb.toString();
    }

    /**
     * Hands each row under the path to the handler, with the XMLResponsePath names (relative ones
     * below the row) given to their XMLResponseAttrName.
     */
    protected void readRows(String xml, String rowPath, RowHandler handler) throws ConnectorException {
        Hashtable<String, String> mappings = new Hashtable<String, String>();
        for (int i = 0; i < context.count("XMLResponsePath"); i++) {
            String path = context.getValue("XMLResponsePath", i);
            // A relative XMLResponsePath is taken below the row path: "Email" with rows at
            // .../leadRecord maps .../leadRecord/Email. Absolute paths are kept as given.
            mappings.put(path.startsWith("/") ? path : rowPath + "/" + path, context.getValue("XMLResponseAttrName", i));
        }
        XmlRowReader reader = new XmlRowReader(context);
        reader.setRowHandler(handler);
        reader.setFlatten(true);
        reader.setIncludeEmpty(false);
        reader.read(xml, mappings, rowPath, true);
    }

    protected Hashtable<String, String> where(Hashtable<String, String> operators) throws ConnectorException {
        Hashtable<String, String> conditions = new Hashtable<String, String>();
        // A missing SOAPWhere gives no conditions.
        parseWhere(ValueUtils.orDefault(context.getInput("SOAPWhere"), ""), conditions, operators);
        return conditions;
    }

    protected static String element(String name, String value) {
        // Null or empty values give "", so optional elements are left out of the request.
        return ValueUtils.isEmpty(value) ? "" : "<" + name + ">" + encode(value) + "</" + name + ">";
    }
}
