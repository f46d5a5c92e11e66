/*
 * Tests whether a string consists only of letters and returns one of two caller-chosen strings,
 * "true" and "false" by default.
 */
package JaldaTix;

public class AlphaCheckFormatter extends FormatterBase implements ValueFormatter { 
	  
  public String getDocumentation() {
  	return "<rsb:info title='[rss:attr | " + ValueUtils.nameOf(this) + "([ifalpha][, ifnotalpha])]' desc='Returns true (or ifalpha) if all characters in the attribute value are alphabetic and there is at least one character, false (or ifnotalpha) otherwise.'>" +
           "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +          
  	       "<input name='ifalpha' desc='The optional value returned if the attribute value is alphabetic.' default= 'true' />" +
  	       "<input name='ifnotalpha' desc='The optional value returned if the attribute value is not alphabetic.' default= 'false' />" +
           "<output desc='The string true/false or ifalpha/ifnotalpha as described.'/>" +
           "</rsb:info>";
  }
  
  @Override
  public String evaluate(String value, String[] params)
  	throws ConnectorException {
    String alphaValue = "true";
    String notAlphaValue = "false";
    // Parameters are positional, so one parameter replaces only the alphabetic result: params
    // {"yes"} gives "yes" for "abc" but "false" for "a1".
    if(params != null && params.length > 0)
    	alphaValue = params[0];
    if(params != null && params.length > 1)
    	notAlphaValue = params[1];
    // An empty value counts as not alphabetic, which enforces the at-least-one-character rule.
    if(ValueUtils.isEmpty(value))
    	return notAlphaValue;
    // Stops at the first char that Character.isLetter rejects, such as a digit or space.
    for(int i = 0; i < value.length(); i++)
    	if(!Character.isLetter(value.charAt(i)))
    		return notAlphaValue;
    return alphaValue;
  }
}
