/*
 * Reads and writes items as vCard text, one card for each call. read keeps a BufferedReader over
 * the last reader it was given, so calls on the same reader go on where the previous card ended;
 * init or a different reader starts afresh. write puts the context record's fields between BEGIN
 * and END lines with CRLF line ends, and read reverses the escaping that write applies.
 */
package JaldaTix;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An item is a vCard 3.0 whose lines NAME:value are its fields. read takes the next card of the
 * reader, so cards written one after another are read in turn.
 */
class VCardFormatHandler extends FormatHandler
{
  /**
   * Matches a backslash and the one character after it. read turns \n or \N into a newline and any
   * other escaped character into that character.
   */
  private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");
  private InputStreamReader source = null;
  private BufferedReader lines = null;

  public void init()
  {
    source = null;
    lines = null;
  }

  public void read(InputStreamReader reader)
    throws ConnectorException
  {
    checkContext();
    Record item = getContext().getRecord();
    try {
      // The reader is compared by identity so the buffered lines of an earlier call are kept;
      // wrapping the same reader again would lose text already buffered.
      if (reader != source) {
        lines = new BufferedReader(reader);
        source = reader;
      }
      String line = lines.readLine();
      while (line != null && !line.trim().equalsIgnoreCase("BEGIN:VCARD"))
        line = lines.readLine();
      // Reaching the end without a BEGIN line fails, and the catch below reports it as a
      // ConnectorException, so an exhausted reader shows up as an error.
      if (line == null)
        throw new EOFException("no card is left.");
      String next = lines.readLine();
      while ((line = next) != null && !line.trim().equalsIgnoreCase("END:VCARD")) {
        // A line that starts with a space or tab continues the previous one, without its first
        // character: "NOTE:ab" then " cd" gives "NOTE:abcd". next is always read one line ahead,
        // which is why the outer loop takes line from next.
        while ((next = lines.readLine()) != null && (next.startsWith(" ") || next.startsWith("\t")))
          line += next.substring(1);
        int ix = line.indexOf(':');
        // Parameters after ';' are dropped and the name is lower-cased, so "TEL;TYPE=work:1" adds
        // "1" under "tel". A line without ':' makes ix -1, substring throws, and the whole card
        // fails.
        String name = line.substring(0, ix).split(";")[0].toLowerCase();
        // VERSION is skipped because write adds its own. quoteReplacement keeps a '$' or '\' after
        // the backslash from being read as a group reference.
        if (!name.equalsIgnoreCase("VERSION"))
          item.add(name, ESCAPE.matcher(line.substring(ix + 1)).replaceAll(m -> m.group(1).equalsIgnoreCase("n") ? "\n" : Matcher.quoteReplacement(m.group(1))));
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
      writer.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
      for (String name : item.getNames()) {
        // Each value of a multi-valued field gets its own line. Backslashes are doubled before
        // newlines become \n, so a literal "\n" in the text comes back unchanged after read.
        // Values are never folded.
        for (int i = 0; i < item.count(name); i++)
          writer.write(name + ":" + item.getValue(name, i).replace("\\", "\\\\").replace("\n", "\\n") + "\r\n");
      }
      writer.write("END:VCARD\r\n");
      writer.flush();
    }
    catch (Exception e) {
      throw new ConnectorException("rsb:format", "Unable to write the item: " + ValueUtils.errorMessage(e));
    }
  }
}
