/*
 * Callbacks for a response's status line, then each header in turn.
 */
package JaldaTix;

/**
 * The response events of HttpTransfer.
 */
interface HttpListener
{
    void onStatusLine(String version, int code, String description);

    void onHeader(String field, String value);
}
