// Stand-in for the unlock-code server that unlockActivity asks over HTTPS, for the tests. It
// listens on 127.0.0.1 and is set as the JVM's HTTPS proxy, so the request never leaves the
// machine: it arrives as CONNECT host:443, and the stand-in refuses every one of them (403).
package jalrovo.musicFolderPlayer.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Refuses every unlock code: each request through it is answered 403, so no code is ever "ok".
 */
public class unlockServer
{
	private final ServerSocket server;
	private final String oldHost, oldPort;
	/** The first line of each request received, e.g. "CONNECT unlock.example:443 HTTP/1.1". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Listens on a free port of 127.0.0.1 and points the JVM's HTTPS proxy at it.
	 */
	public unlockServer() throws IOException
	{
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread("unlockServer")
		{
			@Override
			public void run()
			{
				while (!server.isClosed())
				{
					try
					{
						refuse(server.accept());
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		oldHost = System.getProperty("https.proxyHost");
		oldPort = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
	}

	private void refuse(Socket socket) throws IOException
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			if (line != null)
				requests.add(line);
			while (line != null && !line.isEmpty())
				line = in.readLine();
			OutputStream out = socket.getOutputStream();
			out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
		}
		finally
		{
			socket.close();
		}
	}

	/**
	 * Stops listening and gives the JVM back its former HTTPS proxy setting.
	 */
	public void stop() throws IOException
	{
		server.close();
		restore("https.proxyHost", oldHost);
		restore("https.proxyPort", oldPort);
	}

	private static void restore(String key, String value)
	{
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
