package jalrovo.musicFolderPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.service.mainStorageService;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerService;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;
import jalrovo.musicFolderPlayer.stubs.mediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the app as a launcher tap does, with Robolectric playing the device: it acts as the
 * system for the two services and the media provider.
 */
public class appHarness {

	public static final int SONG_DURATION = 180000;
	public mediaPlayerService player;
	public mainStorageService storage;
	public ActivityController<mp3PlayerActivity> controller;
	public mp3PlayerActivity activity;

	/**
	 * Lists musicFolder in the media provider, hands the services to the app when it binds them,
	 * and creates the activity; returns once the player page is up.
	 */
	public mp3PlayerActivity start(File musicFolder) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		mediaStoreProvider.musicFolder = musicFolder;
		Robolectric.setupContentProvider(mediaStoreProvider.class, "media");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION, 0));
		Intent playerIntent = new Intent(app, mediaPlayerService.class);
		player = Robolectric.buildService(mediaPlayerService.class, playerIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerIntent,
			new ComponentName(app, mediaPlayerService.class), player.onBind(playerIntent));
		Intent storageIntent = new Intent(app, mainStorageService.class);
		storage = Robolectric.buildService(mainStorageService.class, storageIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storageIntent,
			new ComponentName(app, mainStorageService.class), storage.onBind(storageIntent));
		controller = Robolectric.buildActivity(mp3PlayerActivity.class).setup();
		activity = controller.get();
		waitFor(() -> dataManager.getInstance().areAllDatasLoaded() && activity.getSupportActionBar().getTitle() != null);
		idle(1000);
		return activity;
	}

	/** Puts every song of the folder in the queue, as the browser's select-all and add do. */
	public void enqueueFolder(File folder) {
		storage.setNewDefaultFolder(folder.getPath());
		storage.updateCurrentFolderList(true);
		storage.selectAll();
		player.enqueueInPlaylist(storage.getSelectionMediaFiles(), false);
		idle(100);
	}

	/** Runs the main looper's work due in the next ms milliseconds. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the main looper run until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in time");
			idle(100);
			Thread.sleep(10);
		}
	}

	/** A finger draws the list's row off to the right, as a swipe away. */
	public static void swipe(Activity a, ListView list, View row) {
		int[] loc = new int[2];
		row.getLocationInWindow(loc);
		float y = loc[1] + row.getHeight() / 2f;
		View decor = a.getWindow().getDecorView();
		long t0 = SystemClock.uptimeMillis(), t = t0;
		decor.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, 40, y, 0));
		for (int x = 60; x < list.getWidth(); x += 20)
			decor.dispatchTouchEvent(MotionEvent.obtain(t0, t += 16, MotionEvent.ACTION_MOVE, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t0, t + 16, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
		// the list animates by posting itself again at once: the clock moves on between its steps
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 200; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			for (int n = 0; n < 5 && main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++)
				main.runOneTask();
		}
	}

	/**
	 * Writes a small audio file with an ID3v2.3 tag; a null artist writes no tag.
	 */
	public static File makeSong(File folder, String name, String artist, String title) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		if (artist != null) {
			frame(frames, "TPE1", artist);
			frame(frames, "TIT2", title);
			frame(frames, "TALB", folder.getName());
		}
		FileOutputStream out = new FileOutputStream(file);
		if (artist != null) {
			int size = frames.size();
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
				(byte) ((size >> 21) & 0x7f), (byte) ((size >> 14) & 0x7f), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f)});
			frames.writeTo(out);
		}
		out.write(new byte[64]);
		out.close();
		return file;
	}

	private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
		byte[] value = text.getBytes("ISO-8859-1");
		int size = value.length + 1;
		out.write(id.getBytes("ISO-8859-1"));
		out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
		out.write(value);
	}

	/**
	 * The app keeps its managers in statics, which outlive a test in Robolectric's class loader:
	 * clearing them lets the next test's application build its own.
	 */
	public static void resetSingletons() throws Exception {
		String[] classes = {"framework.managers.dataManager", "framework.managers.pageManager", "framework.managers.logManager",
			"framework.managers.preferenceManager", "framework.managers.databaseManager", "framework.managers.statisticsManager",
			"framework.managers.sleepTimerManager", "framework.tools.ErrorReporter"};
		for (String name : classes) {
			Class<?> c = Class.forName("jalrovo.musicFolderPlayer." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}
}
