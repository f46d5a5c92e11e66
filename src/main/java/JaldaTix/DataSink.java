/*
 * Declares the output callbacks for coded messages, records, raw bytes and log entries, plus a
 * flush.
 */
package JaldaTix;

public interface DataSink {

  public void sendMessage(int code, String msg);

  public void sendRecord(String delim, int startPos, String fileName);

  public void sendBytes(byte[] data, boolean markFreed);

  public void postMessage(int code, String msg);

  public void logMessage(int code, String msg);

  public void flush();
}
