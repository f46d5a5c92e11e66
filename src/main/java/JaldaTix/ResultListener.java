/*
 * Declares the callbacks a listener implements to follow an action, from connection and stage
 * changes through data chunks and log text to per-message results and errors.
 */
package JaldaTix;

public interface ResultListener
{
	void onStageStart(int action);
	void onStatus(int action, String message);
	void onPhase(int action);
	void onLog(int action, String message);
	void onError(int action, String response);
	void onConnect(String host, int port, int protocol, boolean success);
	void onHeader(String disposition, String type);
	void onData(int action, long offset, int length, byte[] buffer, boolean isText);
	void onResponse(int action, String host, String port, String userId, String email, String subject, int sent, int total, String errorMessage);
	void onMessage(String host, int port, String bodyHeaders);
}
