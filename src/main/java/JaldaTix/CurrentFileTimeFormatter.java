/*
 * A formatter that ignores its input and returns the current system file time as DateParser
 * formats it. getDescription documents it under the lowercased name that ValueUtils.nameOf gives.
 */
package JaldaTix;

public class CurrentFileTimeFormatter extends FormatterBase
  implements ValueFormatter
{
  public String getDescription()
  {
    StringBuilder xml = new StringBuilder();
    xml.append("<rsb:info title='[rss:attr | ").append(ValueUtils.nameOf(this).toLowerCase()).append("()]' ");
    xml.append("desc='Returns the date and time for the current system file time.'>");
    xml.append("<ns prefix='Date'           name=http://www.vendor.example/formatters/date />");
    xml.append("<output desc='Current system file time expressed as a date and time.'/>");
    xml.append("</rsb:info>");
    return xml.toString();
  }

  @Override
  public String evaluate(String value, String[] params)
    throws ConnectorException
  {
    // value and params are never read, and each call reads the current time again.
    return DateParser.getInstance().currentTime("file");
  }
}
