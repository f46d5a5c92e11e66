/*
 * Leaf node of a WHERE tree. It renders as column, operator, value, and it hands itself to a
 * visitor to be visited or folded.
 */
package JaldaTix;

/**
 * A comparison of a column with a value: column operator value, the value as written in the SQL
 * text (a quoted literal, a number, a parameter name or an IN list).
 */
public class ComparisonExpression extends Expression
{
	/**
	 * Carries only the column name that the constructor sets.
	 */
	public ColumnSpec column = new ColumnSpec();
	public String operator;
	public String value;

	public ComparisonExpression(String columnName, String operator, String value)
	{
		this.column.name = columnName;
		this.operator = operator;
		this.value = value;
	}

	@Override
	public boolean isConstant()
	{
		// Never treated as constant; whether the comparison holds is left to the visitor's
		// evaluate.
		return false;
	}

	@Override
	public Expression copy()
	{
		// Builds a fresh ColumnSpec, so changing the copy's column leaves this one alone.
		return new ComparisonExpression(column.name, operator, value);
	}

	@Override
	public void appendTo(StringBuilder stringBuilder, ExprContext exprContext)
	{
		// No quoting is added; the value is written as it was parsed, so Name = 'x' comes back as
		// Name = 'x'.
		stringBuilder.append(column.name).append(" ").append(operator).append(" ").append(value);
	}

	@Override
	public void visit(ExprVisitor visitor)
		throws Exception
	{
		visitor.visit(this);
	}

	@Override
	public Object evaluate(ExprVisitor visitor)
		throws Exception
	{
		return visitor.evaluate(this);
	}
}
