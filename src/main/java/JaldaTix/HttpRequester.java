/*
 * Builds and sends one HTTP request through java.net.http from values collected by setters: URL,
 * headers, body or multipart fields and files, charset and output file. send, get and
 * sendMultipart only shape the body and content type, then share request, which applies the
 * Timeout setting, sends, decodes the reply in the charset, and hands it to the RowHandler if one
 * is set. The static CookieManager is shared by every instance, so cookies carry across requests
 * until resetSession. Headers, params and files accumulate on each call and nothing here clears
 * them.
 */
package JaldaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Vector;

/**
 * The HTTP client of the operations. Requests share one cookie session until resetSession.
 */
public class HttpRequester {
    /**
     * Static, so every requester in the process shares one cookie store.
     */
    private static CookieManager session = new CookieManager();

    private Record settings;
    private String url = "";
    private String contentType = "";
    private String charset = "UTF-8";
    private String body = "";
    private String outputFile = "";
    private String errorBody = "";
    private RowHandler handler;
    private Vector<String[]> headers = new Vector<String[]>();
    private Vector<String[]> params = new Vector<String[]>();
    private Vector<String[]> files = new Vector<String[]>();

    public HttpRequester(Record settings) {
        this.settings = settings;
    }

    public static void resetSession() {
        session.getCookieStore().removeAll();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public void setHandler(RowHandler handler) {
        this.handler = handler;
    }

    /**
     * Headers are appended, not replaced; setting a name twice sends it twice.
     */
    public void setHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void addFile(String name, String path) {
        files.add(new String[]{name, path});
    }

    /**
     * The body of the last response that failed with an HTTP error status.
     */
    public String getErrorBody() {
        return errorBody;
    }

    /**
     * POSTs the body.
     */
    public String send() throws ConnectorException {
        // With the default charset a contentType of text/xml becomes 'text/xml; charset=UTF-8',
        // and the body is encoded in that same charset.
        String type = contentType + (ValueUtils.isEmpty(charset) ? "" : "; charset=" + charset);
        return request(HttpRequest.BodyPublishers.ofString(body, Charset.forName(charset)), type);
    }

    public String get() throws ConnectorException {
        return request(null, null);
    }

    /**
     * POSTs the parameters and files as multipart/form-data.
     */
    public String sendMultipart() throws ConnectorException {
        // The boundary is the current nanoTime in hex behind four dashes, so it differs between
        // calls.
        String boundary = "----" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String[] p : params) {
                // Each field part is the boundary line, its Content-Disposition header, a blank
                // line, the value and CRLF, all encoded in the charset.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n").getBytes(charset));
            }
            for (String[] f : files) {
                Path path = Path.of(f[1]);
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + path.getFileName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(charset));
                // Each file is read whole into memory; a missing file raises IOException, which
                // becomes a ConnectorException below.
                out.write(Files.readAllBytes(path));
                out.write("\r\n".getBytes(charset));
            }
            // The closing boundary ends in '--' to end the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(charset));
        } catch (IOException e) {
            throw new ConnectorException("HTTP", ValueUtils.errorMessage(e));
        }
        return request(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()), "multipart/form-data; boundary=" + boundary);
    }

    private String request(HttpRequest.BodyPublisher publisher, String type) throws ConnectorException {
        // Cleared first so getErrorBody reflects only this request.
        errorBody = "";
        // Timeout is in seconds; when it is missing or 0, no timeout is set on the client or the
        // request.
        int timeout = ValueUtils.toInt(settings == null ? null : settings.get("Timeout"), 0);
        // A new client is built for each request, but all share the static cookie handler; NORMAL
        // follows redirects except from HTTPS to HTTP.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder().cookieHandler(session).followRedirects(HttpClient.Redirect.NORMAL);
        try {
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(url));
            if (timeout > 0) {
                clientBuilder.connectTimeout(Duration.ofSeconds(timeout));
                requestBuilder.timeout(Duration.ofSeconds(timeout));
            }
            for (String[] h : headers) {
                requestBuilder.header(h[0], h[1]);
            }
            // A null publisher marks a GET; anything else is POSTed with the given Content-Type.
            if (publisher == null) {
                requestBuilder.GET();
            } else {
                requestBuilder.header("Content-Type", type).POST(publisher);
            }
            HttpResponse<byte[]> response = clientBuilder.build().send(requestBuilder.build(), HttpResponse.BodyHandlers.ofByteArray());
            // The body is decoded in the configured charset, whatever charset the response
            // declares.
            String text = new String(response.body(), Charset.forName(charset));
            // A status of 400 or more keeps the body for getErrorBody and fails; a 3xx left after
            // redirects counts as success.
            if (response.statusCode() >= 400) {
                errorBody = text;
                throw new ConnectorException("HTTP", "HTTP " + response.statusCode() + " from " + url);
            }
            // Only GET responses are saved to outputFile, as raw bytes, and they are still
            // returned as text.
            if (publisher == null && !ValueUtils.isEmpty(outputFile)) {
                Files.write(Path.of(outputFile), response.body());
            }
            if (handler != null) {
                handler.readResponse(text);
            }
            return text;
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectorException("HTTP", ValueUtils.errorMessage(e));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new ConnectorException("HTTP", ValueUtils.errorMessage(e));
        }
    }
}
