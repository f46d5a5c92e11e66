/*
 * Subclasses SessionOptions without adding any fields or methods.
 */
package JaldaTix;

public class SessionConfig extends SessionOptions
{

}
