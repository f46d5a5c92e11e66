/*
 * Builds the lookup key for a descriptor from its type and class name.
 */
package JaldaTix;

class DescriptorKeys
{
	/**
	 * The key of a descriptor: type:className, for example 2:JaldaTix.DateFormatter.
	 */
	public static String createKey(String className, int type)
	{
		return type + ":" + className;
	}
}
