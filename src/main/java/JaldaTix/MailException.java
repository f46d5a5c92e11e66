/*
 * An unchecked error carrying an int code along with its message. The message-only and cause-only
 * forms leave the code at 0.
 */
package JaldaTix;

/**
 * The error raised by the mail, network, crypto and codec components: an int code and a message.
 */
public class MailException extends RuntimeException
{
	private int code;

	public MailException(String message)
	{
		super(message);
	}

	public MailException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public MailException(Throwable cause)
	{
		// The message comes from ValueUtils.errorMessage of the cause.
		this(cause, 0, ValueUtils.errorMessage(cause));
	}

	public MailException(Throwable cause, int code, String message)
	{
		super(message, cause);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
