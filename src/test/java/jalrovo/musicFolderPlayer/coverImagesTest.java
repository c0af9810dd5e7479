/*
 * Drives cover-image fetching end to end under Robolectric. start writes three PNGs of different
 * widths into a folder served by imageSearchServer, points the JVM's HTTP proxy at its port so the
 * app's search and download requests reach it, stores the download preference and queues two
 * tagged songs. Tests tap queue rows and then poll with until, because the app fetches on a
 * background thread named "image" that runs in real time, not on the looper clock. tearDown pauses
 * the player and wakes that thread before it closes the server and clears the proxy. One test
 * calls the private URL builder directly through reflection.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.tools.googleImages;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;
import jalrovo.musicFolderPlayer.stubs.imageSearchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Cover images: the image search answered by the stand-in server, reached through
 * the JVM's HTTP proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class coverImagesTest {

	/**
	 * Prefix and fixed suffix of every expected query URL; the app puts the encoded query between
	 * them, so the asserts compare whole strings.
	 */
	private static final String SEARCH = "http://www.google.fr/search?q=";
	private static final String TAIL = "&safe=on&sa=X&tbm=isch&prmd=imvns&biw=989&bih=456&tbs=isz:m,iar:w";
	private imageSearchServer server;
	private appHarness h = new appHarness();

	@After
	public void tearDown() throws Exception {
		// ends the image thread, which would otherwise outlive the test: paused, it stops when its
		// wait on itself ends
		if (h.player != null)
			h.player.pause();
		// The test holds no reference to the app's image thread, so it is found by name among all
		// live threads. notifyAll under its monitor ends its wait on itself, and join(5000) bounds
		// how long teardown blocks.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("image")) {
				synchronized (t) {
					t.notifyAll();
				}
				t.join(5000);
			}
		if (server != null)
			server.close();
		// Proxy properties are JVM-wide; left set, they would route later tests' HTTP traffic to
		// the closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		appHarness.resetSingletons();
	}

	/** Starts the stand-in over a folder of images and the app over two songs, cover images allowed or not. */
	private mp3PlayerActivity start(boolean allowed) throws Exception {
		// System.nanoTime in the folder name gives each call its own folder tree.
		File root = new File(Environment.getExternalStorageDirectory(), "Music/covers" + System.nanoTime());
		File images = new File(root, "images");
		images.mkdirs();
		// The distinct widths let assertions tell which file is shown from the bitmap width alone:
		// 4 is the first result for the first song and 6 the next.
		png(new File(images, "alpha band.png"), 4, 2);
		png(new File(images, "beta song.png"), 6, 3);
		png(new File(images, "other.png"), 8, 8);
		server = new imageSearchServer(images);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
		RuntimeEnvironment.getApplication().getSharedPreferences("MusicFolderPlayer", 0).edit()
			.putBoolean("isImageDownloadAllowed", allowed).commit();
		File music = new File(root, "songs");
		// The first song's tags carry bracketed parts that the query drops. The second song has
		// the two-letter artist "XY", which is left out, so its query is the title alone.
		appHarness.makeSong(music, "1.mp3", "Alpha Band (Live)", "Beta Song [Remix]");
		appHarness.makeSong(music, "2.mp3", "XY", "Quiet Piece (Demo)");
		mp3PlayerActivity a = h.start(music);
		a.findViewById(R.id.help_ok).performClick();
		appHarness.idle(100);
		h.enqueueFolder(music);
		return a;
	}

	private static void png(File file, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	private static void tapQueueRow(mp3PlayerActivity a, int row) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		appHarness.idle(100);
	}

	/** Runs the main looper and waits in real time for the image thread, up to seconds. */
	private static void until(int seconds, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time because the image thread does not follow the looper's
		// clock; the assert fails once it passes with the condition still false.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			appHarness.idle(100);
			Thread.sleep(50);
		}
	}

	private static int width(ImageView view) {
		Drawable d = view.getDrawable();
		// -1 means no bitmap, and no expected width is -1, so a missing image never satisfies a
		// width check.
		return (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	@Test
	public void playerBackgroundAndBigWidgetShowTheFoundImagesInTurn() throws Exception {
		mp3PlayerActivity a = start(true);
		AppWidgetManager awm = AppWidgetManager.getInstance(a);
		int widget = shadowOf(awm).createWidget(mfpBigWidget.class, R.layout.widget_big_layout);
		final ImageView picture = (ImageView) shadowOf(awm).getViewFor(widget).findViewById(R.id.picture);
		final ImageView background = (ImageView) a.findViewById(R.id.googleImage_iv);

		tapQueueRow(a, 0);
		assertTrue(h.player.isPlaying());
		appHarness.idle(1500);
		// The 1.5 s idle passes the launch delay before the thread starts; the background should
		// then show alpha band.png, which is 4 px wide.
		until(5, () -> background.getVisibility() == View.VISIBLE && width(background) == 4);
		assertEquals(SEARCH + "(\"Alpha+Band\"+artist+face)+OR+(\"Alpha+Band\"+\"Beta+Song\")" + TAIL, server.requests.get(0));
		Bitmap shown = dataManager.getInstance().mGoogleImages.mCurrentImage;
		// assertSame checks that the displayed bitmap is the very object held in mCurrentImage.
		assertSame(shown, ((BitmapDrawable) background.getDrawable()).getBitmap());
		until(2, () -> width(picture) == 4);

		// 10 s later the next image found
		until(12, () -> width(background) == 6);
		until(2, () -> width(picture) == 6);
		// By now there have been three requests, the third being the beta song.png download with
		// its space percent-encoded.
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(2).endsWith("/beta%20song.png"));

		// a song whose query finds nothing hides the image at the thread's next pass
		tapQueueRow(a, 1);
		appHarness.idle(1500);
		until(12, () -> background.getVisibility() == View.INVISIBLE);
		assertEquals(SEARCH + "(\"Quiet+Piece\")" + TAIL, server.requests.get(server.requests.size() - 1));
		// leaving the player page (for the preferences) and coming back keeps it hidden
		h.controller.pause().stop().restart().start().resume();
		appHarness.idle(100);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.googleImage_iv).getVisibility());
	}

	@Test
	public void withCoverImagesOffNothingIsFetched() throws Exception {
		mp3PlayerActivity a = start(false);
		tapQueueRow(a, 0);
		assertTrue(h.player.isPlaying());
		// past the 1.5 s launch delay, with time for a thread to ask the search
		appHarness.idle(5000);
		Thread.sleep(2000);
		appHarness.idle(100);
		assertTrue(server.requests.isEmpty());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.googleImage_iv).getVisibility());
	}

	@Test
	public void queueDropsGroupsAndShortParts() throws Exception {
		googleImages images = new googleImages();
		// getGoogleUrl is private, so it is reached by reflection and called on a fresh
		// googleImages with the artist first, then the title.
		Method url = googleImages.class.getDeclaredMethod("getGoogleUrl", String.class, String.class);
		url.setAccessible(true);
		// In this traced case the artist keeps only its final "(c)" group, the title loses all its
		// groups, and the words left are joined with +.
		assertEquals(SEARCH + "(\"The+Band+(c)\"+artist+face)+OR+(\"The+Band+(c)\"+\"Song+Edit\")" + TAIL,
			url.invoke(images, "The (a) Band (b) (c)", "Song (Live) [x] [Remix]  Edit"));
		// After "(Live)" is dropped, the title "Go" is too short and is left out, leaving only the
		// artist clause.
		assertEquals(SEARCH + "(\"Solo\"+artist+face)" + TAIL, url.invoke(images, "Solo", "Go (Live)"));
		// "[The] AB" shrinks to the too-short "AB", so only the title clause remains.
		assertEquals(SEARCH + "(\"Only+Title\")" + TAIL, url.invoke(images, "[The] AB", "Only Title"));
		// When both parts are dropped the result is the empty string, so no search is made.
		assertEquals("", url.invoke(images, "AB", "[Long title] C"));
		// Query text is URL-encoded as UTF-8: & becomes %26, é becomes %C3%A9 and # becomes %23.
		assertEquals(SEARCH + "(\"AC%26DC\"+artist+face)+OR+(\"AC%26DC\"+\"Caf%C3%A9+%231\")" + TAIL, url.invoke(images, "AC&DC", "Café #1"));
	}

	@Test
	public void aResultWithAnEmptyImageAddressLetsTheNextSongShowItsImages() throws Exception {
		mp3PlayerActivity a = start(true);
		final ImageView background = (ImageView) a.findViewById(R.id.googleImage_iv);
		// a search answering one result whose image address is empty
		final ServerSocket search = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket c = search.accept()) {
				c.getInputStream().read(new byte[8192]);
				c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><img src=\"x\"><a href=\"/imgres?imgurl=&amp;h=1\"></a>".getBytes("UTF-8"));
			} catch (IOException e) {}
		}).start();
		System.setProperty("http.proxyPort", "" + search.getLocalPort());
		try {
			tapQueueRow(a, 1);
			appHarness.idle(1500);
			// Waits until no thread named image is left, which shows the thread ends on the empty
			// address. The finally block closes the socket even if this wait fails.
			until(5, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("image")));
		} finally {
			search.close();
		}
		// With the proxy restored, the first song must still get its 4-px image, so the failed
		// pass has not stopped later fetches.
		System.setProperty("http.proxyPort", "" + server.getPort());
		tapQueueRow(a, 0);
		appHarness.idle(1500);
		until(5, () -> background.getVisibility() == View.VISIBLE && width(background) == 4);
	}
}
