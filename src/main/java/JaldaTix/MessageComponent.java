/*
 * Holds a message's header text, plain text, an optional attached file and free-form settings, and
 * turns them into two delivery stages once an action completes. A subclass calls beginAction to
 * start, which clears the file, then sets the file and calls signalAction(3). Unless
 * interruptAction ran in between, the headers and the text-plus-file body go out through the fire*
 * hooks in stage order and are kept in transfers. Settings written through config are stored under
 * lower-cased names, and getSettings hands them on.
 */
package JaldaTix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Base of the message components: keeps the message's header text, its text and the file whose
 * contents follow the text, and delivers the whole message to the subclass's events when an
 * action completes: stage 0 carries the headers, stage 1 the body.
 */
public abstract class MessageComponent
{
	protected static final byte[] DEFAULT_BYTES = new byte[0];

	/**
	 * Monitor for waiting on an idle component. notifyIdle wakes its waiters, so callers must hold
	 * this monitor, as Object.notifyAll requires.
	 */
	protected final Object lock = new Object();
	/** The data of each stage of the last message delivered. */
	protected BinaryValue[] transfers = new BinaryValue[2];

	private Hashtable settings = new Hashtable();
	private String headerText = "";
	private String messageText = "";
	private String outputFile = "";
	private String sentHeaders = "";
	private boolean busy = false;
	/**
	 * Set by interruptAction and cleared only by beginAction, so an interruption that comes before
	 * beginAction is forgotten.
	 */
	private boolean interrupted = false;

	public MessageComponent(Object owner, Object context)
	{
	}

	/** Builds the message and delivers it. */
	public abstract void send()
		throws MailException;

	/** Stops the current action. */
	public abstract void abort()
		throws MailException;

	/**
	 * The subclasses keep the listeners they know.
	 */
	public void setListener(Object listener)
	{
	}

	/**
	 * An inactive component drops the delivery of the action under way.
	 */
	public void setActive(boolean active)
	{
		if (!active)
			interruptAction();
	}

	public void release(boolean clear)
	{
		interruptAction();
		// Interrupts first so a pending signalAction drops its delivery, then clears the message
		// content if asked. The settings and the sent headers survive either way.
		if (clear)
			resetState();
	}

	public boolean isReady()
	{
		return !busy;
	}

	/**
	 * Reads ("Name") or sets ("Name=value") a property.
	 */
	public String config(String setting)
		throws MailException
	{
		return processProperty(new PropertyRequest(setting));
	}

	/**
	 * Properties no subclass knows are kept as settings, which the MIME writer is given.
	 */
	protected String processProperty(PropertyRequest pr)
		throws MailException
	{
		// Names are matched case-insensitively by lower-casing. A name never set reads as empty,
		// and a write always returns an empty string.
		if (pr.isGet())
			return ValueUtils.orDefault((String)settings.get(pr.getName().toLowerCase()), "");
		settings.put(pr.getName().toLowerCase(), pr.getValue());
		return "";
	}

	protected Hashtable getSettings()
	{
		return settings;
	}

	/**
	 * Sets the header lines the message starts with (such as From, To and Subject).
	 */
	public void setHeaderText(String text)
	{
		headerText = text == null ? "" : text;
	}

	/**
	 * The header lines of the message, each ending with CRLF.
	 */
	public String getMimeOutput()
	{
		// Adds a final CRLF only when it is missing: "Subject: x" becomes "Subject: x\r\n", while
		// empty text stays empty.
		return headerText.length() == 0 || headerText.endsWith("\r\n") ? headerText : headerText + "\r\n";
	}

	/**
	 * The headers of the last message delivered.
	 */
	public String getHeadersString()
	{
		return sentHeaders;
	}

	public String getPlainText()
	{
		return messageText;
	}

	public void setPlainText(String text)
	{
		messageText = text == null ? "" : text;
	}

	/**
	 * The file whose contents follow the text in the message body; empty for none. Each action
	 * starts with none.
	 */
	public void setOutputFile(String path)
	{
		outputFile = path;
	}

	protected void resetState()
	{
		headerText = "";
		messageText = "";
		outputFile = "";
		transfers = new BinaryValue[2];
	}

	protected void beginAction()
	{
		busy = true;
		interrupted = false;
		// Because the file is cleared here, setOutputFile must be called after beginAction for the
		// file to join the body.
		outputFile = "";
	}

	protected void endAction()
	{
		busy = false;
	}

	protected void interruptAction()
	{
		interrupted = true;
	}

	protected void notifyIdle()
	{
		lock.notifyAll();
	}

	/**
	 * State 3 completes the action: the message is delivered unless the action was interrupted.
	 */
	protected void signalAction(int state)
		throws MailException
	{
		// Every other state is ignored.
		if (state != 3)
			return;
		if (interrupted)
		{
			fireStatus(state, "Action interrupted.");
			return;
		}
		// The delivered headers are captured now, so later setHeaderText calls do not change
		// getHeadersString.
		sentHeaders = getMimeOutput();
		byte[] text = CharsetConfig.encode(messageText);
		byte[] body = text;
		// The body is the encoded text followed by the raw file bytes: 2 bytes of text and a
		// 3-byte file give a 5-byte body.
		if (outputFile.length() > 0)
		{
			try
			{
				byte[] file = Files.readAllBytes(new File(outputFile).toPath());
				body = new byte[text.length + file.length];
				ByteUtil.copy(text, 0, body, 0, text.length);
				ByteUtil.copy(file, 0, body, text.length, file.length);
			}
			catch (IOException e)
			{
				// A read failure throws code 305 before any stage event fires, so nothing is
				// delivered.
				throw new MailException(e, 305, "Cannot read file.");
			}
		}
		byte[][] stages = {ByteUtil.toBytes(sentHeaders), body};
		// Each stage fires a start event, then one data event carrying the whole stage at offset
		// 0, then a phase event. The stage's transfers slot is filled just before its data event.
		for (int stage = 0; stage < stages.length; stage++)
		{
			fireStageStart(stage);
			transfers[stage] = new BinaryValue(stages[stage]);
			fireData(stage, 0, stages[stage]);
			firePhase(stage);
		}
		// The message event carries no host ("" and port 0) and passes the attached file path as
		// its extra value.
		fireMessage("", 0, sentHeaders, outputFile);
	}

	/**
	 * Reports an error that does not stop the action.
	 */
	protected void reportError(MailException e)
	{
		fireError(e.getCode(), e.getMessage());
	}

	// *** events, for the subclasses to pass on ***

	public void fireMessage(String host, int port, String headers, String extra)
	{
	}

	public void fireStatus(int stage, String text)
	{
	}

	public void fireStageStart(int stage)
	{
	}

	public void fireData(int stage, long offset, byte[] data)
	{
	}

	public void firePhase(int stage)
	{
	}

	public void fireError(int code, String message)
	{
	}
}
