package JaldaTix;

public class LogicalExpression
        extends Expression {
    public LogicalOperator operator;
    public Expression left;
    public Expression right;


    public LogicalExpression() {
    }

    public LogicalExpression(LogicalOperator paramLogicalOperator, Expression leftExpression, Expression rightExpression) {
        this.operator = paramLogicalOperator;
        this.left = leftExpression;
        this.right = rightExpression;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public Expression copy() {
        // Deep-copies both operands; the operator value is shared.
        return new LogicalExpression(this.operator, this.left.copy(), this.right.copy());
    }

    @Override
    public void appendTo(StringBuilder stringBuilder, ExprContext exprContext) {
        stringBuilder.append("(");
        this.left.appendTo(stringBuilder, exprContext);
        stringBuilder.append(" ");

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
    public void visit(ExprVisitor paramExprVisitor)
            throws Exception {
        // Null operands are skipped when visiting.
        if (this.left != null) this.left.visit(paramExprVisitor);
        if (this.right != null) this.right.visit(paramExprVisitor);
    }

    /**
     * Folds what it can. A known boolean on one side decides the result or drops that side;
     * otherwise a new node is rebuilt from the partial results.
     */
    @Override
    public Object evaluate(ExprVisitor exprVisitor)
            throws Exception {
        Object obj1 = this.left.evaluate(exprVisitor);
        Object obj2 = null;
        switch (this.operator) {
            case And:
                if (obj1 != null) {
                    // A left side of false decides AND without evaluating the right side, and a
                    // left side of true returns the right side's result as is.
                    if (obj1.equals(false)) {
                        return false;
                    }
                    if (obj1.equals(true)) {
                        obj2 = this.right.evaluate(exprVisitor);
                        return obj2;
                    }
                }
                // When the left side is undecided, a right side of false gives false and a right
                // side of true gives the left result; for example, x AND true becomes x.
                obj2 = this.right.evaluate(exprVisitor);
                if (obj2 != null) {
                    if (obj2.equals(false)) {
                        return false;
                    }
                    if (obj2.equals(true)) {
                        return obj1;
                    }
                }
                break;
            case Or:
                if (obj1 != null) {
                    // This mirrors AND: a left side of true decides OR, and a left side of false
                    // returns the right side's result.
                    if (obj1.equals(true)) {
                        return true;
                    }
                    if (obj1.equals(false)) {
                        obj2 = this.right.evaluate(exprVisitor);
                        return obj2;
                    }
                }
                obj2 = this.right.evaluate(exprVisitor);
                if (obj2 != null) {
                    if (obj2.equals(true)) {
                        return true;
                    }
                    if (obj2.equals(false)) {
                        return obj1;
                    }
                }
                break;
            default:
                obj2 = this.right.evaluate(exprVisitor);
        }
        // When neither side decides, both results are cast back to Expression; a result of any
        // other type fails the cast.
        return new LogicalExpression(this.operator, (Expression) obj1, (Expression) obj2);
    }
}
