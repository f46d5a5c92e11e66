/*
 * Abstract base of WHERE-clause nodes. Subclasses render themselves as SQL, copy themselves, and
 * pass themselves to an ExprVisitor.
 */
package JaldaTix;

/**
 * A node of a WHERE clause: renders itself as SQL text and folds what a visitor can decide.
 */
public abstract class Expression
{
	public abstract boolean isConstant();

	/**
	 * ComparisonExpression's copy builds a new column, so an edit to the copy does not reach the
	 * original.
	 */
	public abstract Expression copy();

	public abstract void appendTo(StringBuilder stringBuilder, ExprContext exprContext);

	public abstract void visit(ExprVisitor visitor)
		throws Exception;

	/**
	 * Gives Boolean.TRUE or FALSE when the result is known, otherwise the expression that is left.
	 */
	public abstract Object evaluate(ExprVisitor visitor)
		throws Exception;
}
