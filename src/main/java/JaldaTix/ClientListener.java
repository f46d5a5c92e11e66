/*
 * Callback interface through which a line-mode client reports received data, status changes and
 * errors.
 */
package JaldaTix;

/**
 * Events of a line-mode TCP client such as SnppPagerClient.
 */
public interface ClientListener {
    void onData(String text, int length, String host);

    void onStatus(int kind, String text);

    void onError(int code, String message);
}
