package JaldaTix;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * An item is a JSON object of its fields; a field of several values is an array. read takes the
 * next object of the reader, so objects written one after another are read in turn.
 */
class JsonFormatHandler extends FormatHandler
{
  private InputStreamReader source = null;
  private JsonReader parser = null;

  public void init()
  {
    source = null;
    parser = null;
  }

  public void read(InputStreamReader reader)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      if (reader != source) {
        parser = new JsonReader(reader);
        source = reader;
      }
      for (Map.Entry<String, JsonElement> field : JsonParser.parseReader(parser).getAsJsonObject().entrySet()) {
        if (field.getValue().isJsonArray()) {
          for (JsonElement value : field.getValue().getAsJsonArray())
            item.add(field.getKey(), value.getAsString());
        }
        else
          item.add(field.getKey(), field.getValue().getAsString());
      }
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to read the item from the file: " + ValueUtils.errorMessage(e));
    }
  }

  public void write(OutputStreamWriter writer)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      JsonWriter out = new JsonWriter(writer);
      out.beginObject();
      for (String name : item.getNames()) {
        out.name(name);
        if (item.count(name) == 1)
          out.value(item.getValue(name, 0));
        else {
          out.beginArray();
          for (int i = 0; i < item.count(name); i++)
            out.value(item.getValue(name, i));
          out.endArray();
        }
      }
      out.endObject();
      out.flush();
      writer.write("\n");
      writer.flush();
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to write the item: " + ValueUtils.errorMessage(e));
    }
  }
}
