/*
 * Downloads a URL with HttpURLConnection under a settable User-Agent and redirect policy. If the
 * owner implements HttpListener it gets the status line and the headers before the status is
 * checked; if the context implements TransferListener it gets start, data and end events with
 * progress. Failures become MailException: a status of 300 or more uses that code, and an I/O
 * failure uses 151.
 */
package JaldaTix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP client for the components: GET over the JDK's connection, reporting the status line,
 * the headers and the data to its listeners.
 */
class HttpTransfer
{
    private Object owner;
    private Object context;
    private String userAgent = "";
    private int followRedirects = 0;

    public HttpTransfer(Object owner, Object context)
    {
        this.owner = owner;
        this.context = context;
    }

    /**
     * Sets "UserAgent=value".
     */
    public void config(String setting) throws MailException
    {
        PropertyRequest pr = new PropertyRequest(setting);
        if (!pr.isNamed("UserAgent"))
        {
            // Only UserAgent is accepted; any other name raises error 101.
            throw new MailException(101, "Unknown property: " + pr.getName() + ".");
        }
        userAgent = pr.getValue();
    }

    /**
     * 0 never follows redirects, any other value follows them.
     */
    public void setFollowRedirects(int value)
    {
        followRedirects = value;
    }

    /**
     * Downloads the URL; a status of 300 or more raises an error with that code.
     */
    public void get(String url) throws MailException
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            // With redirects off, a 3xx reply reaches the status check below and fails.
            c.setInstanceFollowRedirects(followRedirects != 0);
            if (userAgent.length() > 0)
            {
                c.setRequestProperty("User-Agent", userAgent);
            }
            int code = c.getResponseCode();
            if (owner instanceof HttpListener)
            {
                // Header field 0 is the status line, such as 'HTTP/1.1 200 OK', and the text
                // before its first space is passed as the version.
                String status = c.getHeaderField(0);
                ((HttpListener)owner).onStatusLine(status.substring(0, status.indexOf(' ')), code, c.getResponseMessage());
                // Headers are walked by index from 1 until the key is null.
                for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
                {
                    ((HttpListener)owner).onHeader(c.getHeaderFieldKey(i), c.getHeaderField(i));
                }
            }
            if (code >= 300)
            {
                c.disconnect();
                // The reply message is read after disconnect, and the HTTP code becomes the
                // exception's error code.
                throw new MailException(code, "HTTP " + code + " " + c.getResponseMessage());
            }
            TransferListener listener = context instanceof TransferListener ? (TransferListener)context : null;
            long length = c.getContentLengthLong();
            long total = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = c.getInputStream())
            {
                if (listener != null)
                {
                    listener.onTransferStart(1);
                }
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    total += n;
                    if (listener != null)
                    {
                        // Progress is total * 100 / length when the length is known, else -1; e.g.
                        // 4096 of 16384 bytes gives 25. Each chunk is copied to its exact length.
                        listener.onData(1, total, length > 0 ? (int)(total * 100 / length) : -1, java.util.Arrays.copyOf(buffer, n));
                    }
                }
                if (listener != null)
                {
                    listener.onTransferEnd(1);
                }
            }
        }
        catch (IOException e)
        {
            // I/O failures, a malformed URL among them, become error 151.
            throw new MailException(e, 151, ValueUtils.errorMessage(e));
        }
    }
}
