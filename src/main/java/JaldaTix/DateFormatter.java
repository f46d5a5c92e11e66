/*
 * Attribute formatter that parses the value as a date and renders it again in a chosen pattern;
 * getDescription supplies the help markup, and format does the work, turning any failure into a
 * ConnectorException.
 */
package JaldaTix;

public class DateFormatter extends FormatterBase implements AttributeFormatter
{
  public String getDescription()
  {
    return "<rsb:info title='[rss:attr | todate([outputformat][,inputformat])]' desc='Returns the date specified by the attribute value formatted as specified by the parameter if one was provided.'><ns prefix='Date'           name=http://www.vendor.example/formatters/date /><input name='outputformat' desc='The optional output format specifier. Valid specifiers include d (short date pattern), D (long date pattern), f (long date/short time pattern), F (long date/time pattern), g (general short date/time pattern), G (general short date/long time pattern), r or R (RFC1123 pattern), s (sortable date/time pattern), t (short time pattern), T (long time pattern), file (Windows file time), MM/dd/yy, etc.' default=' ' /><input name='inputformat' desc='The optional input format specifier. Default is autodetected.'/><output desc='The current system date formatted as specified.'/></rsb:info>";
  }
  
  @Override
  public String format(String value, String[] params)
    throws ConnectorException
  {
    try
    {
      String outputFormat = null;
      String inputFormat = null;
      if (params != null)
      {
        if (params.length > 0) {
          outputFormat = params[0];
        }
        if (params.length > 1) {
          inputFormat = params[1];
        }
        // With no output format given, the input format is reused, so todate(,yyyy-MM-dd) renders
        // the date in the pattern it was read with; when params is null, both formats stay null.
        if (ValueUtils.isEmpty(outputFormat)) {
          outputFormat = inputFormat;
        }
      }
      return ValueUtils.parseDate(value, DateParser.getInstance(), inputFormat).format(outputFormat);
    }
    catch (Exception e)
    {
      // Any exception, from parsing or from formatting, is reported under this formatter's name
      // with the cause's message.
      throw new ConnectorException(ValueUtils.nameOf(this), ValueUtils.errorMessage(e));
    }
  }
}
