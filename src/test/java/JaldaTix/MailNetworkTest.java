/*
 * Exercises three network clients against local servers started inside each test: the SNPP pager
 * client against an SnppServer, the TLS upgrade in SslSocketHandler against a loopback
 * SSLServerSocket serving a certificate made by keytool, and HttpFileAccess against the JDK
 * HttpServer. Every server binds to port 0, so the system picks a free port, and the client is
 * given the port the server reports. The TLS test reads back the upgraded socket through the
 * NetworkSession it passed in, and each test stops its server at the end.
 */
package JaldaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.SnppServer;

class MailNetworkTest
{
	/**
	 * Numeric loopback address as text, for clients that take a host string rather than an
	 * InetAddress.
	 */
	static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

	@Test
	void pagerSendsInDataAndSingleLineModeAndReportsErrors() throws Exception
	{
		// Port 0 lets the server pick a free port, and getPort reports the one actually bound,
		// which the client is then given.
		SnppServer server = new SnppServer(0).start();
		SnppPagerClient client = new SnppPagerClient(null, null);
		client.connectTo(LOOPBACK);
		client.setPort(server.getPort());
		// config takes name=value strings; the LoginId set here is recorded as the third field of
		// every page the server receives.
		client.config("LoginId=agent");
		client.setCallerId("555");
		client.setPagerId("1001");
		// The CRLF break and the line that starts with a dot exercise multi-line sending: the
		// server must record a plain newline and keep the leading dot.
		client.setMessage("Line one\r\n.dot line");
		client.send();
		// Only the sending mode changes; the login and caller id set earlier carry over to this
		// second send, as the second recorded page shows.
		client.config("SingleLineMessage=true");
		client.setPagerId("1002");
		client.setMessage("short");
		client.send();
		// Each recorded page holds the pager id, message, login and caller id, in arrival order.
		assertArrayEquals(new String[] {"1001", "Line one\n.dot line", "agent", "555"}, server.pages.get(0));
		assertArrayEquals(new String[] {"1002", "short", "agent", "555"}, server.pages.get(1));

		client.setPagerId(null);
		// A send with no pager id must fail with MailException code 324, and a raw unknown command
		// must fail with code 321.
		assertEquals(324, assertThrows(MailException.class, client::send).getCode());
		assertEquals(321, assertThrows(MailException.class, () -> client.sendCommand("BOGUS")).getCode());
		client.disconnect();
		server.close();
	}

	/** Decides on the server certificate as the user would. */
	static class User implements TlsComponent
	{
		/**
		 * When null, the accept flag is left as the handler set it; true or false overrides it.
		 */
		Boolean verdict;
		/**
		 * Last status text the handler passed in, checked by the test after each handshake.
		 */
		String status;

		public boolean reportsFullChain() { return false; }
		/**
		 * accept is a one-element array so the callback can hand a verdict back; it is written
		 * only when verdict is set.
		 */
		public void onCertificate(boolean server, byte[] cert, String subject, String issuer, String status, boolean[] accept)
		{
			this.status = status;
			if (verdict != null)
				accept[0] = verdict;
		}
	}

	@Test
	void tlsHandshakeTrustsAcceptedCertificateEnablesRequestedProtocolsAndHonoursRefusal(@TempDir Path dir) throws Exception
	{
		Path store = dir.resolve("test.p12");
		// Generates an RSA key pair and a self-signed certificate for CN=localhost, valid for two
		// days, into a PKCS12 store, using the keytool of the running JDK.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
			"-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret")
			.redirectErrorStream(true).start();
		// The merged output is drained before waitFor, so a full pipe buffer cannot stall keytool.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(store.toFile(), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set: the server presents the generated certificate, and trust is
		// decided on the client side under test.
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket listener = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Accepts connections until the listener closes. Each one completes the handshake and then
		// blocks on one read, so the socket stays open while the client inspects it. An
		// IOException while the listener is still open, such as a refused handshake, is ignored
		// and the loop goes on.
		Thread serverThread = new Thread(() -> {
			while (true)
				try (SSLSocket s = (SSLSocket)listener.accept())
				{
					s.startHandshake();
					s.getInputStream().read();
				}
				catch (IOException e)
				{
					if (listener.isClosed())
						return;
				}
		});
		// Daemon, so a test that fails before closing the listener cannot keep the JVM alive.
		serverThread.setDaemon(true);
		serverThread.start();

		User user = new User();
		// A plain TCP socket is opened first; createSslSocket upgrades it and leaves the TLS
		// socket in session.socket, which the assertions read.
		Socket plain = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		NetworkSession session = new NetworkSession(plain);
		SslSocketHandler handler = new SslSocketHandler(session, user);
		// Presetting the generated certificate as accepted gives the status that the user trusts
		// it.
		handler.acceptedCertificate = (X509Certificate)keys.getCertificate("test");
		// The assertions below expect this mask to leave TLSv1.2 as the only enabled and
		// negotiated protocol.
		handler.protocolMask = 4;
		handler.createSslSocket(plain, "localhost", false, true);
		assertEquals("Certificate is trusted by the user", user.status);
		assertEquals("TLSv1.2", ((SSLSocket)session.socket).getSession().getProtocol());
		assertArrayEquals(new String[] {"TLSv1.2"}, ((SSLSocket)session.socket).getEnabledProtocols());
		session.socket.close();

		// Second connection: no certificate is preset and the user refuses, so createSslSocket
		// must throw MailException and the status must say the system does not trust the
		// certificate.
		user.verdict = false;
		Socket refused = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
		SslSocketHandler refusing = new SslSocketHandler(new NetworkSession(refused), user);
		assertThrows(MailException.class, () -> refusing.createSslSocket(refused, "localhost", false, true));
		assertTrue(user.status.startsWith("Certificate is not trusted by the system"));
		refused.close();
		// Once the listener is closed, accept throws while isClosed is true, which ends the server
		// thread.
		listener.close();
	}

	@Test
	void httpAccessReadsFileAndRefusesOtherOperations() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes the User-Agent the client sent, so the body shows the agent string that
		// HttpFileAccess uses.
		server.createContext("/f.txt", x -> {
			byte[] data = ByteUtil.toBytes("hello " + x.getRequestHeaders().getFirst("User-Agent"));
			x.sendResponseHeaders(200, data.length);
			x.getResponseBody().write(data);
			x.close();
		});
		// A 302 with a Location header and no body (length -1); reading /old checks that openRead
		// follows the redirect.
		server.createContext("/old", x -> {
			x.getResponseHeaders().add("Location", "/f.txt");
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		server.start();
		String base = "http://" + LOOPBACK + ":" + server.getAddress().getPort();
		HttpFileAccess access = new HttpFileAccess();
		try (InputStream in = access.openRead(base + "/old", "", false))
		{
			assertEquals("hello Contoso Engine", ByteUtil.fromBytes(in.readAllBytes()));
		}
		// No context matches /missing, so the server answers 404, which openRead must turn into an
		// IOException.
		assertThrows(IOException.class, () -> access.openRead(base + "/missing", "", false));
		// getPath drops the scheme, host and port and keeps only the URL path.
		assertEquals("/a/b.txt", access.getPath(base + "/a/b.txt"));
		// HttpFileAccess only reads: every write, listing or metadata operation must throw
		// IOException, whatever its arguments.
		for (Executable op : List.<Executable>of(() -> access.createDir("/d", ""), () -> access.delete("/f", ""),
			() -> access.move("/f", "/g", ""), () -> access.copy("/f", "/g", ""), () -> access.openWrite("/f", "", false),
			() -> access.getLastModified("/f"), () -> access.listDir("/", "", ""), () -> access.exists("/f", ""),
			() -> access.getFileOrDir("/f", ""), () -> access.getParentDirName("/f")))
			assertThrows(IOException.class, op);
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}
}
