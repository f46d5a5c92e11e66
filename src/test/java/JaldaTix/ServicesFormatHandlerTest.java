/*
 * These tests check FormatHandler.fromContext, which picks a handler class from the context's
 * "format" input, and the handlers' round trip between the record and text. Each format writes a
 * record as UTF-8, and a handler for a fresh context must read those bytes back into the same
 * names and values. Further tests check that a handler writes the record of the context it was
 * built from. They also check that readers flatten nested elements, folded vCard lines and JSON
 * nulls into plain fields.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

public class ServicesFormatHandlerTest
{
  /**
   * A fresh RequestContext with an empty record, whose only input is the format name.
   */
  private static RequestContext context(String format)
  {
    RequestContext context = new RequestContext(new Record());
    context.getInputs().set("format", format);
    return context;
  }

  @Test
  public void selectsTheHandlerByFormatName() throws Exception
  {
    // Format names match regardless of case: "Json", "RSS" and "vCard" all resolve.
    assertSame(XmlFormatHandler.class, FormatHandler.fromContext(context("xml")).getClass());
    assertSame(JsonFormatHandler.class, FormatHandler.fromContext(context("Json")).getClass());
    assertSame(RssFormatHandler.class, FormatHandler.fromContext(context("RSS")).getClass());
    assertSame(AtomFormatHandler.class, FormatHandler.fromContext(context("atom")).getClass());
    assertSame(VCardFormatHandler.class, FormatHandler.fromContext(context("vCard")).getClass());
    // An unsupported format fails with rsb:format, and a null context fails with rsb:context,
    // before any input is read.
    assertEquals("rsb:format", assertThrows(ConnectorException.class, () -> FormatHandler.fromContext(context("csv"))).getCode());
    assertEquals("rsb:context", assertThrows(ConnectorException.class, () -> FormatHandler.fromContext(null)).getCode());
  }

  @Test
  public void readsWhatItWritesInEachFormat() throws Exception
  {
    // The values target escaping: markup characters and quotes in a title, & and ? inside a URL,
    // and a repeated category whose second value holds a backslash, newline, semicolon and comma,
    // which vCard escapes.
    String[][] items = { { "title", "First <one> & \"more\"", "link", "http://a.example/1?x=1&y=2" },
                         { "title", "Second", "category", "a", "category", "b\\c\nd;e,f" } };
    for (String format : new String[] { "xml", "json", "rss", "atom", "vcard" }) {
      for (String[] fields : items) {
        RequestContext out = context(format);
        for (int i = 0; i < fields.length; i += 2)
          out.getRecord().add(fields[i], fields[i + 1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are written as UTF-8 and read back with the same charset, so only the format's
        // own encoding is under test.
        FormatHandler.fromContext(out).write(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));

        RequestContext in = context(format);
        FormatHandler.fromContext(in).read(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), StandardCharsets.UTF_8));
        Record expected = out.getRecord();
        Record read = in.getRecord();
        // Both the field count and each value of each name, in order, must match. The message
        // includes the written text to show what was produced.
        assertEquals(expected.size(), read.size(), format + ": " + bytes);
        for (String name : expected.getNames())
          for (int i = 0; i < expected.count(name); i++)
            assertEquals(expected.getValue(name, i), read.getValue(name, i), format + ": " + bytes);
      }
    }
  }

  @Test
  public void eachRequestWritesItsOwnItem() throws Exception
  {
    RequestContext first = context("json");
    first.getRecord().add("title", "one");
    FormatHandler handler = FormatHandler.fromContext(first);
    // A second handler made for another context must not change what the first one writes.
    FormatHandler.fromContext(context("json"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    handler.write(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
    // JSON output is one compact object with no spaces; only surrounding whitespace is trimmed.
    assertEquals("{\"title\":\"one\"}", bytes.toString(StandardCharsets.UTF_8).trim());
  }

  @Test
  public void readsNestedFoldedAndNullFields() throws Exception
  {
    // Atom nests names with '_' and turns the href attribute into link_href. The vCard line break
    // followed by a space is unfolded, and the TYPE parameter is dropped from the lower-cased
    // name. JSON nests with '_' and reads null as "".
    String[][] docs = { { "atom", "<feed><entry><author><name>Kim</name></author><link href=\"http://a.example/\"/></entry></feed>", "author_name", "Kim", "link_href", "http://a.example/" },
                        { "vcard", "BEGIN:VCARD\r\nEMAIL;TYPE=work:kim@a.\r\n example\r\nEND:VCARD\r\n", "email", "kim@a.example" },
                        { "json", "{\"address\": {\"city\": \"Oslo\"}, \"x\": null}", "address_city", "Oslo", "x", "" } };
    for (String[] doc : docs) {
      RequestContext in = context(doc[0]);
      FormatHandler.fromContext(in).read(new InputStreamReader(new ByteArrayInputStream(doc[1].getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
      // get compares only the first value of each field.
      for (int i = 2; i < doc.length; i += 2)
        assertEquals(doc[i + 1], in.getRecord().get(doc[i]), doc[0]);
    }
  }
}
