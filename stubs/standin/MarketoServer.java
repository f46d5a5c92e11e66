/*
 * Starts an HTTP server on the loopback address whose SOAP and REST handlers share one in-memory
 * store; stop ends it without waiting.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the Marketo service: answers its SOAP API (and REST API) at 127.0.0.1 from an in-memory store.
 * Usage: MarketoServer PORT [USERID ENCRYPTIONKEY]; port 0 picks a free one.
 */
public class MarketoServer {
    public final MarketoStore store = new MarketoStore();
    private final HttpServer server;

    private MarketoServer(int port, String userId, String encryptionKey) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/soap/mktows", new SoapHandler(store, userId, encryptionKey));
        server.createContext("/", new MarketoRestHandler(store, userId, encryptionKey));
        server.start();
    }

    public static MarketoServer start(int port, String userId, String encryptionKey) throws IOException {
        return new MarketoServer(port, userId, encryptionKey);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The SOAPEndpoint setting that reaches this server.
     */
    public String soapEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/soap/mktows/2_9";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MarketoServer s = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "user", args.length > 2 ? args[2] : "key");
        System.out.println("Marketo stand-in listening; SOAPEndpoint=" + s.soapEndpoint());
    }
}
