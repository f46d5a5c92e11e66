/*
 * Builds one JSON object across many put calls. Each call walks its path from the root, reusing or
 * creating objects and arrays on the way. toString serialises the whole tree.
 */
package JaldaTix;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds a JSON body from "/json/..." paths; a step "Name[n]" is item n of the array its parent
 * names, so "/json/input/Row[1]/email" writes {"input":[{},{"email":...}]}.
 */
public class JsonWriter
{
	private ObjectNode root = JsonNodeFactory.instance.objectNode();

	public void put(String path, String value, JsonValueType type)
	{
		// "/json" is stripped only as a prefix. The leading "/" still leaves an empty first step,
		// which is skipped below.
		String[] steps = path.substring(path.indexOf("/json") == 0 ? 5 : 0).split("/");
		String name = null;
		JsonNode parent = root;
		for (int i = 0; i < steps.length; i++)
		{
			String step = steps[i];
			if (step.length() == 0)
				continue;
			int bracket = step.indexOf('[');
			// The text before "[" is ignored; the item goes into the array named by the step
			// before it.
			if (bracket > 0 && name != null)
			{
				// the parent names an array; this step is one of its items
				ObjectNode object = (ObjectNode) parent;
				ArrayNode array = object.get(name) instanceof ArrayNode ? (ArrayNode) object.get(name) : object.putArray(name);
				// A non-numeric index falls back to 0.
				int index = ValueUtils.toInt(step.substring(bracket + 1, step.indexOf(']')), 0);
				// The array is padded with empty objects until the index exists. Row[2] on an
				// empty array adds three objects.
				while (array.size() <= index)
					array.addObject();
				parent = array.get(index);
				name = null;
				continue;
			}
			if (name != null)
			{
				ObjectNode object = (ObjectNode) parent;
				// An existing object is reused so sibling paths merge; anything else under that
				// name is replaced by a new object.
				parent = object.get(name) instanceof ObjectNode ? object.get(name) : object.putObject(name);
			}
			name = step;
		}
		((ObjectNode) parent).put(name, value);
	}

	public String toString()
	{
		return root.toString();
	}
}
