/*
 * Formatter that returns part of the attribute value from a start index, optionally limited to a
 * length; getDescription holds the help markup.
 */
package JaldaTix;

public class SubstringFormatter extends FormatterBase implements AttributeFormatter {
    public String getDescription() {
        return "<rsb:info title='[rss:attr | substring(integer_index[, integer_length])]' desc='Returns a substring of the attribute value; starts at the index specified by the parameter.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><input name='index' desc='The zero-based index at which the substring starts.' required='true' /><input name='length' desc='The optional length of characters from the start index. A substring to the end of the string is returned if length is not specified.'/><output desc='The substring.'/></rsb:info>";
    }

    @Override
    public String format(String value, String[] params)
            throws ConnectorException {
        if (params.length < 1) {
            throw new ConnectorException(ValueUtils.nameOf(this), "You must set one parameter.");
        }
        int i = ValueUtils.toInt(params[0], 0);
        int j = params.length > 1 ? ValueUtils.toInt(params[1], -1) : -1;
        // A negative index, or one at or past the end, returns the value unchanged.
        if ((i >= 0) && (value.length() > i)) {
            if (j < 0) {
                value = value.substring(i);
            } else {
                // The length is clipped at the end: "hello" with index 1 and length 10 gives
                // "ello", and with length 2 gives "el"; a missing or negative length takes the
                // rest of the string.
                value = value.substring(i, Math.min(value.length(), i + j));
            }
        }
        return value;
    }
}
