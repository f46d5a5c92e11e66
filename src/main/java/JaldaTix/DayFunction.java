/*
 * Implements the DAY SQL function: evaluate requires exactly one argument and passes it to a
 * shared DateFunctionLibrary, whose getDay produces the result string, while getInfo returns the
 * function's metadata markup.
 */
package JaldaTix;

 /**
  DAY(date): returns the day component of the specified date.
                */
public class DayFunction extends FunctionBase implements SqlFunction {
 
    private static final DateFunctionLibrary dateFunctions = new DateFunctionLibrary();

    public String getInfo() {
        return "<rsb:info title='DAY(date)' desc='Returns the integer that specifies the day component of the specified date.'>"
                + "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />"
                + "<input name='date' desc='The datetime string that specifies the date.' req=true/>"
                + "<output desc='The integer that specifies the day of the specified date.' xs:type='int'/>"
                + "</rsb:info>";
    }
       
    @Override
    public String evaluate(String[] args) throws ConnectorException {
        // Any argument count other than one, zero included, raises an error before the library is
        // used.
        if ( args.length!=1 ) {
            throw MessageCatalog.createError("DAY","You must set one parameter.", new Object[0]);
        }
       
        return dateFunctions.getDay(args[0], new String[0]);
    }


}
