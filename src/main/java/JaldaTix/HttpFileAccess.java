/*
 * Implements FileAccess over an HttpTransfer client, supporting only reads. openRead creates a
 * client that reports back to this object as both its HTTP and its transfer listener, issues a
 * GET, and gathers the body through onData into responseBuffer. After get returns, the buffered
 * bytes are copied into a ByteArrayInputStream and the buffer is dropped, so the whole response is
 * held in memory. getPath parses the path locally; every other file operation throws IOException,
 * including the connection-taking overloads that delegate to them. client and responseBuffer are
 * instance fields shared between openRead and onData, so onData always writes into the buffer
 * created by the latest openRead.
 */
package JaldaTix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Read-only file access over HTTP. Only reading is supported; every other
 * file operation throws an IOException.
 *
 */
class HttpFileAccess implements HttpListener, TransferListener, FileAccess
{
    private HttpTransfer client;
    /**
     * Non-null only while openRead is inside client.get; onData ignores data that arrives at any
     * other time.
     */
    private ByteArrayOutputStream responseBuffer;

    // Unsupported
    public void createDir(String path) throws IOException { throw new IOException("createDir() not supported for HTTP access"); }
    public void delete(String path) throws IOException { throw new IOException("delete() not supported for HTTP access"); }
    /**
     * Returns only the path component of the URI without any network call; for a URI whose path is
     * /a/b.txt and which also has a query, the result is /a/b.txt.
     */
    public String getPath(String path) throws IOException { return URI.create(path).getPath(); }
    public long getLastModified(String path) throws IOException{ throw new IOException("getLastModified() not supported for HTTP access"); }
    public void move(String path, String newPath) throws IOException { throw new IOException("move() not supported for HTTP access"); }
    public void copy(String source, String destination, String connection) throws IOException, ConnectorException { throw new IOException("copy() not supported for HTTP access"); }
    public OutputStream openWrite(String path, String format, boolean lockWrite) throws IOException { throw new IOException("openWrite() not supported for HTTP access"); };
    
    public InputStream openRead(String path, String format, boolean lockRead) throws IOException
    {
        ByteArrayInputStream bais = null;
        try
        {
            client = new HttpTransfer(this, this);
            client.config(("useragent=Contoso Engine"));
            client.setFollowRedirects(1);
            // download into ByteArrayOutputStream
            responseBuffer = new ByteArrayOutputStream();
            // responseBuffer is read right after get returns, so the code relies on get delivering
            // all data through onData before returning.
            client.get(path);
            // create a new ByteArrayInputStream and close the buffer
            bais = new ByteArrayInputStream(responseBuffer.toByteArray());
            // Setting the field to null after the copy makes onData discard any later callbacks.
            responseBuffer.close();
            responseBuffer = null;
        }
        catch (MailException e)
        {
            // Transfer failures surface as IOException carrying only the MailException's message,
            // and no stream is returned.
            throw new IOException(e.getMessage());
        }
        return bais;
    }

    // We don't want to process any of the below
    public void onNotice(String message){}
    public void onAcceptCheck(byte[] data, String info, String source, String status, boolean[] accept){}
    public void onStatusCode(int code, String description){}
    public void onStatusLine(String version, int code, String description)  {}
    public void onClosed(int code, String description)  {}
    public void onTransferStart(int direction) {}
    public void onError(int code, String description) {}
    public void onHeader(String field, String value) {}
    public void onLocation(String location, boolean[] accept) {}
    public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {}
    public void onTransferEnd(int direction) {}
    public void onLogMessage(String source, int code, String message) {}

    // The only callback that does any work: it collects the downloaded data
    public void onData(int direction, long bytesTransferred, int percentDone, byte[] data)
    {
        // Only write while a download buffer is open
        if (responseBuffer != null)
        {
            try
            {
                responseBuffer.write(data);
            }
            catch (IOException e){}
        }
    }

    /**
     * These overloads ignore the connection argument and call the two-argument versions, which
     * throw IOException.
     */
    public void move(String source, String destination, String connection) throws IOException, ConnectorException { move(source, destination); }
    public void delete(String path, String connection) throws IOException, ConnectorException { delete(path); }
    public void createDir(String path, String connection) throws IOException, ConnectorException { createDir(path); }
    public FileEntry[] listDir(String path, String connection, String options) throws IOException, ConnectorException { throw new IOException("listDir() not supported for HTTP access"); }
    public boolean exists(String path, String connection) throws IOException, ConnectorException { throw new IOException("exists() not supported for HTTP access"); }
    public String getFileOrDir(String path, String connection) throws IOException, ConnectorException { throw new IOException("fileordir() not supported for HTTP access"); }
    public String getParentDirName(String path) throws IOException, ConnectorException { throw new IOException("getParentDirName() not supported for HTTP access"); }
}
