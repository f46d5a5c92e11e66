/*
 * Reads and writes one record item at a time as JSON through a shared Jackson ObjectMapper. read
 * keeps one parser per reader, so repeated calls on the same reader return successive top-level
 * objects, and it flattens nested values into named fields. write emits the item as one object
 * followed by a newline. init clears the remembered reader, so the next read starts a new parser.
 */
package JaldaTix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * An item is a JSON object of its fields; a field of several values is an array. read takes the
 * next object of the reader, so objects written one after another are read in turn.
 */
class JsonFormatHandler extends FormatHandler
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Reader seen by the last read; reusing it keeps the parser's position between items.
   */
  private InputStreamReader source = null;
  private JsonParser parser = null;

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
      // Compared by identity, so any other reader object starts a fresh parser.
      if (reader != source) {
        parser = MAPPER.createParser(reader);
        source = reader;
      }
      JsonNode node = MAPPER.readTree(parser);
      // readTree gives null once the input has no more content, which ends the items with an
      // EOFException wrapped below.
      if (node == null)
        throw new EOFException("no item is left.");
      for (Map.Entry<String, JsonNode> field : node.properties())
        readValue(item, field.getKey(), field.getValue());
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to read the item from the file: " + ValueUtils.errorMessage(e));
    }
  }

  /**
   * Adds each value of an array, the fields of an object under their names joined with "_" to its
   * own, lower case, and null as an empty value.
   */
  private static void readValue(Record item, String name, JsonNode value)
  {
    if (value.isArray()) {
      for (JsonNode v : value)
        readValue(item, name, v);
    }
    else if (value.isObject()) {
      // For {"a":{"B":1,"c":[2,3]}} this adds a_b = "1", then a_c = "2" and a_c = "3".
      for (Map.Entry<String, JsonNode> field : value.properties())
        readValue(item, name + "_" + field.getKey(), field.getValue());
    }
    else
      item.add(name.toLowerCase(), value.isNull() ? "" : value.asText());
  }

  public void write(OutputStreamWriter writer)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      JsonGenerator out = MAPPER.createGenerator(writer);
      out.writeStartObject();
      for (String name : item.getNames()) {
        out.writeFieldName(name);
        // A value count other than one, zero included, is written as an array.
        if (item.count(name) == 1)
          out.writeString(item.getValue(name, 0));
        else {
          out.writeStartArray();
          for (int i = 0; i < item.count(name); i++)
            out.writeString(item.getValue(name, i));
          out.writeEndArray();
        }
      }
      out.writeEndObject();
      // Flushing the generator first puts the whole object out before the newline.
      out.flush();
      writer.write("\n");
      writer.flush();
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to write the item: " + ValueUtils.errorMessage(e));
    }
  }
}
