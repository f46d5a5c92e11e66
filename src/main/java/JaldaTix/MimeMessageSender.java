package JaldaTix;

import java.io.File;
import java.util.Vector;

/**
 * Base class for components that send messages with attachments.  It builds
 * the MIME message, but still permits the data to be transmitted using a
 * simple string property.
 * @see Attachment
 */
public class MimeMessageSender extends MessageComponent
{
	/**
	 * Stays null unless the owner implements MessageListener, so every fire method checks it
	 * before calling out.
	 */
	private MessageListener listener;
	private int state = 0;
	private MimeMessage mimeMessage;
	private String mimeBody = "";
	private boolean busy = false;
	private File tempFile = null;
	private Vector attachments = new Vector();
	/**
	 * Written as the transfer encoding of the body part, except under ISO-2022-JP, where encoding
	 * 0 is forced instead.
	 */
	private int messageEncoding = 1;		// the default message text encoding
	private boolean overrideFilename = false;

	/**
	 * Creates a new MimeMessageSender object.
	 * @param owner  The owner; receives the events if it is a MessageListener.
	 * @param context  The context passed on to the base class and the MIME message.
	 */
	public MimeMessageSender(Object owner, Object context)
	{
		super(owner, context);
		if (owner instanceof MessageListener)
			this.listener = (MessageListener)owner;

		mimeMessage = new MimeMessage(null, context);
		mimeMessage.setLineLength(1000);

		try
		{
			// Part 0 must be the plain text body: getPlainText and setPlainText always address
			// index 0, and attachments are appended after it.
			mimeMessage.getParts().add(new MimePart());
		}
		catch (MailException exExpected) { }
	}

	/**
	 * Resets the MIME message before the base class is released.
	 */
	@Override
	public void release(boolean value)
	{
		// The MIME message is reset before the base release runs.
		if (mimeMessage != null)
			mimeMessage.reset();

		super.release(value);
	}

	@Override
	protected String processProperty(PropertyRequest request)
		throws MailException
	{
		if (request.isNamed("MessageTextEncoding"))
		{
			if (request.isGet())
				return "" + messageEncoding;
			else
				messageEncoding = request.getIntValue();
		}
		else if (request.isNamed("OverrideFilename"))
		{
			if (request.isGet())
				return "" + isOverrideFilename();
			else
				setOverrideFilename(request.getBooleanValue());
		}
		else if (request.isNamed("AttachmentType"))
		{
			// The index is not range-checked here; an index outside the attachment list makes
			// Vector.get throw.
			int index = request.getIndex();
			if (request.isGet())
				return ((Attachment)attachments.get(index)).getType();
			else
				((Attachment)attachments.get(index)).setType(request.getValue());
		}
		else if (request.isNamed("AttachmentEncoding"))
		{
			int index = request.getIndex();
			if (request.isGet())
				return ((Attachment)attachments.get(index)).getEncoding() + "";
			else
				((Attachment)attachments.get(index)).setEncoding(request.getIntValue());
		}
		else
			return super.processProperty(request);

		// Writes that were handled fall through to an empty return value.
		return "";
	}

	/**
	 * Adds an attachment built from the given content.
	 */
	public void addTextAttachment(String content)
		throws MailException
	{
		// Attachments cannot be added while a message is encoded and being sent.
		if (busy)
			throw new MailException(166, "Busy performing current action.");

		addAttachment(new Attachment(content, "", null, ""));
	}

	/**
	 * Encodes the message and sends it.
	 */
	@Override
	public void send()
		throws MailException
	{
		// Action 1 encodes and sends; action 0 only flushes pending work.
		performAction(1);
	}

	/**
	 * Completes any pending work of the current action.
	 */
	@Override
	public void abort()
		throws MailException
	{
		performAction(0);
	}

	/**
	 * Indicates whether the component is currently available to perform an action.
	 * @return Returns true if the component is ready to perform a new action.
	 */
	@Override
	public boolean isReady()
	{
		return (state == 0);
	}

	/**
	 * Resets this MimeMessageSender so it can be reused.
	 */
	@Override
	protected void resetState()
	{
		if (attachments != null)
			attachments.clear();

		super.resetState();
	}

	/**
	 * Indicates whether or not a temp file will be used for the encoded message.
	 *
	 * @return True if a temp file will be used for the encoded data, false if not.
	 */
	protected boolean useTempFile()
	{
		// Returning false makes encodeMessage encode in memory and place the encoded text in the
		// message body instead.
		return true;
	}

	/**
	 * Encodes the message before it is sent, unless it is already being encoded.
	 */
	protected void encodeForSend()
		throws MailException
	{
		// Unlike encodeMessage, this quietly skips encoding when an encode is already in progress
		// instead of throwing.
		if (! busy)
			encodeMessage(useTempFile());
	}

	private void encodeMessage(boolean useTempFile)
		throws MailException
	{
		if (busy)
			throw new MailException(166, "Busy performing current action.");

		mimeMessage.setMode(1);
		Vector parts = mimeMessage.getParts();

		// add attachments into main message parts
		for (int i=0; i < getAttachmentCount(); ++i)
		{
			Attachment currentAttachment = (Attachment)attachments.get(i);
			if (overrideFilename)
				currentAttachment.setFileName(currentAttachment.getPathFileName());

			parts.add(currentAttachment);
		}

		// If there are no attachments, only the message body gets itemized.
		if (getAttachmentCount() > 0)
		{
			// this is a multi-part message, so use the file path property instead of body
			if (useTempFile)
			{
				// Multi-part output goes to a temp file whose path becomes the message path;
				// performAction deletes it afterwards.
				tempFile = TempFileGuard.createTempFile("");
				mimeMessage.setOutputPath(StringUtil.normalizePath(tempFile.getAbsolutePath()));
				mimeMessage.setEncoding(3);
				// The boundary is kept in mimeBody so that getMimeOutput appends it to the base
				// headers.
				mimeBody = mimeMessage.getHeaders();
				super.setPlainText("\r\nThis is a message encoded in MIME format.\r\n\r\n");
				setOutputFile(tempFile.getAbsolutePath());
			}
			else
			{
				mimeMessage.encode();
				mimeBody = mimeMessage.getHeaders();
				super.setPlainText("\r\nThis is a message encoded in MIME format.\r\n\r\n" +
								StringUtil.decodeString(mimeMessage.getEncodedBody(),
												CharsetConfig.getCharset()));
			}
		}
		else
		{
			// With no attachments there is no boundary, so getMimeOutput returns the base headers
			// unchanged.
			mimeBody = "";
			// write out just the plain text
			super.setPlainText(getPlainText());
			super.setOutputFile("");
		}
		// busy is set only after the body and path are in place; the finally block in
		// performAction clears it again.
		busy = true;
	}

	private void performAction(int action)
		throws MailException
	{
		switch (action)
		{
			case 1:
			{
				// The state check and update share the lock, so a second concurrent write fails
				// with error 166 instead of overlapping.
				synchronized (lock)
				{
					if (state != 0)
						throw new MailException(166, "Busy performing current action.");

					beginAction();
					state = action;
				}
				// The finally block always clears busy, removes the temp file and returns the
				// state to 0, even when encoding or sending throws.
				try
				{
					encodeForSend();
					super.signalAction(3);
					// This break leaves the switch after the finally block runs, so a write never
					// falls through to interruptAction.
					break;
				}
				finally
				{
					busy = false;
					if (tempFile != null)
					{
						// ensure that we get rid of any temp file at the end
						try
						{
							tempFile.delete();
						}
						catch (Exception ignoreFailureToDelete)
						{
							// A delete failure is reported as error 304 instead of being thrown;
							// tempFile is cleared either way so the next action starts fresh.
							reportError(new MailException(
								304,
								"Could not delete temporary file \"" +
									tempFile.getName() + "\"."
							));
						}
						tempFile = null;
					}
					synchronized (lock)
					{
						state = 0;
					}
				}
			}
			case 0:
			{
				interruptAction();
				break;
			}
		}
	}

	@Override
	public String getMimeOutput()
	{
		// Appends the MIME boundary, which is empty when the message has no attachments.
		return super.getMimeOutput() + mimeBody;
	}

	public Vector getAttachments()
	{
		// Returns the live list; changes made through it are used by the next encode.
		return attachments;
	}

	public int getAttachmentCount()
	{
		return attachments.size();
	}

	public boolean isOverrideFilename()
	{
		return overrideFilename;
	}

	public void setOverrideFilename(boolean overrideFilename)
	{
		this.overrideFilename = overrideFilename;
	}

	public void addAttachment(Attachment attachment)
	{
		attachments.add(attachment);
	}

	/**
	 * Gets the plain text message body as a string consisting of the text in the
	 * first part of the MIME message.
	 * @return Returns the plain text message body.
	 */
	@Override
	public String getPlainText()
	{
		String messageBody = "";

		try
		{
			// always return just the first body part from the MIME message.
			messageBody = StringUtil.decodeString(mimeMessage.getBody(0), CharsetConfig.getCharset());
		}
		catch (MailException exExpected) { }

		return messageBody;
	}

	/**
	 * Sets the plain text message body as a string consisting of the text in the
	 * first part of the MIME message.
	 *
	 * @param messageBody  The new plain text message body.
	 */
	@Override
	public void setPlainText(String messageBody) throws MailException
	{
		if (busy)
			throw new MailException(166, "Busy performing current action.");

		// ISO-2022-JP bodies get transfer encoding 0 whatever messageEncoding holds.
		if ("ISO-2022-JP".equalsIgnoreCase(CharsetConfig.getCharset()))
		{
			// never use transfer encoding for Japanese
			mimeMessage.setPartEncoding(0, 0);
			mimeMessage.setPartContentTypeParams(0, "charset=\"" +
					CharsetConfig.getCharset() + "\"");
		}
		else
		{
			// The charset parameter is left off when no charset is configured.
			if (CharsetConfig.getCharset().length() > 0)
				mimeMessage.setPartContentTypeParams(0, "charset=\"" + CharsetConfig.getCharset() + "\"");

			mimeMessage.setPartEncoding(0, messageEncoding);
		}
		mimeMessage.setPartContentType(0, "text/plain");
		// the first set of content should always be the user specified text for the body
		mimeMessage.setPartData(0, (messageBody == null) ? DEFAULT_BYTES : CharsetConfig.encode(messageBody));
	}

	// *** event handlers ***

	@Override
	public void fireMessage(String host, int port, String bodyHeaders, String extra)
	{
		if (listener != null)
			listener.onMessage(host, port, bodyHeaders);
	}

	@Override
	public void fireStatus(int stage, String text)
	{
		if (listener != null)
			listener.onStatus(stage, text);
	}

	@Override
	public void fireStageStart(int stage)
	{
		if (listener != null)
			listener.onStageStart(stage);
	}

	@Override
	public void fireData(int stage, long offset, byte [] buffer)
	{
		if (listener != null)
			listener.onData(stage, offset, transfers[stage].dataAt(offset));
	}

	@Override
	public void firePhase(int stage)
	{
		if (listener != null)
			listener.onPhase(stage);
	}

    @Override
    public void fireError(int errorId, String errorMessage)
    {
    	if (listener != null)
    		listener.onError(errorId, errorMessage);
    }
}
