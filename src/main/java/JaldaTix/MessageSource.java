/*
 * Hook for translating text by domain. MessageFormatter passes its patterns through it.
 */
package JaldaTix;

/**
 * Translates a message of a domain, or returns it unchanged.
 */
public interface MessageSource
{
	String translate(String domain, String message);
}
