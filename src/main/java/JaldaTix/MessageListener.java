/*
 * Callbacks that mirror MessageComponent's fire* events: message headers, status text, stage
 * start, stage data, stage end and errors.
 */
package JaldaTix;

/**
 * Events of MimeMessageSender.
 */
public interface MessageListener
{
	void onMessage(String host, int port, String headers);

	void onStatus(int stage, String text);

	void onStageStart(int stage);

	void onData(int stage, long offset, byte[] data);

	void onPhase(int stage);

	void onError(int code, String message);
}
