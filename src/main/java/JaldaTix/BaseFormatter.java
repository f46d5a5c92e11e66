package JaldaTix;

/**
 * Base of the formatters.
 */
public abstract class BaseFormatter
{
}
