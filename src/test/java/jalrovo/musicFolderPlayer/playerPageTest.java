/*
 * Robolectric tests that launch mp3PlayerActivity through appHarness with five songs queued in two
 * folders, then drive the page as a user would: buttons, queue rows, the options menu, keys, touch
 * gestures and notification actions. Each assertion reads mediaPlayerService state, views,
 * preferences or the database. The input helpers end by idling the harness so that posted work
 * runs before the assertion. frames() and gesture() step the main looper and clock by hand for
 * touch and list animations, and exitAsked() catches System.exit calls so quit paths can be
 * tested. launch() sets the fields a, h and p, and restart() replaces them.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.display.activity.aboutActivity;
import jalrovo.musicFolderPlayer.display.activity.paymentIntroduceActivity;
import jalrovo.musicFolderPlayer.display.activity.preferencesActivity;
import jalrovo.musicFolderPlayer.display.activity.sendErrorReportActivity;
import jalrovo.musicFolderPlayer.display.activity.unlockActivity;
import jalrovo.musicFolderPlayer.display.activity.whatsNewActivity;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerService;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerServicePersistant;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * The player page: a queue of five songs in two folders, Alpha (One, Two, Three)
 * and Beta (Four, Five), driven through the page's buttons, rows, menu, keys and notification.
 */
@RunWith(RobolectricTestRunner.class)
public class playerPageTest {

	private File music;
	private appHarness h;
	private mp3PlayerActivity a;
	/**
	 * Service of the running harness; restart() swaps it for the new process's one.
	 */
	private mediaPlayerService p;

	@After
	public void tearDown() throws Exception {
		// A null zone clears the override set by the time test, so the default zone is worked out
		// again.
		TimeZone.setDefault(null);
		appHarness.resetSingletons();
	}

	/** Starts the app; fill queues the five songs as the browser's selection does. */
	private void start(boolean fill) throws Exception {
		// music has to be set before launch(), which hands it to the harness.
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		String[] titles = {"One", "Two", "Three", "Four", "Five"};
		for (int n = 0; n < 5; n++)
			appHarness.makeSong(new File(music, n < 3 ? "Alpha" : "Beta"), "s" + n + ".mp3", n < 3 ? "Artist A" : "Artist B", titles[n]);
		launch();
		// The first start shows a help screen that has to be dismissed before the page takes taps.
		a.findViewById(R.id.help_ok).performClick();
		appHarness.idle(100);
		if (fill)
			h.enqueueFolder(music);
	}

	/** A phone: the window is in touch mode. */
	private void launch() throws Exception {
		// Touch mode is set before the activity exists, so it starts as it would on a phone.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		h = new appHarness();
		a = h.start(music);
		p = h.player;
	}

	/** The app closed and its process started again. */
	private void restart() throws Exception {
		// The old activity is torn down and the singletons dropped, then the application's
		// onCreate runs again, as in a new process.
		h.controller.pause().stop().destroy();
		appHarness.resetSingletons();
		RuntimeEnvironment.getApplication().onCreate();
		launch();
	}

	/** Back to the player page, past its first-time help. */
	private void toPlayer() {
		pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, true);
		appHarness.idle(100);
		if (dataManager.getInstance().newHelpFragment != null)
			click(R.id.help_ok);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		appHarness.idle(250);
	}

	private void menu(int id) {
		// A fresh menu is filled by the page each time; assertNotNull fails with a label when the
		// item is missing.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		assertNotNull("menu item", m.findItem(id));
		a.onOptionsItemSelected(m.findItem(id));
		appHarness.idle(100);
	}

	private void key(int code) {
		// Goes through the window's normal dispatch, so a focused view sees the key first.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		appHarness.idle(50);
	}

	/** A key the focused queue list would take first. */
	private void pageKey(int code) {
		// Calls the page's handler directly, which skips the queue list.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private ListView list() {
		return (ListView) a.findViewById(android.R.id.list);
	}

	private View row(int n) {
		// Child indexes count from the first visible row, so a row scrolled out of view gives
		// null.
		return list().getChildAt(n - list().getFirstVisiblePosition());
	}

	private void tapRow(int n) {
		list().performItemClick(row(n), n, n);
		appHarness.idle(100);
	}

	private String song() {
		// Null when no song is current.
		return p.getCurrentSong() == null ? null : p.getCurrentSong().displayTitle;
	}

	private List<String> queue() {
		List<String> ret = new ArrayList<String>();
		// In the flat view displayLine2 is the title; in the folder view it is a count such as "(3
		// songs)".
		for (mediaFileObject m : p.mQueueList)
			ret.add(m.displayLine2);
		return ret;
	}

	private Notification notification() {
		// Null once the service has dropped its foreground notification.
		return shadowOf(p).getLastForegroundNotification();
	}

	private void notificationAction(String action) throws Exception {
		for (Notification.Action act : notification().actions) {
			// Matches the intent saved inside each action's PendingIntent, then sends it as a tap
			// would.
			if (action.equals(shadowOf(act.actionIntent).getSavedIntent().getAction())) {
				act.actionIntent.send();
				appHarness.idle(100);
				return;
			}
		}
		throw new AssertionError("no action " + action);
	}

	private boolean overLock() {
		// The window shows over the lock screen only while this flag is set.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0;
	}

	private String title() {
		return a.getSupportActionBar().getTitle().toString();
	}

	private static int res(Drawable d) {
		// Resource id the drawable was inflated from.
		return shadowOf(d).getCreatedFromResId();
	}

	private int icon(int id) {
		return res(((ImageView) a.findViewById(id)).getDrawable());
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the main looper in 16 ms frames: the list's drag and drop animations repost themselves at once. */
	private static void frames(int n) {
		// Each frame moves the clock 16 ms and runs the tasks now due, stopping when none is
		// queued (time 0) or the next lies ahead. The cap of 20 keeps an animation that reposts
		// with no delay from looping forever.
		ShadowPausedLooper looper = (ShadowPausedLooper) Shadow.extract(Looper.getMainLooper());
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int k = 0; k < 20; k++) {
				long next = looper.getNextScheduledTaskTime().toMillis();
				if (next == 0 || next > SystemClock.uptimeMillis())
					break;
				looper.runOneTask();
			}
		}
	}

	/** A finger from (x, y) on the screen moving by (dx, dy) in steps, then lifted. */
	private void gesture(float x, float y, float dx, float dy, int steps) {
		long down = SystemClock.uptimeMillis();
		// With steps 10 this sends 12 events: DOWN at k 0, MOVE for k 1 to 10, UP at k 11. min(k,
		// steps) keeps the UP at the final point (x+dx, y+dy).
		for (int k = 0; k <= steps + 1; k++) {
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(k, steps) / (float) steps;
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
			a.dispatchTouchEvent(e);
			e.recycle();
			frames(1);
		}
		// About a second of frames lets the drop or dismiss animation finish.
		frames(60);
	}

	/** Drags row n by its handle down by a number of rows. */
	private void drag(int n, float rows) {
		View handle = row(n).findViewById(R.id.drag_handle);
		int[] at = new int[2];
		handle.getLocationOnScreen(at);
		// Starts at the centre of the handle. 1.2 rows takes the finger past the middle of the
		// next row.
		gesture(at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, 0, rows * row(n).getHeight(), 10);
	}

	/** Flings row n to the right, away from its handle. */
	private void swipe(int n) {
		int[] at = new int[2];
		row(n).getLocationOnScreen(at);
		// Half a row's width in 5 steps, with no vertical movement.
		gesture(at[0] + row(n).getWidth() / 2f, at[1] + row(n).getHeight() / 2f, row(n).getWidth() / 2f, 0, 5);
	}

	private interface step {
		void run() throws Exception;
	}

	/** Runs the code with System.exit refused; true when it asked to exit. */
	@SuppressWarnings("removal")
	private static boolean exitAsked(step code) throws Exception {
		SecurityManager before = System.getSecurityManager();
		// Every permission check passes except exit, which throws instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		try {
			code.run();
			return false;
		} catch (SecurityException e) {
			// Another SecurityException counts as no exit.
			return "exit".equals(e.getMessage());
		} finally {
			// The earlier manager comes back even when the code throws.
			System.setSecurityManager(before);
		}
	}

	@Test
	public void controlButtonsPlayPausePrevNextAndTheTitles() throws Exception {
		start(false);
		// With an empty queue play does nothing and the title asks for a song.
		click(R.id.play_bt);
		assertFalse(p.isPlaying());
		assertEquals(a.getString(R.string.selectASong), title());
		h.enqueueFolder(music);
		click(R.id.play_bt);
		assertTrue(p.isPlaying());
		assertEquals(R.layout.theme_pause, res(a.findViewById(R.id.play_bt).getBackground()));
		assertEquals("One", title());
		assertEquals("Artist A", a.getSupportActionBar().getSubtitle().toString());
		// Set while playing and cleared again once paused.
		assertTrue(overLock());
		// Three taps take One to Four.
		click(R.id.next_bt);
		click(R.id.next_bt);
		click(R.id.next_bt);
		assertEquals("Four", song());
		click(R.id.prev_bt);
		assertEquals("Three", title());
		// a second tap within 200 ms is dropped
		a.findViewById(R.id.next_bt).performClick();
		a.findViewById(R.id.next_bt).performClick();
		appHarness.idle(250);
		assertEquals("Four", song());
		// 20 s of play count the song as listened
		appHarness.idle(21000);
		assertEquals("Four", databaseManager.getInstance().getMostListenedPlaylist(20).get(0).displayTitle);
		click(R.id.play_bt);
		assertFalse(p.isPlaying());
		assertEquals(R.layout.theme_play, res(a.findViewById(R.id.play_bt).getBackground()));
		assertFalse(overLock());
	}

	@Test
	public void seekBarSeeksAndTimeFollowsPlayback() throws Exception {
		// a phone in a zone half an hour off UTC shows the same times
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		start(true);
		click(R.id.play_bt);
		appHarness.idle(5000);
		SeekBar bar = (SeekBar) a.findViewById(R.id.song_progress);
		assertEquals("0:05", text(R.id.time_tv));
		// Progress is a percentage of the song's length.
		assertEquals(100 * 5000 / appHarness.SONG_DURATION, bar.getProgress());
		int[] at = new int[2];
		bar.getLocationOnScreen(at);
		// A tap with no movement at the bar's centre seeks to 50 %, the asserted 91 s within 500
		// ms.
		gesture(at[0] + bar.getWidth() / 2f, at[1] + bar.getHeight() / 2f, 0, 0, 1);
		assertTrue(Math.abs(p.getPosition() - 91000) < 500);
		assertTrue(text(R.id.time_tv).startsWith("1:3"));
		assertEquals(50, bar.getProgress());
		// playback goes on while the page is away, then it closes: the time no longer follows
		TextView time = (TextView) a.findViewById(R.id.time_tv);
		h.controller.pause();
		// The service is paused and played again while the page is paused, so playback runs on
		// after the page is destroyed.
		p.pause();
		p.play();
		h.controller.stop().destroy();
		String shown = time.getText().toString();
		appHarness.idle(3000);
		assertEquals(shown, time.getText().toString());
	}

	@Test
	public void repeatAndShuffleButtonsCycleWithToastAndIcon() throws Exception {
		start(true);
		// Each row holds the button, the toast it should show and the icon it should then have.
		// Repeat goes one, folder, all, off, and shuffle goes folder, all, off.
		int[][] taps = {{R.id.repeat_bt, R.string.repeat_one, R.drawable.repeat2}, {R.id.repeat_bt, R.string.repeat_folder, R.drawable.repeat3},
			{R.id.repeat_bt, R.string.repeat_on, R.drawable.repeat4}, {R.id.repeat_bt, R.string.repeat_off, R.drawable.repeat},
			{R.id.shuffle_bt, R.string.shuffle_folder, R.drawable.shuffle2}, {R.id.shuffle_bt, R.string.shuffle_on, R.drawable.shuffle3},
			{R.id.shuffle_bt, R.string.shuffle_off, R.drawable.shuffle}};
		for (int[] t : taps) {
			click(t[0]);
			assertEquals(a.getString(t[1]), ShadowToast.getTextOfLatestToast());
			assertEquals(t[2], icon(t[0]));
		}
		// audiobooks: the two buttons jump 30 s
		dataManager.getInstance().controlsMode = 1;
		tapRow(0);
		appHarness.idle(40000);
		click(R.id.shuffle_bt);
		appHarness.idle(10);
		assertTrue(Math.abs(p.getPosition() - 70000) < 500);
		click(R.id.repeat_bt);
		click(R.id.repeat_bt);
		appHarness.idle(10);
		assertTrue(Math.abs(p.getPosition() - 10000) < 1000);
		assertEquals(0, p.getShuffleMode());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() throws Exception {
		start(true);
		// once: past the last song playback stops there, before the first too; play starts it again
		shadowOf(p.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tapRow(4);
		click(R.id.next_bt);
		assertFalse(p.isPlaying());
		assertEquals("Five", song());
		click(R.id.play_bt);
		assertTrue(p.isPlaying());
		tapRow(0);
		click(R.id.prev_bt);
		assertFalse(p.isPlaying());
		// repeat folder wraps inside Alpha, repeat all over the whole queue
		click(R.id.repeat_bt);
		for (String[] wrap : new String[][] {{"2", "Three"}, {"4", "Five"}}) {
			click(R.id.repeat_bt);
			tapRow(Integer.parseInt(wrap[0]));
			click(R.id.next_bt);
			assertEquals("One", song());
			click(R.id.prev_bt);
			assertEquals(wrap[1], song());
		}
		assertTrue(p.isPlaying());
		// shuffle in the folder plays Alpha's two others once, then goes on with Beta
		click(R.id.repeat_bt);
		click(R.id.shuffle_bt);
		tapRow(0);
		click(R.id.next_bt);
		String second = song();
		click(R.id.next_bt);
		// The order is random, so only the pair is compared.
		assertEquals(new HashSet<String>(Arrays.asList("Two", "Three")), new HashSet<String>(Arrays.asList(second, song())));
		click(R.id.prev_bt);
		assertEquals(second, song());
		click(R.id.next_bt);
		// After the step back the next one returns to the other Alpha song, then Beta starts with
		// Four.
		click(R.id.next_bt);
		assertEquals("Four", song());
		// shuffle all plays each song once
		click(R.id.shuffle_bt);
		tapRow(0);
		HashSet<String> played = new HashSet<String>();
		played.add(song());
		for (int n = 0; n < 4; n++) {
			click(R.id.next_bt);
			played.add(song());
		}
		assertEquals(5, played.size());
		click(R.id.next_bt);
		assertFalse(p.isPlaying());
		// a song tapped again counts once in the round
		for (int n = 0; n < 6; n++)
			tapRow(0);
		click(R.id.next_bt);
		assertNotEquals("One", song());
		// a song deleted from storage leaves no song focused: shuffle in the folder then starts
		click(R.id.shuffle_bt);
		p.removeFromPlaylist(new ArrayList<String>(Arrays.asList(p.getSongAtIndex(4).data)));
		click(R.id.shuffle_bt);
		assertEquals(1, p.getShuffleMode());
	}

	@Test
	public void tappingRowsPlaysThemAndTheFolderViewStepsInsideAFolder() throws Exception {
		start(true);
		// the flat view gives the songs of one folder one colour
		int[] colours = new int[4];
		// Handles 0 to 2 are Alpha's and 3 is Beta's.
		for (int n = 0; n < 4; n++)
			colours[n] = res(((ImageView) row(n).findViewById(R.id.drag_handle)).getDrawable());
		assertTrue(colours[0] == colours[1] && colours[1] == colours[2] && colours[2] != colours[3]);
		tapRow(2);
		assertTrue(p.isPlaying());
		assertEquals("Three", title());
		assertEquals(R.drawable.background_play_item2, res(row(2).findViewById(R.id.background_item_iv).getBackground()));
		// The saved position counts from 0, so Three is "2".
		assertEquals("2", preferenceManager.getInstance().getPreference("playlistPosition", ""));
		// The folder view shows one row per folder, with its song count.
		menu(R.id.files_folder);
		assertEquals(Arrays.asList("(3 " + a.getString(R.string.songs) + ")", "(2 " + a.getString(R.string.songs) + ")"), queue());
		assertEquals("Alpha", ((TextView) row(0).findViewById(R.id.artist)).getText().toString());
		assertEquals("B", ((TextView) row(1).findViewById(R.id.initials)).getText().toString());
		// Built directly, so the rule can be checked on a path no song in the queue has.
		mediaFileObject top = new mediaFileObject(1);
		top.initData("/Top.mp3"); // a song at a storage's root has no folder initial
		assertEquals("", top.folderInitials);
		int alpha = res(((ImageView) row(0).findViewById(R.id.drag_handle)).getDrawable());
		int beta = res(((ImageView) row(1).findViewById(R.id.drag_handle)).getDrawable());
		assertTrue(alpha != beta && a.getResources().getResourceEntryName(alpha).startsWith("folder_color"));
		// Tapping a folder row plays inside it: Four, then Five, then back to Four.
		tapRow(1);
		assertEquals("Four", song());
		tapRow(1);
		assertEquals("Five", song());
		tapRow(1);
		assertEquals("Four", song());
		menu(R.id.files_folder);
		assertEquals(Arrays.asList("One", "Two", "Three", "Four", "Five"), queue());
		// Clearing the queue stops playback and brings back the empty-queue help.
		menu(R.id.clear_playlist);
		assertEquals(0, p.mQueueList.size());
		assertFalse(p.isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.help_browser).getVisibility());
		assertEquals(a.getString(R.string.selectASong), title());
	}

	@Test
	public void draggingAHandleMovesTheSongOrTheFolderBlock() throws Exception {
		start(true);
		tapRow(0);
		// One moves down to index 1 and is still the current song, so the position follows it.
		drag(0, 1.2f);
		assertEquals(Arrays.asList("Two", "One", "Three", "Four", "Five"), queue());
		assertEquals("One", song());
		assertEquals(1, p.getQueuePosition());
		menu(R.id.files_folder);
		// Dragging Beta above Alpha moves its two songs as one block, and One ends at 3.
		drag(1, -1.2f);
		menu(R.id.files_folder);
		assertEquals(Arrays.asList("Four", "Five", "Two", "One", "Three"), queue());
		assertEquals(3, p.getQueuePosition());
		// The saved playlist is only polled for, so it is checked by waiting.
		appHarness.waitFor(() -> databaseManager.getInstance().getPlaylist(databaseManager.DEFAULT_PLAYLIST).get(0).title.equals("Four"));
	}

	@Test
	public void swipingARowRemovesItAndTheTickerUndoes() throws Exception {
		start(true);
		tapRow(1);
		// Two is playing and Four, on row 3, is swiped away.
		swipe(3);
		assertEquals(Arrays.asList("One", "Two", "Three", "Five"), queue());
		View ticker = a.findViewById(R.id.undo_ticker_parent);
		assertEquals(View.VISIBLE, ticker.getVisibility());
		assertEquals("1 " + a.getString(R.string.song) + " " + a.getString(R.string.removed), text(R.id.undo_ticker_label));
		click(R.id.undo_ticker);
		assertEquals(Arrays.asList("One", "Two", "Three", "Four", "Five"), queue());
		assertEquals(View.INVISIBLE, ticker.getVisibility());
		// removing the playing song goes on with the next one; the ticker goes after 3.5 s
		swipe(1);
		assertEquals("Three", song());
		assertTrue(p.isPlaying());
		// 3.6 s is past the ticker's 3.5 s.
		appHarness.idle(3600);
		assertEquals(View.INVISIBLE, ticker.getVisibility());
		// in the folder view a swipe removes the whole folder
		menu(R.id.files_folder);
		swipe(0);
		// Two was removed earlier, so Alpha now holds 2 songs.
		assertEquals("2 " + a.getString(R.string.songs) + " " + a.getString(R.string.removed), text(R.id.undo_ticker_label));
		menu(R.id.files_folder);
		assertEquals(Arrays.asList("Four", "Five"), queue());
		// the last song removed, then the queue cleared: undo brings it back
		swipe(1);
		menu(R.id.clear_playlist);
		click(R.id.undo_ticker);
		// Undo restores the swiped Five but not Four, which the clear removed.
		assertEquals(Arrays.asList("Five"), queue());
	}

	@Test
	public void theQueueComesBackAtTheNextStart() throws Exception {
		start(true);
		// Three plays for 3 s and is paused, and the test waits until all five songs are saved.
		tapRow(2);
		appHarness.idle(3000);
		click(R.id.play_bt);
		appHarness.waitFor(() -> databaseManager.getInstance().getPlaylist(databaseManager.DEFAULT_PLAYLIST).size() == 5);
		restart();
		assertEquals(Arrays.asList("One", "Two", "Three", "Four", "Five"), queue());
		assertEquals("Three", title());
		assertTrue(Math.abs(p.getPosition() - 3000) < 300);
		// another duration than the one saved: the song starts from the beginning
		click(R.id.play_bt);
		appHarness.idle(2000);
		click(R.id.play_bt);
		// The saved duration is one second off the real one, so the resumed song starts at 0.
		preferenceManager.getInstance().setIntPreference("currentDuration", appHarness.SONG_DURATION - 1000);
		restart();
		assertEquals("Three", song());
		assertEquals(0, p.getPosition());
	}

	@Test
	public void longPressOffersTheYoutubeSearches() throws Exception {
		start(true);
		tapRow(2);
		row(2).performLongClick();
		appHarness.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int n = 0; n < dialog.getListView().getAdapter().getCount(); n++)
			items.add(dialog.getListView().getAdapter().getItem(n).toString());
		// The choices are artist, title, artist and title, then folder and artist.
		assertEquals(Arrays.asList("Artist A", "Three", "Artist A Three", "Alpha Artist A"), items);
		shadowOf(dialog).clickOnItem(2);
		assertFalse(p.isPlaying());
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("com.google.android.youtube", search.getPackage());
		assertEquals("Artist A Three", search.getStringExtra(android.app.SearchManager.QUERY));
		// From here, starting an activity that nothing resolves fails, which leads to the toast
		// below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		row(1).performLongClick();
		appHarness.idle(100);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Youtube not found :(", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyQueueBrowseButtonAndTextOpenFavouriteFolders() throws Exception {
		start(false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.help_browser).getVisibility());
		// An empty queue hides the list and shows the browse help.
		assertEquals(View.INVISIBLE, list().getVisibility());
		click(R.id.browser_txt);
		assertEquals(pageManager.FRAGMENT_FAVORITE_FOLDERS, pageManager.getInstance().mCurrentFragmentId);
		toPlayer();
		click(R.id.browser_bt);
		assertEquals(pageManager.FRAGMENT_FAVORITE_FOLDERS, pageManager.getInstance().mCurrentFragmentId);
	}

	@Test
	public void keysPlaySkipSeekStopAndBackTwiceLeaves() throws Exception {
		start(true);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(p.isPlaying());
		// The headset button also toggles pause.
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(p.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Three", song());
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Two", song());
		appHarness.idle(10000);
		int before = p.getPosition();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		// A right seek is 5 s plus 50 ms of play in key()'s idle. Two left seeks give 5050 - 5000
		// + 50 - 5000 + 50, which is -4850.
		assertTrue(Math.abs(p.getPosition() - before - 5050) < 100);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(Math.abs(p.getPosition() - before + 4850) < 100);
		// the queue list takes these while it has the focus; unhandled, they reach the page
		pageKey(KeyEvent.KEYCODE_SPACE);
		assertFalse(p.isPlaying());
		pageKey(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(p.isPlaying());
		pageKey(KeyEvent.KEYCODE_CALL);
		assertFalse(p.isPlaying());
		pageKey(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Three", song());
		pageKey(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("Two", song());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// Stop also drops the notification.
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(p.isPlaying());
		assertNull(notification());
		// The first back only arms the exit; the second finishes the page.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void playerMenuItemsReachTheirScreens() throws Exception {
		start(true);
		// Menu item id paired with the activity it starts.
		Object[][] screens = {{R.id.preferences, preferencesActivity.class}, {R.id.about, aboutActivity.class},
			{R.id.the_developer, paymentIntroduceActivity.class}, {R.id.unlock_code, unlockActivity.class},
			{R.id.bug_report, sendErrorReportActivity.class}, {R.id.whats_new, whatsNewActivity.class}};
		for (Object[] s : screens) {
			menu((Integer) s[0]);
			assertEquals(((Class<?>) s[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		menu(R.id.rate_app);
		assertEquals("market://details?id=jalrovo.musicFolderPlayer", shadowOf(a).getNextStartedActivity().getDataString());
		menu(R.id.translate_app);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
		menu(R.id.sleep_timer);
		assertEquals(pageManager.FRAGMENT_SLEEP_TIMER, pageManager.getInstance().mCurrentFragmentId);
		toPlayer();
		menu(R.id.shake);
		assertEquals(pageManager.FRAGMENT_SHAKE, pageManager.getInstance().mCurrentFragmentId);
		toPlayer();
		click(R.id.play_bt);
		// Quit stops playback, finishes the page and asks to exit.
		assertTrue(exitAsked(() -> menu(R.id.quit)));
		assertFalse(p.isPlaying());
		assertTrue(a.isFinishing());
	}

	@Test
	public void notificationShowsTheSongAndItsActionsAct() throws Exception {
		start(true);
		click(R.id.play_bt);
		assertEquals("One", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Artist A", notification().extras.getString(Notification.EXTRA_TEXT));
		notificationAction(mediaPlayerServicePersistant.NEXT_ACTION);
		assertEquals("Two", notification().extras.getString(Notification.EXTRA_TITLE));
		notificationAction(mediaPlayerServicePersistant.PREV_ACTION);
		assertEquals("One", song());
		assertTrue(p.isPlaying());
		notificationAction(mediaPlayerServicePersistant.PAUSE_ACTION);
		assertFalse(p.isPlaying());
		// Without the keep option a pause drops the notification.
		assertNull(notification());
		// kept for five minutes after a pause when so chosen
		dataManager.getInstance().isKeepNotification = true;
		click(R.id.play_bt);
		notificationAction(mediaPlayerServicePersistant.PAUSE_ACTION);
		assertFalse(p.isPlaying());
		// 299 s is still inside the five minutes.
		appHarness.idle(299000);
		assertNotNull(notification());
		// The pause action toggles, so on a paused song it resumes playback.
		notificationAction(mediaPlayerServicePersistant.PAUSE_ACTION);
		assertTrue(p.isPlaying());
		appHarness.idle(2000);
		assertNotNull(notification());
		assertTrue(exitAsked(() -> notificationAction(mediaPlayerServicePersistant.QUIT_ACTION)));
		assertNull(notification());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aThemeChangeInPreferencesAsksToRestart() throws Exception {
		start(true);
		click(R.id.play_bt);
		dataManager.getInstance().isPaidApplication = true;
		menu(R.id.preferences);
		Intent open = shadowOf(a).getNextStartedActivity();
		// The player is stopped while preferences are on top, then restarted after they close, as
		// on a device.
		h.controller.pause().stop();
		ActivityController<preferencesActivity> prefs = Robolectric.buildActivity(preferencesActivity.class, open).setup();
		prefs.get().findViewById(R.id.choice_dark).performClick();
		prefs.pause().stop().destroy();
		h.controller.restart().start().resume();
		appHarness.idle(100);
		// Dark theme is stored as 1.
		assertEquals(1, preferenceManager.getInstance().getIntPreference("graphicTheme", 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.need_to_restart), shadowOf(dialog).getMessage().toString());
		// Confirming the restart asks to exit and stops playback.
		assertTrue(exitAsked(() -> {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			appHarness.idle(100);
		}));
		assertFalse(p.isPlaying());
	}
}
