/*
 * Interface that an expression tree calls back for each comparison, either to visit it or to
 * decide it.
 */
package JaldaTix;

/**
 * Called for each comparison of an expression tree.
 */
public interface ExprVisitor
{
	void visit(Expression expression)
		throws Exception;

	/**
	 * Returns Boolean.TRUE or FALSE when it decides the comparison, otherwise the expression to keep.
	 */
	Object evaluate(Expression expression)
		throws Exception;
}
