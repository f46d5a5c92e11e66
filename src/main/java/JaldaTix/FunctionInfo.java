/*
 * Lets a formatter or function describe itself as one string.
 */
package JaldaTix;

/**
 * Gives the rsb:info description of a formatter or function.
 */
public interface FunctionInfo
{
	String getInfo();
}
