package JaldaTix;

/**
 * The context an expression is rendered in.
 */
public class ExprContext
{
}
