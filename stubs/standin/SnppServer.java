// Stands in for an SNPP paging server (RFC 1861: PAGE, MESS, DATA, LOGI, CALL, SEND, RESE, QUIT), keeping the pages it accepts.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SnppServer implements Runnable
{
	/** Each page sent: pager id, message, login id, caller id. */
	public final Vector<String[]> pages = new Vector<>();
	private final ServerSocket server;

	public SnppServer(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public SnppServer start()
	{
		Thread t = new Thread(this, "snpp");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException
	{
		server.close();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket socket = s;
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8))
		{
			out.print("220 SNPP stand-in ready\r\n");
			out.flush();
			String login = "", caller = "", message = null;
			List<String> pagers = new ArrayList<>();
			String line;
			while ((line = in.readLine()) != null)
			{
				int sp = line.indexOf(' ');
				String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase();
				String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
				String reply;
				if (cmd.equals("PAGE"))
				{
					reply = arg.isEmpty() ? "550 Error, no pager ID" : "250 Pager ID Accepted";
					if (!arg.isEmpty())
						pagers.add(arg);
				}
				else if (cmd.equals("MESS") || cmd.equals("DATA"))
				{
					if (message != null)
						reply = "503 Error, message already entered";
					else if (cmd.equals("MESS"))
					{
						reply = arg.isEmpty() ? "550 Error, empty message" : "250 Message OK";
						message = arg.isEmpty() ? null : arg;
					}
					else
					{
						out.print("354 Begin input; end with <CRLF>'.'<CRLF>\r\n");
						out.flush();
						StringBuilder text = new StringBuilder();
						while ((line = in.readLine()) != null && !line.equals("."))
							text.append(text.length() > 0 ? "\n" : "").append(line.startsWith("..") ? line.substring(1) : line);
						message = text.toString();
						reply = "250 Message OK";
					}
				}
				else if (cmd.equals("LOGI"))
				{
					// LOGI always answers 250 here and keeps the whole argument, password
					// included, as the login id. An SNPP server as RFC 1861 describes it checks
					// the login and can refuse it.
					login = arg;
					reply = "250 Login Accepted";
				}
				else if (cmd.equals("CALL"))
				{
					caller = arg;
					reply = "250 Caller ID Accepted";
				}
				else if (cmd.equals("SEND"))
				{
					if (pagers.isEmpty() || message == null)
						reply = "503 Error, pager ID or message incomplete";
					else
					{
						for (String pager : pagers)
							pages.add(new String[] {pager, message, login, caller});
						reply = "250 Message Sent Successfully";
						pagers.clear();
						message = null;
					}
				}
				else if (cmd.equals("RESE"))
				{
					pagers.clear();
					message = null;
					reply = "250 RESET OK";
				}
				else if (cmd.equals("QUIT"))
				{
					out.print("221 OK, Goodbye\r\n");
					out.flush();
					return;
				}
				else
					reply = "500 Command Not Implemented";
				out.print(reply + "\r\n");
				out.flush();
			}
		}
		catch (IOException e)
		{
		}
	}

	public static void main(String[] args) throws IOException
	{
		SnppServer server = new SnppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("SNPP stand-in listening on 127.0.0.1:" + server.getPort());
		server.run();
	}
}
