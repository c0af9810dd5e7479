/*
 * Runs one full start of the app under Robolectric with native graphics, so the decor view can be
 * drawn into a real bitmap. The test picks the music folder, optionally sends HTTP through a local
 * image server, and starts the app through appHarness. It then prints the action bar, drawer
 * labels and queue and saves a PNG. Last, it checks the start state: the select-a-song title,
 * eight drawer entries ending with what's new, and the visible help page. tearDown clears the
 * app's static managers so that the next test's application builds fresh ones.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.data.sidemenu.sideMenuObject;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;
import jalrovo.musicFolderPlayer.stubs.imageSearchServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: opens the app as a launcher tap does, over the folder given by -Dmusic (by default
 * a few small audio files that it makes), prints what the player page shows and saves a
 * screenshot to target/appStart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class appStartTest {

	@After
	public void tearDown() throws Exception {
		appHarness.resetSingletons();
	}

	@Test
	public void startShowsThePlayerPage() throws Exception {
		// An empty property means no folder was given, so three files are made under Robolectric's
		// external storage: two tagged and one with no tag.
		String music = System.getProperty("music", "");
		File folder = music.isEmpty() ? new File(Environment.getExternalStorageDirectory(), "Music/Demo") : new File(music);
		if (music.isEmpty()) {
			appHarness.makeSong(folder, "Artist One - First Song.mp3", "Artist One", "First Song");
			appHarness.makeSong(folder, "Artist Two - Second Song.mp3", "Artist Two", "Second Song");
			appHarness.makeSong(folder, "untagged.mp3", null, null);
		}
		if (!System.getProperty("images", "").isEmpty()) {
			// Setting the JVM-wide http.proxy properties to the local server's port routes plain
			// HTTP requests there. The image-download preference is committed before start so the
			// app already sees it as allowed.
			System.setProperty("http.proxyPort", "" + new imageSearchServer(new File(System.getProperty("images"))).getPort());
			System.setProperty("http.proxyHost", "127.0.0.1");
			RuntimeEnvironment.getApplication().getSharedPreferences("MusicFolderPlayer", 0).edit().putBoolean("isImageDownloadAllowed", true).commit();
		}
		appHarness harness = new appHarness();
		mp3PlayerActivity activity = harness.start(folder);

		CharSequence title = activity.getSupportActionBar().getTitle();
		CharSequence subtitle = activity.getSupportActionBar().getSubtitle();
		System.out.println("Title: " + title);
		System.out.println("Subtitle: " + subtitle);
		List<String> drawer = new ArrayList<String>();
		ListView drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		// Every adapter item is cast to sideMenuObject, so a row of any other type would fail here
		// with a ClassCastException.
		for (int n = 0; n < drawerList.getAdapter().getCount(); n++)
			drawer.add(((sideMenuObject) drawerList.getAdapter().getItem(n)).label);
		System.out.println("Drawer: " + drawer);
		System.out.println("Queue:");
		for (mediaFileObject song : dataManager.getInstance().mMediaPlayerService.mQueueList)
			System.out.println("  " + song.displayLine1 + " - " + song.displayLine2);

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which relies on start having idled
		// until the page was up; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream creates no directories, so target must already exist under the working
		// directory or the screenshot step throws.
		File png = new File(System.getProperty("user.dir"), "target/appStart.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);

		// The asserts come after the printing and the screenshot, so a failed check still leaves
		// the output and image to inspect.
		assertEquals(activity.getString(R.string.selectASong), title.toString());
		assertEquals(8, drawer.size());
		assertEquals(activity.getString(R.string.side_menu_whats_new), drawer.get(7));
		// The help page is expected over the browser on a fresh start; buyingTest's startApp
		// depends on help_ok being there to close it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.help_browser).getVisibility());
		assertNotNull(dataManager.getInstance().newHelpFragment);
		assertTrue(activity.findViewById(R.id.help_ok).isShown());
	}
}
