package JaldaTix;

/**
 * Base of the functions.
 */
public abstract class SqlFunctionBase
{
}
