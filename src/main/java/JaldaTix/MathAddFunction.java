/*
 * A formatter that adds a number to an attribute value, with 1 as the default amount, and that
 * describes its parameter through getInfo.
 */
package JaldaTix;

public class MathAddFunction extends FormatterBase implements AttributeFormatter, FunctionInfo {

  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | " + ValueUtils.nameOf(this) + "([value])]'" +
               " desc='Returns the sum of the numeric attribute value and the value specified by the parameter.'>" +
               "<ns prefix=Math             name=http://www.vendor.example/formatters/math />"+
               "<input name='value' desc='The optional numeric value to add to the specified attribute value. Default is 1.' default='1'/>"+
               "<output desc='Result of adding the specified parameter value to the attribute value.'/>"+
           "</rsb:info>";
  }

  @Override
  public String format(String selfValue, String[] params) throws ConnectorException {
    double value  = ValueUtils.toDouble(selfValue, 0.0);
    double arg    = 1;
    if( null != params && params.length > 0 ) {
      arg = ValueUtils.toDouble(params[0], 1.0);
    }

    value += arg;

    return ValueUtils.formatNumber(value);
  }
}
