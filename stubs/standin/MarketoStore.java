package standin;
import java.util.*;
import com.fasterxml.jackson.databind.node.*;
public class MarketoStore {
  public List<Map<String,String>> leads = new ArrayList<>();
  public Map<String,List<String>> lists = new HashMap<>(), programs = new HashMap<>();
  public List<ObjectNode> activities = new ArrayList<>();
  int id = 0;
  public int nextId(){ return ++id; }
  public Map<String,String> find(String f, String v){ for (Map<String,String> l: leads) for (Map.Entry<String,String> e: l.entrySet()) if (e.getKey().equalsIgnoreCase(f) && v.equalsIgnoreCase(e.getValue())) return l; return null; }
  public String fieldName(String n){ return n; }
  public void activity(Map<String,String> lead, int type, String primary, String[] change){
    ObjectNode a = JsonNodeFactory.instance.objectNode(); a.put("id", activities.size()+1); a.put("leadId", Integer.parseInt(lead.get("id"))); a.put("activityDate", java.time.Instant.now().toString()); a.put("activityTypeId", type); a.put("primaryAttributeValue", primary);
    if (change != null) { ObjectNode f = a.putArray("fields").addObject(); f.put("name", change[0]); f.put("newValue", change[1]); f.put("oldValue", change[2]); }
    a.putArray("attributes").addObject().put("name","Source").put("value","Web service API");
    activities.add(a); }
}
