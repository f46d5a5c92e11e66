/*
 * Compares texts for equality without regard to case; a null first text always gives false.
 */
package JaldaTix;

/**
 * Text comparison without regard to case.
 */
class TextCompare
{
	public static boolean matches(String text, String other)
	{
		return text != null && text.equalsIgnoreCase(other);
	}
}
