/*
 * Drives the app's widget providers and broadcast receivers under Robolectric by sending the same
 * intents the system would send, or by tapping the views of placed widgets. Most tests first start
 * the app over a small Music folder through appHarness, queue its songs and wait out the
 * receivers' start-up window. They then send a broadcast or tap a widget and check player state,
 * widget text and icons, or the activity the app started. Each helper advances the looper clock
 * after sending, so handlers and their posted work finish before the assertions run. Singletons
 * are reset after every test so app-wide state does not carry into the next one.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.framework.broadcastreciever.volumeKeysReceiver;
import jalrovo.musicFolderPlayer.framework.event.screenEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widgets and the broadcast receivers: each test sends what the device would send
 * (a widget button's PendingIntent, a broadcast with its extras) to the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class receiversTest {

	/**
	 * Broadcasts, started activities and the widget manager all go through this Robolectric
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Songs are written under this folder on the emulated external storage before the app starts,
	 * so its first scan finds them.
	 */
	private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
	/**
	 * Set only by startWithQueue; tests that never call it leave it null and must not touch
	 * h.player.
	 */
	private appHarness h;

	@After
	public void tearDown() throws Exception {
		// Without this, the next test would find the player, queue, listeners and flags left in
		// the app's singletons by this one.
		appHarness.resetSingletons();
	}

	/** Starts the app over Music/Rock (two songs) and queues them, nothing playing. */
	private mp3PlayerActivity startWithQueue() throws Exception {
		File rock = new File(music, "Rock");
		appHarness.makeSong(rock, "a.mp3", "Artist A", "Song A");
		appHarness.makeSong(rock, "b.mp3", "Artist B", "Song B");
		h = new appHarness();
		mp3PlayerActivity a = h.start(music);
		// a.mp3 is queued before b.mp3, so queue position 0 is Song A and position 1 is Song B, as
		// the tests assert.
		h.enqueueFolder(music);
		// Without this wait, the broadcasts a test sends right after start would fall inside the
		// receivers' 2 s window and be dropped.
		waitOutReceiversStart();
		return a;
	}

	/**
	 * The receivers ignore what comes in their first 2 s, timed on the looper of the thread that
	 * built them: lets the clock pass that, then lets that looper run.
	 */
	private static void waitOutReceiversStart() {
		// 2100 ms clears the 2000 ms window with 100 ms to spare.
		appHarness.idle(2100);
		// The receivers may be built on a background thread, so each live looper other than the
		// main one is run as well.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper() && l.getThread().isAlive())
				shadowOf(l).idle();
	}

	private void send(Intent intent) {
		// sendBroadcast only queues the delivery; the 100 ms idle lets the receivers run, and
		// their posted work finish, before the caller asserts.
		app.sendBroadcast(intent);
		appHarness.idle(100);
	}

	private void phone(String state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	/** A media button press and release, as a headset sends them. */
	private void key(int code) {
		// A headset sends two separate broadcasts, ACTION_DOWN then ACTION_UP, each delivered and
		// idled on its own.
		send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
	}

	private ShadowAppWidgetManager widgets() {
		// The shadow lets tests place widgets and read back the view built from the RemoteViews
		// last pushed to each widget id.
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private String text(int widget, int id) {
		// Reads the text the app last pushed to that widget, so it shows the state after the
		// latest refresh.
		return ((TextView) widgets().getViewFor(widget).findViewById(id)).getText().toString();
	}

	/** Taps a view of a placed widget: RemoteViews fires the button's PendingIntent. */
	private void tap(int widget, int id) {
		// The 100 ms idle lets the provider's onReceive and the player's resulting widget refresh
		// finish before the caller reads the view.
		widgets().getViewFor(widget).findViewById(id).performClick();
		appHarness.idle(100);
	}

	private int playIcon(int widget) {
		ImageView play = (ImageView) widgets().getViewFor(widget).findViewById(R.id.play_bt);
		// getCreatedFromResId gives the resource id the drawable was loaded from, which is
		// compared against the app's play and pause icons.
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void smallWidgetShowsTheSongAndDrivesPlayback() throws Exception {
		startWithQueue();
		// Placing the widget triggers its first update, so it already shows the song at queue
		// position 0 before any tap.
		int w = widgets().createWidget(mfpWidget.class, R.layout.widget_layout);
		assertEquals("Artist A", text(w, R.id.message));
		assertEquals("Song A", text(w, R.id.message2));

		tap(w, R.id.play_bt);
		assertTrue(h.player.isPlaying());
		assertEquals(R.layout.theme_widget_pause, playIcon(w));
		// Next moves the queue from 0 to 1, and the refresh that follows shows Song B.
		tap(w, R.id.next_bt);
		assertEquals(1, h.player.getQueuePosition());
		assertEquals("Song B", text(w, R.id.message2));
		// A second tap on the same button toggles playback back off, and the icon returns to play.
		tap(w, R.id.play_bt);
		assertFalse(h.player.isPlaying());
		assertEquals(R.layout.theme_widget_play, playIcon(w));

		// Tapping the title text opens the player activity instead of acting on playback.
		tap(w, R.id.message2);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(mp3PlayerActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void bigWidgetAddsFoldersAndCover() throws Exception {
		// Its song sorts ahead of Rock's, so the queue starts on Artist C and this folder is the
		// current one.
		String longName = "A folder with a very long name indeed";
		appHarness.makeSong(new File(music, longName), "c.mp3", "Artist C", "Song C");
		startWithQueue();
		int w = widgets().createWidget(mfpBigWidget.class, R.layout.widget_big_layout);
		assertEquals("Artist C", text(w, R.id.message));
		// Worked example: the first 25 characters are "A folder with a very long", shown with
		// "..." appended.
		assertEquals(longName.substring(0, 25) + "...", text(w, R.id.current_folder));
		ImageView picture = (ImageView) widgets().getViewFor(w).findViewById(R.id.picture);
		// With no cover found yet, the picture falls back to the transparent color resource.
		assertEquals(android.R.color.transparent, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// Next folder jumps to Rock, starts playing and begins at its first song, Song A.
		tap(w, R.id.next_folder_bt);
		assertTrue(h.player.isPlaying());
		assertEquals("Rock", text(w, R.id.current_folder));
		assertEquals("Song A", text(w, R.id.message2));
		tap(w, R.id.next_bt);
		assertEquals("Song B", text(w, R.id.message2));
		tap(w, R.id.prev_bt);
		assertEquals("Song A", text(w, R.id.message2));
		// Previous folder goes back to the long-named folder and its only song, Song C.
		tap(w, R.id.prev_folder_bt);
		assertEquals("Song C", text(w, R.id.message2));
		tap(w, R.id.play_bt);
		assertFalse(h.player.isPlaying());

		// a cover found for the song shows on the next refresh
		Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The bitmap is set straight on the image holder, so no lookup runs; the refresh caused by
		// the next tap picks it up.
		dataManager.getInstance().mGoogleImages.mCurrentImage = cover;
		tap(w, R.id.next_bt);
		picture = (ImageView) widgets().getViewFor(w).findViewById(R.id.picture);
		// sameAs compares size and pixels, so the check does not depend on which Bitmap object the
		// widget ends up holding.
		assertTrue(((BitmapDrawable) picture.getDrawable()).getBitmap().sameAs(cover));

		tap(w, R.id.message);
		assertEquals(mp3PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playbackChangesRefreshEveryPlacedWidget() throws Exception {
		mp3PlayerActivity a = startWithQueue();
		// Two small widgets and one big one: every playback change must reach all three ids.
		int[] small = widgets().createWidgets(mfpWidget.class, R.layout.widget_layout, 2);
		int big = widgets().createWidget(mfpBigWidget.class, R.layout.widget_big_layout);
		int[] all = {small[0], small[1], big};

		// These clicks go to the activity's own buttons, not the widgets, so the test shows the
		// app pushing changes out to the widgets.
		click(a, R.id.play_bt);
		for (int w : all)
			assertEquals(R.layout.theme_widget_pause, playIcon(w));
		click(a, R.id.next_bt);
		for (int w : all)
			assertEquals("Song B", text(w, R.id.message2));
		click(a, R.id.play_bt);
		for (int w : all)
			assertEquals(R.layout.theme_widget_play, playIcon(w));
		click(a, R.id.play_bt);
		// next on the last song, played once, stops
		click(a, R.id.next_bt);
		// The queue holds two songs and position 1 is the last one, so next there stops playback
		// instead of wrapping around.
		assertFalse(h.player.isPlaying());
		for (int w : all)
			assertEquals(R.layout.theme_widget_play, playIcon(w));
		// The first-start help overlay is dismissed first, because menu items do nothing while it
		// is shown.
		a.findViewById(R.id.help_ok).performClick();
		appHarness.idle(100);
		// Clearing the playlist resets every widget to its "not playing" text.
		shadowOf(a).clickMenuItem(R.id.clear_playlist);
		appHarness.idle(100);
		for (int w : all)
			assertEquals("not playing", text(w, R.id.message));
	}

	/** A player button of the app, past its 200 ms guard against double taps. */
	private static void click(mp3PlayerActivity a, int id) {
		// Each click is followed by 300 ms, which is past the 200 ms guard, so two clicks in a row
		// are not dropped as a double tap.
		a.findViewById(id).performClick();
		appHarness.idle(300);
	}

	@Test
	public void widgetClickWithoutTheServiceOpensTheApp() throws Exception {
		// the process runs but the app has not bound its player yet
		int small = widgets().createWidget(mfpWidget.class, R.layout.widget_layout);
		// startWithQueue is not called here, so no player is bound and h stays null.
		int big = widgets().createWidget(mfpBigWidget.class, R.layout.widget_big_layout);
		assertEquals("not playing", text(small, R.id.message));
		tap(small, R.id.play_bt);
		tap(big, R.id.next_folder_bt);
		// Each started intent carries the tapped widget action in its "message" extra, so the app
		// can carry out the tap once it is open.
		for (String action : new String[] {mfpWidget.NEXT_FOLDER, mfpWidget.PLAY_PAUSE}) {
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(mp3PlayerActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(action, started.getStringExtra("message"));
		}
	}

	@Test
	public void headsetUnplugPausesAndPlugPlays() throws Exception {
		startWithQueue();
		h.player.play();
		// Headset state 0 means unplugged, and that pauses playback.
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(h.player.isPlaying());
		// without the preference, plugging in does nothing
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertFalse(h.player.isPlaying());

		// with it, plugging in plays, and opens the app when it is not in front
		dataManager.getInstance().isMusicPlayedWhenPlugHeadset = true;
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(h.player.isPlaying());
		// The activity is still resumed from start, so plugging in only plays and starts no
		// activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		// Pausing the activity takes the app out of the front, so the next plug-in must also open
		// it.
		h.controller.pause();
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(h.player.isPlaying());
		assertEquals(mp3PlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mediaButtonsDrivePlayback() throws Exception {
		startWithQueue();
		key(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(h.player.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(1, h.player.getQueuePosition());
		key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(0, h.player.getQueuePosition());
		key(KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertFalse(h.player.isPlaying());
		// The position is read while paused, so it does not move between this read and the checks
		// that follow.
		int position = h.player.getPosition();
		key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		// Fast forward adds 5000 ms, and rewind takes the same 5000 ms back off.
		assertEquals(position + 5000, h.player.getPosition());
		key(KeyEvent.KEYCODE_MEDIA_REWIND);
		assertEquals(position, h.player.getPosition());
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(h.player.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(h.player.isPlaying());
		// The headset hook toggles playback, so from stopped it plays.
		key(KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(h.player.isPlaying());
		// the keys handled here stop at this app; the others go on to the next player
		List<Integer> other = new ArrayList<Integer>();
		// This receiver is registered after the app's own; in an ordered broadcast it only sees
		// keys the app let through.
		app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { other.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode()); }
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		// NEXT is handled and stopped at the app, while RECORD passes through for both its down
		// and its up event, so the list gets RECORD twice.
		for (int code : new int[] {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_RECORD})
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
				app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), null);
				appHarness.idle(100);
			}
		assertEquals(List.of(KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_RECORD), other);
		// Position was 0 before this loop, so one NEXT press (a down and an up) moved the queue by
		// exactly one song.
		assertEquals(1, h.player.getQueuePosition());
	}

	@Test
	public void phoneCallsPauseAndResume() throws Exception {
		startWithQueue();
		h.player.play();
		// Ringing pauses playback, and returning to idle resumes it because music was playing when
		// the call came in.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(h.player.isPlaying());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(h.player.isPlaying());
		// An outgoing-call broadcast pauses playback the same way an incoming ring does.
		send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
		assertFalse(h.player.isPlaying());
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(h.player.isPlaying());

		// a call while paused does not start the music when it ends
		h.player.pause();
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(h.player.isPlaying());
	}

	@Test
	public void screenEventsReachTheListeners() throws Exception {
		mp3PlayerActivity a = startWithQueue();
		final List<String> events = new ArrayList<String>();
		// The listener records each screen event by name, so the test can check both the order and
		// the count.
		dataManager.getInstance().registerScreenEventsListener(new screenEvents() {
			@Override public void onScreenOnLock() { events.add("lock"); }
			@Override public void onScreenOnUnlock() { events.add("unlock"); }
			@Override public void onScreenOff() { events.add("off"); }
		});
		h.player.play();
		h.player.pause();
		TextView time = (TextView) a.findViewById(R.id.time_tv);
		// Playback was started and paused at once, so the time display still reads 0:00.
		assertEquals("0:00", time.getText().toString());

		// a headset button moves the song while the screen is off
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		// A full second passes while the screen is off, yet the display keeps its old text.
		appHarness.idle(1000);
		assertEquals("0:00", time.getText().toString());
		// the player's display catches up as the screen comes on
		send(new Intent(Intent.ACTION_SCREEN_ON));
		// Worked example: the 5000 ms fast forward done while the screen was off shows as 0:05.
		assertEquals("0:05", time.getText().toString());
		send(new Intent(Intent.ACTION_USER_PRESENT));
		// Screen off comes first, then screen on while still locked, then unlock when the user is
		// present.
		assertEquals("[off, lock, unlock]", events.toString());
	}

	@Test
	public void storageEventsReachTheApp() throws Exception {
		mp3PlayerActivity a = startWithQueue();
		View splash = a.findViewById(R.id.splash_layout);
		Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());

		// Unmounting the storage shows the splash layout carrying the card-removed message.
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(a.getString(R.string.sdcardRemoved), ((TextView) a.findViewById(R.id.message_txt)).getText().toString());
		send(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
		// Mounting hides the splash again by making it INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, splash.getVisibility());

		// a new folder found by the scanner appears in the browsed list
		int rows = h.storage.getFolderList().size();
		appHarness.makeSong(new File(music, "Jazz"), "d.mp3", "Artist D", "Song D");
		// A scan merely starting already makes the app re-read folders, adding Jazz as one more
		// row.
		send(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, storage));
		assertEquals(rows + 1, h.storage.getFolderList().size());
		appHarness.makeSong(new File(music, "Pop"), "e.mp3", "Artist E", "Song E");
		send(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage));
		// The finished scan adds Pop, giving two rows more than before.
		assertEquals(rows + 2, h.storage.getFolderList().size());
	}

	@Test
	public void volumeChangesReachTheLog() throws Exception {
		// This action is a platform string with no public constant, so it is written out
		// literally.
		Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION");
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(volume, 0);
		// Checks that the manifest routes the broadcast to volumeKeysReceiver before anything is
		// sent.
		assertEquals(volumeKeysReceiver.class.getName(), receivers.get(0).activityInfo.name);
		// The app is not started in this test, but the receiver's 2 s start-up window still
		// applies.
		waitOutReceiversStart();
		// The log is cleared so entry 0 for the tag is the line written for this broadcast.
		ShadowLog.clear();
		send(volume.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
		assertEquals("android.media.VOLUME_CHANGED_ACTION OK", ShadowLog.getLogsForTag("RECIEVER").get(0).msg);
	}
}
