// Stands in for Marketo's REST API (identity token, leads, activities, lead changes, bulk import) for MarketoServer.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class MarketoRestHandler implements HttpHandler
{
	static final String[] DEFAULT_FIELDS = { "id", "email", "updatedAt", "createdAt", "firstName", "lastName" };

	private final ObjectMapper json = new ObjectMapper();
	private final MarketoStore store;
	private final String clientId;
	private final String clientSecret;
	private final Set<String> tokens = new HashSet<String>();
	private final List<ObjectNode> batches = new ArrayList<ObjectNode>();
	private final List<String> failures = new ArrayList<String>();
	private final Map<String, List<Integer>> programs = new HashMap<String, List<Integer>>();
	private static final Map<String, Integer> TYPES = Map.of("New Lead", 12, "Change Data Value", 13, "Delete Lead", 37, "Request Campaign", 47);

	public MarketoRestHandler(MarketoStore store, String clientId, String clientSecret)
	{
		this.store = store;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (!path.matches("/(rest|bulk|identity)/.*"))
			{
				send(ex, 404, error("404", "Resource not found: " + path));
				return;
			}
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded"))
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			if (path.equals("/identity/oauth/token"))
			{
				// Only client_id and client_secret are checked here; Marketo also requires
				// grant_type=client_credentials on this request.
				if (!clientId.equals(q.get("client_id")) || !clientSecret.equals(q.get("client_secret")))
				{
					send(ex, 401, "{\"error\":\"unauthorized\",\"error_description\":\"Bad client credentials\"}");
					return;
				}
				String token = UUID.randomUUID().toString();
				synchronized (tokens) { tokens.add(token); }
				send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3599,\"scope\":\"" + clientId + "\"}");
				return;
			}
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			String token = auth.startsWith("Bearer ") ? auth.substring(7) : q.get("access_token");
			boolean known;
			// Tokens issued here stay valid for the server's whole life, whatever expires_in says.
			// Marketo expires them and then answers with error 602.
			synchronized (tokens) { known = tokens.contains(token); }
			if (!known)
			{
				send(ex, 200, error("601", "Access token invalid"));
				return;
			}
			String method = q.getOrDefault("_method", ex.getRequestMethod()).toUpperCase();
			ObjectNode out;
			synchronized (store)
			{
				out = route(path, method, q, body, type);
			}
			if (out == null)
				send(ex, 404, error("404", "Resource not found: " + path));
			else if (out.has("csv"))
				send(ex, 200, out.get("csv").asText());
			else
				send(ex, 200, out.toString());
		}
		catch (RestError e)
		{
			send(ex, 200, error(e.code, e.getMessage()));
		}
		catch (Exception e)
		{
			send(ex, 500, String.valueOf(e));
		}
	}

	private ObjectNode route(String path, String method, Map<String, String> q, byte[] body, String type) throws Exception
	{
		ObjectNode out = json.createObjectNode();
		out.put("requestId", UUID.randomUUID().toString().substring(0, 8));
		out.put("success", true);
		ArrayNode result = json.createArrayNode();
		String[] segments = path.split("/");
		if (path.equals("/rest/v1/leads.json") && method.equals("GET"))
		{
			String filterType = q.get("filterType");
			if (filterType == null)
				throw new RestError("1003", "filterType not specified");
			List<String> values = List.of(q.getOrDefault("filterValues", "").split(","));
			List<MarketoStore.Lead> leads = new ArrayList<MarketoStore.Lead>();
			for (MarketoStore.Lead lead : store.leads)
			{
				if (field(lead, filterType) != null && values.contains(field(lead, filterType)))
					leads.add(lead);
			}
			page(leads, q, out, result, null);
		}
		else if (segments.length == 6 && path.startsWith("/rest/v1/list/") && segments[5].equals("leads.json"))
			page(members(list(segments[4])), q, out, result, null);
		else if (segments.length == 6 && path.startsWith("/rest/v1/leads/programs/"))
			page(members(programs.get(segments[5].replace(".json", ""))), q, out, result, "membership");
		else if (path.equals("/rest/v1/leads.json") && method.equals("DELETE"))
		{
			for (JsonNode in : input(body))
			{
				MarketoStore.Lead lead = store.findLead(in.path("id").asInt(), null);
				ObjectNode r = result.addObject();
				r.put("id", in.path("id").asInt());
				if (lead == null)
					skip(r, "1004", "Lead not found");
				else
				{
					store.leads.remove(lead);
					store.addChange(lead.id, "Delete Lead", "");
					r.put("status", "deleted");
				}
			}
		}
		else if (path.equals("/rest/v1/leads.json") && method.equals("POST"))
		{
			JsonNode req = json.readTree(body);
			for (JsonNode in : input(body))
			{
				Map<String, String> row = new LinkedHashMap<String, String>();
				in.fields().forEachRemaining(e -> row.put(e.getKey(), e.getValue().asText()));
				upsert(row, req.path("action").asText("createOrUpdate"), req.path("lookupField").asText("email"),
					req.path("listId").asText(null), req.path("programId").asText(null), result.addObject());
			}
		}
		else if (path.equals("/rest/v1/activities/pagingtoken.json"))
			out.put("nextPageToken", encode(since(q.get("sinceDatetime")) + "|0"));
		else if (path.equals("/rest/v1/activities.json") || path.equals("/rest/v1/activities/leadchanges.json"))
			activities(q, out, result, path.contains("leadchanges"));
		else if (path.equals("/bulk/v1/leads.json") && method.equals("POST"))
			result.add(importLeads(multipart(body, type)));
		else if (segments.length == 6 && path.startsWith("/bulk/v1/leads/batch/"))
		{
			int id = Integer.parseInt(segments[5].replace(".json", ""));
			if (id < 1 || id > batches.size())
				throw new RestError("1003", "Import " + id + " not found");
			result.add(batches.get(id - 1));
		}
		else if (segments.length == 7 && path.startsWith("/bulk/v1/leads/batch/") && segments[6].equals("failures.json"))
		{
			int id = Integer.parseInt(segments[5]);
			if (id < 1 || id > failures.size())
				throw new RestError("1003", "Import " + id + " not found");
			out.removeAll();
			out.put("csv", failures.get(id - 1));
			return out;
		}
		else
			return null;
		if (result.size() > 0)
			out.set("result", result);
		return out;
	}

	private void upsert(Map<String, String> row, String action, String lookupField, String listId, String programId, ObjectNode r)
	{
		String key = field(row, lookupField);
		MarketoStore.Lead lead = null;
		for (MarketoStore.Lead l : store.leads)
		{
			if (key != null && key.length() > 0 && key.equalsIgnoreCase(field(l, lookupField)))
				lead = l;
		}
		if (lead == null && (action.equals("updateOnly") || lookupField.equalsIgnoreCase("id")))
		{
			skip(r, "1004", "Lead not found");
			return;
		}
		if (lead != null && action.equals("createOnly"))
		{
			r.put("id", lead.id);
			skip(r, "1005", "Lead already exists");
			return;
		}
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : row.entrySet())
		{
			if (!e.getKey().equalsIgnoreCase("id") && !e.getKey().equalsIgnoreCase("email"))
				attributes.put(lead == null ? e.getKey() : name(lead, e.getKey()), e.getValue());
		}
		MarketoStore.Lead[] out = new MarketoStore.Lead[1];
		boolean created = store.syncLead(lead == null ? null : lead.id, field(row, "email") != null ? field(row, "email") : lead == null ? null : lead.email, attributes, out);
		r.put("id", out[0].id);
		r.put("status", created ? "created" : "updated");
		List<Integer> list = listId == null ? null : list(listId);
		if (list != null)
			list.add(out[0].id);
		if (programId != null)
			programs.computeIfAbsent(programId, k -> new ArrayList<Integer>()).add(out[0].id);
	}

	private ObjectNode importLeads(Map<String, String> parts)
	{
		String[] lines = parts.getOrDefault("file", "").split("\r?\n");
		String[] head = lines[0].split(",");
		String lookup = parts.getOrDefault("lookupField", "email");
		StringBuilder failed = new StringBuilder(lines[0] + ",Import Failure Reason\n");
		int done = 0, bad = 0;
		for (int i = 1; i < lines.length; i++)
		{
			if (lines[i].trim().length() == 0)
				continue;
			String[] cells = lines[i].split(",", -1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int c = 0; c < head.length && c < cells.length; c++)
				row.put(head[c].trim(), cells[c].trim());
			ObjectNode r = json.createObjectNode();
			if (field(row, lookup) == null || field(row, lookup).length() == 0)
				skip(r, "1003", "Value for " + lookup + " is missing");
			else
				upsert(row, "createOrUpdate", lookup, parts.get("listId"), null, r);
			if (r.has("reasons"))
			{
				bad++;
				failed.append(lines[i]).append(",").append(r.path("reasons").get(0).path("message").asText()).append("\n");
			}
			else
				done++;
		}
		ObjectNode batch = json.createObjectNode();
		batch.put("batchId", batches.size() + 1);
		batch.put("importId", String.valueOf(batches.size() + 1));
		// The import is processed within the request and always reports Complete here. In Marketo,
		// bulk imports run asynchronously and report Queued or Importing until they finish.
		batch.put("status", "Complete");
		batch.put("numOfLeadsProcessed", done);
		batch.put("numOfRowsFailed", bad);
		batch.put("numOfRowsWithWarning", 0);
		batches.add(batch);
		failures.add(failed.toString());
		return batch;
	}

	private void activities(Map<String, String> q, ObjectNode out, ArrayNode result, boolean changes) throws RestError
	{
		String[] state = decode(q.get("nextPageToken")).split("\\|");
		if (state.length != 2)
			throw new RestError("1003", "Invalid nextPageToken");
		long since = Long.parseLong(state[0]);
		int last = Integer.parseInt(state[1]);
		List<String> types = q.containsKey("activityTypeIds") ? List.of(q.get("activityTypeIds").split(",")) : null;
		String wanted = "," + q.getOrDefault("fields", "").toLowerCase() + ",";
		if (changes && wanted.length() == 2)
			throw new RestError("1003", "Invalid value for fields");
		int size = batchSize(q);
		boolean more = false;
		for (MarketoStore.LeadChange c : store.leadChanges)
		{
			ObjectNode a = activity(c);
			if (c.id <= last || c.createdAt.toEpochMilli() < since)
				continue;
			if (changes ? !a.has("fields") || !wanted.contains("," + a.path("fields").get(0).path("name").asText().toLowerCase() + ",")
				: types != null && !types.contains(a.path("activityTypeId").asText()))
				continue;
			if (result.size() == size)
			{
				more = true;
				break;
			}
			result.add(a);
			last = c.id;
		}
		out.put("nextPageToken", encode(since + "|" + last));
		out.put("moreResult", more);
	}

	private void page(List<MarketoStore.Lead> leads, Map<String, String> q, ObjectNode out, ArrayNode result, String membership) throws RestError
	{
		int start = q.containsKey("nextPageToken") ? Integer.parseInt(decode(q.get("nextPageToken"))) : 0;
		int size = batchSize(q);
		String[] fields = q.containsKey("fields") ? q.get("fields").split(",") : DEFAULT_FIELDS;
		for (int i = start; i < leads.size() && i < start + size; i++)
		{
			ObjectNode r = result.addObject();
			for (String f : fields)
			{
				if (f.trim().equalsIgnoreCase("id"))
					r.put("id", leads.get(i).id);
				else
					r.put(f.trim(), field(leads.get(i), f.trim()));
			}
			if (membership != null)
				r.putObject(membership).put("progressionStatus", "Member");
		}
		if (start + size < leads.size())
			out.put("nextPageToken", encode(String.valueOf(start + size)));
	}

	private static int batchSize(Map<String, String> q) throws RestError
	{
		int size = Integer.parseInt(q.getOrDefault("batchSize", "300"));
		if (size < 1)
			throw new RestError("1003", "Invalid value for batchSize: " + size);
		return size;
	}

	/** The leads of a list or program; a static list's id is its place among the lists, from 1. */
	private List<MarketoStore.Lead> members(List<Integer> ids)
	{
		List<MarketoStore.Lead> leads = new ArrayList<MarketoStore.Lead>();
		for (MarketoStore.Lead l : store.leads)
		{
			if (ids != null && ids.contains(l.id))
				leads.add(l);
		}
		return leads;
	}

	private List<Integer> list(String id)
	{
		List<List<Integer>> lists = new ArrayList<List<Integer>>(store.staticLists.values());
		int n = Integer.parseInt(id);
		return n < 1 || n > lists.size() ? null : lists.get(n - 1);
	}

	/** A lead change as a REST activity; a data change lists its field. */
	private ObjectNode activity(MarketoStore.LeadChange c)
	{
		ObjectNode a = json.createObjectNode();
		a.put("id", c.id);
		a.put("leadId", c.leadId);
		a.put("activityDate", c.createdAt.toString());
		a.put("activityTypeId", TYPES.getOrDefault(c.activityType, 0));
		a.put("primaryAttributeValue", c.attributes.getOrDefault("Attribute Name", c.assetName));
		if (c.attributes.containsKey("Attribute Name"))
		{
			ObjectNode f = a.putArray("fields").addObject();
			f.put("name", c.attributes.get("Attribute Name"));
			f.put("newValue", c.attributes.get("New Value"));
			f.put("oldValue", c.attributes.get("Old Value"));
		}
		ArrayNode list = a.putArray("attributes");
		for (Map.Entry<String, String> e : c.attributes.entrySet())
			list.addObject().put("name", e.getKey()).put("value", e.getValue());
		return a;
	}

	private JsonNode input(byte[] body) throws Exception
	{
		JsonNode in;
		try
		{
			in = json.readTree(body).path("input");
		}
		catch (IOException e)
		{
			throw new RestError("609", "Invalid JSON");
		}
		if (!in.isArray())
			throw new RestError("1003", "input is required");
		return in;
	}

	private static String field(Map<String, String> row, String name)
	{
		for (Map.Entry<String, String> e : row.entrySet())
		{
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		}
		return null;
	}

	private String field(MarketoStore.Lead lead, String name)
	{
		if (name.equalsIgnoreCase("id"))
			return String.valueOf(lead.id);
		if (name.equalsIgnoreCase("email"))
			return lead.email;
		if (name.equalsIgnoreCase("updatedAt"))
			return lead.updatedAt.toString();
		if (name.equalsIgnoreCase("createdAt"))
		{
			for (MarketoStore.LeadChange c : store.leadChanges)
			{
				if (c.leadId == lead.id)
					return c.createdAt.toString();
			}
		}
		return field(lead.attributes, name);
	}

	/** The name a lead already keeps an attribute under, whatever its case. */
	private static String name(MarketoStore.Lead lead, String name)
	{
		for (String n : lead.attributes.keySet())
		{
			if (n.equalsIgnoreCase(name))
				return n;
		}
		return name;
	}

	private static void skip(ObjectNode r, String code, String message)
	{
		r.put("status", "skipped");
		ObjectNode reason = r.putArray("reasons").addObject();
		reason.put("code", code);
		reason.put("message", message);
	}

	private static long since(String text) throws RestError
	{
		try
		{
			if (text.length() <= 10)
				return LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
			return OffsetDateTime.parse(text.replace("-00:00", "+00:00")).toInstant().toEpochMilli();
		}
		catch (Exception e)
		{
			throw new RestError("1003", "Invalid value for sinceDatetime: " + text);
		}
	}

	private static String encode(String text)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String token) throws RestError
	{
		try
		{
			return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new RestError("1003", "Invalid nextPageToken");
		}
	}

	/** Form fields, a repeated name joined with ','. */
	static Map<String, String> form(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (text == null)
			return map;
		for (String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.merge(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8), (x, y) -> x + "," + y);
		}
		return map;
	}

	private static Map<String, String> multipart(byte[] body, String type)
	{
		Map<String, String> parts = new HashMap<String, String>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : new String(body, StandardCharsets.UTF_8).split(boundary))
		{
			int name = part.indexOf("name=\"");
			int data = part.indexOf("\r\n\r\n");
			if (name < 0 || data < 0)
				continue;
			String value = part.substring(data + 4);
			parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return parts;
	}

	private String error(String code, String message)
	{
		ObjectNode out = json.createObjectNode();
		out.put("requestId", UUID.randomUUID().toString().substring(0, 8));
		out.put("success", false);
		ObjectNode e = out.putArray("errors").addObject();
		e.put("code", code);
		e.put("message", message);
		return out.toString();
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(bytes);
		}
	}

	static class RestError extends Exception
	{
		final String code;

		RestError(String code, String message)
		{
			super(message);
			this.code = code;
		}
	}
}
