// Stand-in for the web image search that googleImages asks (http://www.google.fr/search?...&tbm=isch)
// and for the image hosts its results name, used by the start command and the tests. It is the
// HTTP proxy the JVM's http.proxyHost/http.proxyPort point to, so the app's fixed URLs reach it.
package jalrovo.musicFolderPlayer.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Answers a search from a folder of images: the files whose names share a word (3 letters or
 * more, case-insensitive) with the query's q= value, leaving out the words "artist" and "face"
 * that every query of the app carries; each found file is an "<img" piece carrying imgurl=<url>&, with
 * URLs under http://images.stand.in/ that it serves itself. One connection at a time on
 * 127.0.0.1; every request is answered and closed.
 */
public class imageSearchServer implements Runnable
{
	public static final String IMAGE_HOST = "images.stand.in";
	private static final int MAX_HEAD = 16384;
	private static final long MAX_IMAGE = 16 * 1024 * 1024;
	// the words every query of the app carries, not taken from the song
	private static final Set<String> QUERY_WORDS = new HashSet<String>(Arrays.asList("artist", "face"));

	private final File folder;
	private final ServerSocket socket;
	/** The absolute URLs asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public imageSearchServer(File folder) throws IOException
	{
		this.folder = folder;
		socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "imageSearchServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void close() throws IOException
	{
		socket.close();
	}

	@Override
	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				client.setSoTimeout(5000);
				answer(client);
			}
			catch (IOException e) {}
		}
	}

	private void answer(Socket client) throws IOException
	{
		String head = readHead(client.getInputStream());
		String[] line = head.split("\r?\n", 2)[0].split(" ");
		OutputStream out = client.getOutputStream();
		if (line.length < 2 || !line[0].equals("GET") || !line[1].startsWith("http://"))
		{
			respond(out, "400 Bad Request", "text/plain", new byte[0]);
			return;
		}
		String url = line[1];
		requests.add(url);
		String rest = url.substring("http://".length());
		int slash = rest.indexOf('/');
		String host = (slash < 0) ? rest : rest.substring(0, slash);
		String path = (slash < 0) ? "/" : rest.substring(slash);
		if (host.equals("www.google.fr") && path.startsWith("/search?"))
			respond(out, "200 OK", "text/html; charset=UTF-8", searchPage(path).getBytes("UTF-8"));
		else if (host.equals(IMAGE_HOST))
			serveImage(out, decode(path.substring(1)));
		else
			respond(out, "404 Not Found", "text/plain", new byte[0]);
	}

	private static String readHead(InputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int c, last = 0;
		while (head.size() < MAX_HEAD && (c = in.read()) != -1)
		{
			head.write(c);
			if (c == '\n' && last == '\n')
				break;
			if (c != '\r')
				last = c;
		}
		return head.toString("ISO-8859-1");
	}

	/**
	 * The result page in the form googleImages reads: one "<img" piece per image found.
	 */
	private String searchPage(String path) throws UnsupportedEncodingException
	{
		String query = "";
		for (String param : path.substring(path.indexOf('?') + 1).split("&"))
			if (param.startsWith("q="))
				query = decode(param.substring(2));
		Set<String> words = words(query);
		words.removeAll(QUERY_WORDS);
		StringBuilder page = new StringBuilder("<html><body>\n");
		for (File image : images())
		{
			if (Collections.disjoint(words, words(image.getName().replaceFirst("\\.[^.]*$", ""))))
				continue;
			String url = "http://" + IMAGE_HOST + "/" + URLEncoder.encode(image.getName(), "UTF-8").replace("+", "%20");
			page.append("<img src=\"").append(url).append("\" alt=\"\"><a href=\"/imgres?imgurl=").append(url)
				.append("&amp;imgrefurl=http://").append(IMAGE_HOST).append("/\"></a>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private static Set<String> words(String text)
	{
		Set<String> words = new HashSet<String>();
		for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+"))
			if (word.length() > 2)
				words.add(word);
		return words;
	}

	private List<File> images()
	{
		List<File> images = new ArrayList<File>();
		File[] files = folder.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|bmp|webp)"))
					images.add(f);
		Collections.sort(images);
		return images;
	}

	private void serveImage(OutputStream out, String name) throws IOException
	{
		File image = new File(folder, name);
		if (name.contains("/") || name.contains("\\") || !images().contains(image) || image.length() > MAX_IMAGE)
		{
			respond(out, "404 Not Found", "text/plain", new byte[0]);
			return;
		}
		String type = Files.probeContentType(image.toPath());
		respond(out, "200 OK", (type == null) ? "application/octet-stream" : type, Files.readAllBytes(image.toPath()));
	}

	private static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException
	{
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
			+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}
}
