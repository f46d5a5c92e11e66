/*
 * Strips the package and outer-class prefixes from a class name.
 */
package JaldaTix;

class ClassNameUtils
{
	/**
	 * The class name less its package (and outer class): JaldaTix.DayFunction gives DayFunction.
	 */
	public static String getSimpleName(String className)
	{
		// A name with neither '.' nor '$' gives -1 + 1 = 0, so it comes back whole.
		// JaldaTix.Outer$Inner gives Inner.
		return className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
	}
}
