/*
 * Declares output callbacks for tagged messages, record sizes with a boolean array, named flags
 * and text.
 */
package JaldaTix;

public interface ResponseWriter {

  public void writeMessage(int tag, String msg);

  public void writeRecord(long length, int columns, int rows, boolean[] bins);

  public void writeFlag(String name, boolean match);

  public void writeText(String text);
}
