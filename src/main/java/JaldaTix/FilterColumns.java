/*
 * Sets each wanted name's query value into args, skipping names whose query value is null, so
 * those leave args unchanged.
 */
package JaldaTix;

/**
 * Copies the named query parameters of the _query section into an operation's arguments.
 */
public class FilterColumns {
    public static void apply(Record query, Record args, String[] names) {
        for (String name : names) {
            if (query.get(name) != null) {
                args.set(name, query.get(name));
            }
        }
    }
}
