package JaldaTix;

public class IsBetweenFormatter extends FormatterBase implements AttributeFormatter {
    public String getDescription() {
        return "<rsb:info title='[rss:attr | isbetween(integer_lowvalue, integer_highvalue[, ifbetween][, ifnotbetween])]' desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='lowvalue' desc='The lower bound of the range to check.' required='true' /><input name='highvalue' desc='The higher bound of the range to check.' required='true' /><input name='ifbetween'    desc='The optional value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  /><input name='ifnotbetween' desc='The optional value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' /><output desc='The string true/false or ifbetween/ifnotbetween as described.'/></rsb:info>";
    }

    @Override
    public String format(String paramString, String[] paramArrayOfString)
            throws ConnectorException {
        // Both bounds are required. The optional third and fourth parameters replace the true and
        // false results.
        if (paramArrayOfString.length < 2) {
            throw new ConnectorException(ValueUtils.nameOf(this), "You must set two parameters.");
        }
        // Unparsable numbers count as 0, including the attribute value; for example, "abc" with
        // bounds -1 and 1 is between.
        double d1 = ValueUtils.toDouble(paramString, 0.0D);
        double d2 = ValueUtils.toDouble(paramArrayOfString[0], 0.0D);
        double d3 = ValueUtils.toDouble(paramArrayOfString[1], 0.0D);
        String str1 = (paramArrayOfString != null) && (paramArrayOfString.length > 2) ? paramArrayOfString[2] : "true";
        String str2 = (paramArrayOfString != null) && (paramArrayOfString.length > 3) ? paramArrayOfString[3] : "false";
        // Both bounds are inclusive, and they are never swapped: 5 is between bounds 1 and 10, but
        // nothing is between bounds 10 and 1.
        if ((d1 >= d2) && (d1 <= d3)) {
            return str1;
        }
        return str2;
    }
}
