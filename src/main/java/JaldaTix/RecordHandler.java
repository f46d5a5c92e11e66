/*
 * Callback that RequestContext.pushItem calls with each completed output item.
 */
package JaldaTix;

/**
 * Receives each item an invoked operation pushes.
 */
public interface RecordHandler {
    void onRecord(Record record) throws ConnectorException;
}
