/*
 * Fills an operation's argument record from the connection record without overwriting an argument
 * that already has a value and without copying an empty setting. prepare first copies a fixed list
 * of settings under the same names. It then maps PageSize to BatchSize and fills token from one of
 * two connection keys.
 */
package JaldaTix;

/**
 * Copies the connection settings an operation needs into its arguments, where they are not given.
 */
public class RequestSetup {
    private static final String[] SETTINGS = {"UserID", "EncryptionKey", "SOAPEndpoint", "RESTEndpoint", "OAuthClientId", "OAuthClientSecret", "Timeout"};

    public static void prepare(RequestContext context, Record args) {
        Record conn = context.getConnection();
        for (String name : SETTINGS) {
            copy(args, name, conn.get(name));
        }
        copy(args, "BatchSize", conn.get("PageSize"));
        copy(args, "token", ValueUtils.orDefault(conn.get("_oauthaccesstoken"), conn.get("OAuthAccessToken")));
    }

    private static void copy(Record args, String name, String value) {
        // Copies only when the argument is empty and the value is not, so running prepare twice
        // changes nothing the second time.
        if (ValueUtils.isEmpty(args.get(name)) && !ValueUtils.isEmpty(value)) {
            args.set(name, value);
        }
    }
}
