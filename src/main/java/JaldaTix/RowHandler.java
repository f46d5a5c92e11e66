/*
 * A reader calls handleResponse once per parsed row; readResponse does nothing by default, so an
 * implementer need only supply handleResponse.
 */
package JaldaTix;

/**
 * Receives each row a response reader has parsed into the context's current item.
 */
public interface RowHandler {
    void handleResponse(RequestContext context) throws ConnectorException;

    /**
     * Takes a successful response body from the HttpRequester it is set on.
     */
    default void readResponse(String body) throws ConnectorException {
    }
}
