/*
 * Binary AND/OR node in an expression tree. appendTo renders it as a parenthesised infix string,
 * and visit walks both children. evaluate partially evaluates the node: children reduce to Boolean
 * values where they can, and a new node is built from whatever parts stay unresolved.
 */
package JaldaTix;

public class LogicalExpression
        extends Expression {
    public LogicalOperator operator;
    public Expression left;
    public Expression right;


    public LogicalExpression() {
    }

    public LogicalExpression(LogicalOperator operator, Expression leftExpression, Expression rightExpression) {
        this.operator = operator;
        this.left = leftExpression;
        this.right = rightExpression;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public Expression copy() {
        return new LogicalExpression(this.operator, this.left.copy(), this.right.copy());
    }

    @Override
    public void appendTo(StringBuilder stringBuilder, ExprContext exprContext) {
        stringBuilder.append("(");
        this.left.appendTo(stringBuilder, exprContext);
        stringBuilder.append(" ");

        // Renders for example (a AND b); an operator other than And or Or writes nothing between
        // the operands.
        switch (this.operator) {
            case And:
                stringBuilder.append("AND ");
                break;
            case Or:
                stringBuilder.append("OR ");
        }
        this.right.appendTo(stringBuilder, exprContext);
        stringBuilder.append(")");
    }

    @Override
    public void visit(ExprVisitor visitor)
            throws Exception {
        if (this.left != null) this.left.visit(visitor);
        if (this.right != null) this.right.visit(visitor);
    }

    @Override
    public Object evaluate(ExprVisitor exprVisitor)
            throws Exception {
        Object leftResult = this.left.evaluate(exprVisitor);
        Object rightResult = null;
        switch (this.operator) {
            case And:
                // Short circuit: a false left gives false without evaluating the right, and a true
                // left makes the result whatever the right evaluates to.
                if (leftResult != null) {
                    if (leftResult.equals(false)) {
                        return false;
                    }
                    if (leftResult.equals(true)) {
                        return this.right.evaluate(exprVisitor);
                    }
                }
                // The left result was not a Boolean, so the right decides: a false right gives
                // false, and a true right leaves just the unresolved left result.
                rightResult = this.right.evaluate(exprVisitor);
                if (rightResult != null) {
                    if (rightResult.equals(false)) {
                        return false;
                    }
                    if (rightResult.equals(true)) {
                        return leftResult;
                    }
                }
                break;
            // Mirror of the And case, with the roles of true and false swapped.
            case Or:
                if (leftResult != null) {
                    if (leftResult.equals(true)) {
                        return true;
                    }
                    if (leftResult.equals(false)) {
                        return this.right.evaluate(exprVisitor);
                    }
                }
                rightResult = this.right.evaluate(exprVisitor);
                if (rightResult != null) {
                    if (rightResult.equals(true)) {
                        return true;
                    }
                    if (rightResult.equals(false)) {
                        return leftResult;
                    }
                }
                break;
            default:
                rightResult = this.right.evaluate(exprVisitor);
        }
        // Neither side settled the result, so a new node is built from both results; this cast
        // expects each of them to be an Expression, as when x AND y has both x and y unresolved.
        return new LogicalExpression(this.operator, (Expression) leftResult, (Expression) rightResult);
    }
}
