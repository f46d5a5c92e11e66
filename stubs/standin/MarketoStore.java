/*
 * Holds leads, static lists, custom objects, tags, channels, campaigns and lead changes in plain
 * lists and insertion-ordered maps. Its synchronized methods look records up or upsert them, and
 * each lead sync or campaign request appends change records numbered in order from 1.
 */
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the Marketo stand-in keeps in memory: leads, static lists, custom objects, tags, channels,
 * campaigns and lead changes. Changing a lead or requesting a campaign records a lead change.
 */
public class MarketoStore {
    private static final String API = "Web service API";

    public static class Lead {
        public int id;
        public String email;
        public Map<String, String> attributes = new LinkedHashMap<>();
        public Instant updatedAt;
    }

    public static class MObject {
        public String type;
        public int id;
        public Map<String, String> attributes = new LinkedHashMap<>();
    }

    public static class Campaign {
        public int id;
        public String name;
        public String description;
        public String source;
    }

    public static class LeadChange {
        public int id;
        public int leadId;
        public Instant createdAt;
        public String activityType;
        public String assetName;
        public Map<String, String> attributes = new LinkedHashMap<>();
    }

    public final List<Lead> leads = new ArrayList<>();
    public final Map<String, List<Integer>> staticLists = new LinkedHashMap<>();
    public final List<MObject> mobjects = new ArrayList<>();
    public final Map<String, List<String>> tags = new LinkedHashMap<>();
    public final Map<String, List<String>> channels = new LinkedHashMap<>();
    public final List<Campaign> campaigns = new ArrayList<>();
    public final List<LeadChange> leadChanges = new ArrayList<>();

    public synchronized Lead findLead(Integer id, String email) {
        for (Lead l : leads) {
            if ((id != null && l.id == id) || (id == null && email != null && email.equalsIgnoreCase(l.email))) {
                return l;
            }
        }
        return null;
    }

    /**
     * Creates or updates a lead (found by id, else by email) and records the change; true when created.
     */
    public synchronized boolean syncLead(Integer id, String email, Map<String, String> attributes, Lead[] out) {
        Lead l = findLead(id, email);
        boolean created = l == null;
        if (created) {
            l = new Lead();
            l.id = id != null ? id : leads.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            leads.add(l);
            addChange(l.id, "New Lead", API, "Source Type", API);
        }
        if (email != null && !email.equals(l.email)) {
            addChange(l.id, "Change Data Value", API, "Attribute Name", "Email", "Old Value", String.valueOf(l.email), "New Value", email);
            l.email = email;
        }
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            String old = l.attributes.put(e.getKey(), e.getValue());
            if (!e.getValue().equals(old)) {
                addChange(l.id, "Change Data Value", API, "Attribute Name", e.getKey(), "Old Value", String.valueOf(old), "New Value", e.getValue());
            }
        }
        l.updatedAt = Instant.now();
        out[0] = l;
        return created;
    }

    public synchronized void addChange(int leadId, String type, String asset, String... pairs) {
        LeadChange c = new LeadChange();
        c.id = leadChanges.size() + 1;
        c.leadId = leadId;
        c.createdAt = Instant.now();
        c.activityType = type;
        c.assetName = asset;
        for (int i = 0; i < pairs.length; i += 2) {
            c.attributes.put(pairs[i], pairs[i + 1]);
        }
        leadChanges.add(c);
    }

    public synchronized MObject syncMObject(String type, Integer id, Map<String, String> attributes) {
        for (MObject o : mobjects) {
            if (id != null && o.id == id && o.type.equalsIgnoreCase(type)) {
                o.attributes.putAll(attributes);
                return o;
            }
        }
        MObject o = new MObject();
        o.type = type;
        o.id = id != null ? id : mobjects.size() + 1;
        o.attributes.putAll(attributes);
        mobjects.add(o);
        return o;
    }

    public synchronized Campaign addCampaign(String name, String description, String source) {
        Campaign c = new Campaign();
        c.id = campaigns.size() + 1;
        c.name = name;
        c.description = description;
        c.source = source;
        campaigns.add(c);
        return c;
    }
}
