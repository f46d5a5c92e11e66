/*
 * Declares callbacks for a typed event message and for a count with a mask.
 */
package JaldaTix;

public interface EventSink {

  public void onEvent(int eventType, String eventMsg);

  public void onEventCount(long count, int mask);
}
