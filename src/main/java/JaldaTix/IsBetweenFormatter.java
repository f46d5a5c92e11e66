package JaldaTix;

public class IsBetweenFormatter extends FormatterBase implements AttributeFormatter {
    public String getDescription() {
        return "<rsb:info title='[rss:attr | isbetween(integer_lowvalue, integer_highvalue[, ifbetween][, ifnotbetween])]' desc='Returns true (or ifbetween) if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value, false (or ifnotbetween) otherwise.'><ns prefix=Math             name=http://www.vendor.example/formatters/math /><input name='lowvalue' desc='The lower bound of the range to check.' required='true' /><input name='highvalue' desc='The higher bound of the range to check.' required='true' /><input name='ifbetween'    desc='The optional value returned if the attribute value is greater than or equal to the first parameter value and less than or equal to the second parameter value.' default='true'  /><input name='ifnotbetween' desc='The optional value returned if the attribute value is less than the first parameter value or greater than the second parameter value.' default='false' /><output desc='The string true/false or ifbetween/ifnotbetween as described.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] params)
            throws ConnectorException {
        // Both bounds are required, so a single parameter is rejected.
        if (params.length < 2) {
            throw new ConnectorException(ValueUtils.nameOf(this), "You must set two parameters.");
        }
        // Text that fails to convert takes the 0.0 fallback passed here, so a blank value checked
        // with isbetween(-1,1) counts as inside.
        double number = ValueUtils.toDouble(value, 0.0D);
        double low = ValueUtils.toDouble(params[0], 0.0D);
        double high = ValueUtils.toDouble(params[1], 0.0D);
        // The third and fourth parameters replace the default results "true" and "false".
        String ifBetween = (params != null) && (params.length > 2) ? params[2] : "true";
        String ifNotBetween = (params != null) && (params.length > 3) ? params[3] : "false";
        // Both ends are inclusive: with bounds 1 and 5, the values 1 and 5 return ifBetween, while
        // 5.01 returns ifNotBetween.
        if ((number >= low) && (number <= high)) {
            return ifBetween;
        }
        return ifNotBetween;
    }
}
