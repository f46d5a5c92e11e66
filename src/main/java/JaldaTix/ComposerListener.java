/*
 * Callback interface through which the composer reports a sent message, errors, stage changes,
 * received data, progress and warnings.
 */
package JaldaTix;

/**
 * Events of HtmlMailComposer.
 */
public interface ComposerListener
{
	void messageSent(String host, int port, String headers);

	void error(int code, String message);

	void statusChanged(int stage);

	void dataReceived(int stage, long offset, byte[] data);

	void progress(int stage);

	void warning(int stage, String text);
}
