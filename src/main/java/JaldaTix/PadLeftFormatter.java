/*
 * Formatter that widens the attribute value to a given width by appending a fill character after
 * it; getDescription builds the help markup with the formatter's own name in the title.
 */
package JaldaTix;

public class PadLeftFormatter extends FormatterBase implements AttributeFormatter {
    public String getDescription() {
        StringBuilder description = new StringBuilder();
        description.append("<rsb:info title='[rss:attr | ");
        description.append(ValueUtils.nameOf(this));
        description.append("(integer_width[, character])]' desc='Returns the attribute value left-justified in a string of length specified by the first parameter. Padding is done using the fillchar specified by the second parameter.'>");
        description.append("<ns prefix=String         name=http://www.vendor.example/formatters/string />");
        description.append("<input name='width'     desc='The total width of the output string.' required='true'/>");
        description.append("<input name='character' desc='The optional character used for padding. The default is a space.' default=' ' />");
        description.append("<output desc='The string left justified with the required padding.  The original string is returned if the requested width is less than length of the attribute.'/>");
        description.append("</rsb:info>");
        return description.toString();
    }

    @Override
    public String format(String value, String[] params)
            throws ConnectorException {
        if (params.length < 1) {
            throw new ConnectorException(ValueUtils.nameOf(this), "You must set at least one parameter.");
        }
        char c = ' ';
        if (params.length > 1) {
            // Only the first character of the second parameter is used, so "-*" pads with '-'.
            c = params[1].charAt(0);
        }
        // A width that does not convert falls back to 0, which leaves the value unchanged.
        int width = ValueUtils.toInt(params[0], 0);
        // Example: value "ab" with width 5 and fill '.' gives "ab..."; a value already at or past
        // the width is returned as is and never truncated.
        if (value.length() < width) {
            int j = width - value.length();
            String str = "";
            for (int k = 0; k < j; k++) {
                str = str + c;
            }
            value = value + str;
        }
        return value;
    }
}
