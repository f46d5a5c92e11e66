/*
 * These tests run QueryOperation against a local MarketoServer on a free port, which accepts user1
 * with key "secret". Its store is seeded once before all tests with three leads, a static list,
 * two opportunities, tags, channels and campaigns. Each run call builds the connection and
 * statement sections plus the table's inputs, then asserts on the rows returned or on the store
 * afterwards. The tests share the store, and some write to it: lead 3, opportunity 1, new leads
 * and campaign requests. So the campaign test counts lead changes from the size it finds rather
 * than from zero.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.MarketoServer;
import standin.MarketoStore;

class SoapOperationsTest {
    /**
     * server.store is the live data the server answers from, so tests seed it and check writes
     * directly without another request.
     */
    static MarketoServer server;
    static MarketoStore store;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and soapEndpoint and getPort report it
        // afterwards.
        server = MarketoServer.start(0, "user1", "secret");
        store = server.store;
        for (String[] l : new String[][]{{"a@x.com", "Ann"}, {"b@x.com", "Bob"}, {"c@x.com", "Cy"}}) {
            // A null id lets the store assign ids in insertion order; the assertions rely on Ann
            // being 1, Bob 2 and Cy 3. The one-slot array only receives the synced lead.
            store.syncLead(null, l[0], Map.of("FirstName", l[1], "Company", "Acme"), new MarketoStore.Lead[1]);
        }
        // VIP holds only lead 2. As the sole static list, it is the one StaticListId<EQ>1 refers
        // to.
        store.staticLists.put("VIP", List.of(2));
        store.syncMObject("Opportunity", null, Map.of("Name", "Deal1", "Amount", "10"));
        // The opportunities get ids 1 and 2 in this order, and Amount<GT>15 later selects only the
        // second.
        store.syncMObject("Opportunity", null, Map.of("Name", "Deal2", "Amount", "20"));
        store.tags.put("Region", List.of("East", "West"));
        store.tags.put("Tier", List.of("Gold"));
        store.channels.put("Webinar", List.of("Registered", "Attended"));
        store.channels.put("Email", List.of("Sent"));
        // Welcome and Nurture are expected back in this order.
        store.addCampaign("Welcome", "First mail", "MKTOWS");
        store.addCampaign("Nurture", "Drip", "MKTOWS");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs QueryOperation as the driver joins it: the table's inputs from the schema, the statement's sections. */
    static Record[] run(String table, String kind, String key, Map<String, String> args, Map<String, String> update, Map<String, String> where) throws ConnectorException {
        Record conn = new Record();
        conn.set("UserID", "user1");
        // The key the request is signed with; passing "wrong" makes the server refuse it.
        conn.set("EncryptionKey", key);
        conn.set("SOAPEndpoint", server.soapEndpoint());
        Hashtable<String, Record> sections = new Hashtable<String, Record>();
        sections.put("_connection", conn);
        sections.put("_query", rec(Map.of("Table", table)));
        sections.put("_update", rec(update));
        sections.put("_where", rec(where));
        RequestContext ctx = new RequestContext(conn);
        // The lambda looks up section names in the table and gives null for any name not put here.
        ctx.setService("language.service", (ServiceContainer) sections::get);
        // The table's declared inputs for this kind (select, update or insert) come first, and the
        // test's args are added after them.
        Record inputs = ColumnsQuery.getTableInputs(null, table, kind);
        inputs.addAll(rec(args));
        return ctx.invokeForRecords(new QueryOperation(), inputs);
    }

    static Record rec(Map<String, String> m) {
        Record r = new Record();
        // Map.of has no fixed order, so tests tell rows apart with #n suffixes, not by field
        // order.
        m.forEach(r::set);
        return r;
    }

    static String col(Record[] rows, String name) {
        StringBuilder sb = new StringBuilder();
        for (Record r : rows) {
            // A missing field appends "null", which is why absent attributes show as "null" in
            // expectations.
            sb.append(sb.length() > 0 ? "," : "").append(r.get(name));
        }
        return sb.toString();
    }

    @Test
    void getMultipleLeadsPagesWithBatchSizeMaxOutputItemsAndRowsNext() throws Exception {
        Record[] first = run("Leads", "select", "secret", Map.of("BatchSize", "2", "SOAPWhere", "Id<EQ>1|2|3"), Map.of(), Map.of());
        // With BatchSize 2, the three matching leads give a first page of leads 1 and 2.
        assertEquals("1,2", col(first, "Id"));
        assertEquals("Ann,Bob", col(first, "FirstName"));
        assertEquals("2|2", first[1].get("rows@next"));
        // Passing back the rows@next value of the last row resumes at lead 3, and that final page
        // has no rows@next.
        Record[] rest = run("Leads", "select", "secret", Map.of("BatchSize", "2", "rows@next", "2|2", "SOAPWhere", "Id<EQ>1|2|3"), Map.of(), Map.of());
        assertEquals("3", col(rest, "Id"));
        assertNull(rest[0].get("rows@next"));

        // MaxOutputItems 2 also stops at two rows, but here the continuation value sits on the
        // first row and the last row has none.
        Record[] limited = run("Leads", "select", "secret", Map.of("MaxOutputItems", "2", "SOAPWhere", "Id<EQ>1|2|3"), Map.of(), Map.of());
        assertEquals("1,2", col(limited, "Id"));
        assertEquals("1|2", limited[0].get("rows@next"));
        assertNull(limited[1].get("rows@next"));

        // Only Id and Company are requested, so FirstName is absent and col prints "null" for both
        // rows.
        Record[] byKey = run("Leads", "select", "secret", Map.of("SOAPWhere", "Id<EQ>1|3", "SOAPIncludeAttributes", "Id;Company", "GetLeadIdsForRest", "false"), Map.of(), Map.of());
        assertEquals("1,3", col(byKey, "Id"));
        assertEquals("null,null", col(byKey, "FirstName"));
        assertEquals("Acme,Acme", col(byKey, "Company"));
        assertEquals("2", col(run("Leads", "select", "secret", Map.of("SOAPWhere", "StaticListName<EQ>VIP"), Map.of(), Map.of()), "Id"));
    }

    @Test
    void syncMultipleLeadsSendsChangedWritableAttributes() throws Exception {
        // "True" is stored as "true", and the unknown column "Nope" never reaches the lead.
        Record[] rows = run("Leads", "update", "secret", Map.of("Id", "3"), Map.of("LastName", "Doe", "Unsubscribed", "True", "Nope", "x"), Map.of());
        assertEquals("3", col(rows, "Id"));
        MarketoStore.Lead lead = store.findLead(3, null);
        assertEquals("Doe", lead.attributes.get("LastName"));
        assertEquals("true", lead.attributes.get("Unsubscribed"));
        assertFalse(lead.attributes.containsKey("Nope"));

        // The #1 and #2 suffixes split the update section into two new leads; FirstName#2 belongs
        // only to the second.
        Record[] created = run("Leads", "insert", "secret", Map.of(), Map.of("Email#1", "n1@x.com", "Email#2", "n2@x.com", "FirstName#2", "Neo"), Map.of());
        assertEquals(2, created.length);
        assertEquals("Neo", store.findLead(null, "n2@x.com").attributes.get("FirstName"));
    }

    @Test
    void mObjectsAreReadPagedAndSynced() throws Exception {
        Record[] page = run("Opportunities", "select", "secret", Map.of("BatchSize", "1"), Map.of(), Map.of());
        assertEquals("Deal1", col(page, "Name"));
        // One opportunity per page; its rows@next value fetches Deal2 next.
        assertEquals("1|1", page[0].get("rows@next"));
        assertEquals("Deal2", col(run("Opportunities", "select", "secret", Map.of("BatchSize", "1", "rows@next", "1|1"), Map.of(), Map.of()), "Name"));
        assertEquals("2", col(run("Opportunities", "select", "secret", Map.of("SOAPWhere", "Amount<GT>15"), Map.of(), Map.of()), "Id"));

        run("Opportunities", "update", "secret", Map.of("Id", "1"), Map.of("Stage", "Won", "IsWon", "TRUE"), Map.of());
        assertEquals("Won", store.mobjects.get(0).attributes.get("Stage"));
        // "TRUE" is stored as "true", as with lead booleans.
        assertEquals("true", store.mobjects.get(0).attributes.get("IsWon"));
    }

    @Test
    void tagsChannelsAndCampaigns() throws Exception {
        Record[] tags = run("Tags", "select", "secret", Map.of(), Map.of(), Map.of());
        assertEquals("Region,Tier", col(tags, "Type"));
        // Values and Statuses join each list with commas, in insertion order.
        assertEquals("East,West", tags[0].get("Values"));
        Record[] channels = run("Channels", "select", "secret", Map.of(), Map.of(), Map.of());
        assertEquals("Webinar,Email", col(channels, "Name"));
        assertEquals("Registered,Attended", channels[0].get("Statuses"));
        assertEquals("Welcome,Nurture", col(run("Campaigns", "select", "secret", Map.of(), Map.of(), Map.of()), "Name"));

        int before = store.leadChanges.size();
        // The names in the where section match regardless of case, "leadid" holds a comma list
        // giving one change per lead, and the extra "Other" key does not cause a failure.
        Record[] done = run("Campaigns", "update", "secret", Map.of(), Map.of(), Map.of("campaignname", "Nurture", "leadid", "1,2", "Other", "x"));
        assertEquals("true", done[0].get("success"));
        // Two leads were named, so exactly two changes are added, the first of type Request
        // Campaign.
        assertEquals(before + 2, store.leadChanges.size());
        assertEquals("Request Campaign", store.leadChanges.get(before).activityType);
        assertEquals("true", run("Campaigns", "update", "secret", Map.of(), Map.of(), Map.of("CampaignName", "Welcome", "LeadId", "3"))[0].get("success"));
        // The Welcome request for lead 3 is the third change after before.
        assertEquals("Welcome", store.leadChanges.get(before + 2).assetName);
    }

    @Test
    void leadChangesByEachFilter() throws Exception {
        Record[] all = run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "LeadId<EQ>1"), Map.of(), Map.of());
        // Lead 1's history starts with its creation, and its attribute sync follows as Change Data
        // Value.
        assertEquals("New Lead", all[0].get("ActivityType"));
        assertEquals("Change Data Value", all[1].get("ActivityType"));
        // activityattributes holds the change as name=value text, and the new value also appears
        // in its own NewValue column.
        Record ann = Arrays.stream(all).filter(r -> String.valueOf(r.get("activityattributes")).contains("New Value=Ann")).findFirst().get();
        assertEquals("Ann", ann.get("NewValue"));

        Record[] paged = run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "Email<EQ>a@x.com", "MaxOutputItems", "1"), Map.of(), Map.of());
        assertEquals(1, paged.length);
        assertEquals("a@x.com", paged[0].get("email"));
        // Paging one row at a time with rows@next "1|1" must return the same second change as the
        // unpaged query.
        assertEquals(all[1].get("Id"), run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "LeadId<EQ>1", "BatchSize", "1", "rows@next", "1|1"), Map.of(), Map.of())[0].get("Id"));

        for (String filter : new String[]{"StaticListName<EQ>VIP", "StaticListId<EQ>1"}) {
            Record[] vip = run("LeadChanges", "select", "secret", Map.of("SOAPWhere", filter), Map.of(), Map.of());
            // A static list filter by name and by its id 1 both narrow the changes to VIP's only
            // member, lead 2.
            assertTrue(vip.length > 0 && Arrays.stream(vip).allMatch(r -> r.get("MktPersonId").equals("2")), filter);
        }
        // A start date far in the future leaves no change to return.
        assertEquals(0, run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "OldestCreatedAt<EQ>2999-01-01T00:00:00Z"), Map.of(), Map.of()).length);
        Record[] named = run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "LeadId<EQ>2", "ActivityType", "New Lead"), Map.of(), Map.of());
        assertEquals("New Lead", col(named, "ActivityType"));
        // Filters are separated by ';' and excluded activity names by '|'. Removing New Lead and
        // Request Campaign leaves only data changes.
        Record[] excluded = run("LeadChanges", "select", "secret", Map.of("SOAPWhere", "LeadId<EQ>2;ExcludeActivities<EQ>New Lead|Request Campaign"), Map.of(), Map.of());
        assertTrue(excluded.length > 0 && Arrays.stream(excluded).allMatch(r -> r.get("ActivityType").equals("Change Data Value")));
    }

    @Test
    void leadChangesRejectBadFiltersAndParseAGivenResponse() throws Exception {
        // Each pair is a filter and the text its error message must contain: LeadId only with '=',
        // LeadId and Email together, ActivityNameFilter and ExcludeActivities together, and an
        // unknown column.
        for (String[] c : new String[][]{{"LeadId<GT>1", "LeadId must be specified using the '=' operator"},
                {"LeadId<EQ>1;Email<EQ>a@x.com", "LeadId and Email cannot both"},
                {"ActivityNameFilter<EQ>A;ExcludeActivities<EQ>B", "ActivityNameFilter and ExcludeActivities cannot both"},
                {"Color<EQ>red", "Invalid filter columns specified: Color"}}) {
            ConnectorException e = assertThrows(ConnectorException.class,
                    () -> run("LeadChanges", "select", "secret", Map.of("SOAPWhere", c[0]), Map.of(), Map.of()));
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
        }
        String xml = "<Envelope><Body><successGetLeadChanges><result><remainingCount>0</remainingCount><leadChangeRecordList>"
                + "<leadChangeRecord><id>9</id><activityType>Visit</activityType><activityAttributes><attribute><attrName>Campaign</attrName>"
                + "<attrValue>a,b</attrValue></attribute></activityAttributes></leadChangeRecord><leadChangeRecord><id>10</id><activityType/><activityAttributes>"
                + "<attribute><attrName>Campaign</attrName><attrValue>c</attrValue></attribute></activityAttributes></leadChangeRecord></leadChangeRecordList></result></successGetLeadChanges></Body></Envelope>";
        RequestContext ctx = new RequestContext(new Record());
        // MarketoActivitiesQuery here parses the given ResponseXML without calling the server.
        // colAPIName# and colName# map the attribute Campaign to an output column of the same
        // name.
        Record[] rows = ctx.invokeForRecords(new MarketoActivitiesQuery(), rec(Map.of("ResponseXML", xml, "colAPIName#", "Campaign", "colName#", "Campaign")));
        assertEquals("9,10", col(rows, "id"));
        // Inside activityattributes a comma in a value is written as %2C, while the mapped
        // Campaign column keeps "a,b". The second record's empty activityType does not stop its
        // parsing.
        assertEquals("Campaign=a%2Cb", rows[0].get("activityattributes"));
        assertEquals("a,b", rows[0].get("Campaign"));
        assertEquals("Campaign=c", rows[1].get("activityattributes"));
    }

    @Test
    void refusedSignatureAndHttpFailureReachTheCaller() {
        // A wrong key on Tags surfaces the server's "Authentication failed" text in the message.
        ConnectorException e = assertThrows(ConnectorException.class, () -> run("Tags", "select", "wrong", Map.of(), Map.of(), Map.of()));
        assertTrue(e.getMessage().contains("Authentication failed"), e.getMessage());
        e = assertThrows(ConnectorException.class, () -> run("LeadChanges", "select", "wrong", Map.of(), Map.of(), Map.of()));
        // The same refusal during LeadChanges is reported under the code MarketoOpsActivities
        // instead.
        assertEquals("MarketoOpsActivities", e.getCode());
        // A SOAPEndpoint input overrides the connection's endpoint. A path the server does not
        // serve gives a 404, and that status must appear in the message.
        e = assertThrows(ConnectorException.class, () -> run("Campaigns", "select", "secret", Map.of("SOAPEndpoint", "http://127.0.0.1:" + server.getPort() + "/none"), Map.of(), Map.of()));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }
}
