package JaldaTix;

/**
 * Base of the session settings.
 */
public class SessionOptions
{
}
