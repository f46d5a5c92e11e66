/*
 * The two ways of joining conditions, And and Or.
 */
package JaldaTix;

public enum LogicalOperator
{
	And,
	Or
}
