/*
 * Exception with the rsb:auth code and a fixed access-denied message.
 */
package JaldaTix;

class AccessDeniedException extends DetailedException
{
  public AccessDeniedException()
  {
    super("rsb:auth", "Access denied.", null);
  }
}
