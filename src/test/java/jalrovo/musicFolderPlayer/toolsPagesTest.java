/*
 * Robolectric tests that drive the running player through its playlist, equalizer, sleep timer,
 * shake, calibration and preference pages, as a user would, and check the queue, the player's
 * state and the saved preferences. start builds a folder of songs, launches the activity through
 * appHarness and keeps the harness, activity and dataManager in fields that every helper uses.
 * Each test first acts while dm.isPaidApplication is false to see the upsell, then sets it true to
 * reach the feature. restart and tearDown rebuild or drop the singletons so that persisted state,
 * not memory, is what a later start reads.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Equalizer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.display.activity.paymentIntroduceActivity;
import jalrovo.musicFolderPlayer.display.activity.preferencesActivity;
import jalrovo.musicFolderPlayer.display.activity.sensorCalibrationActivity;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Playlists, equalizer, sleep timer, shake, calibration and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class toolsPagesTest {

	/**
	 * Harness from start; restart replaces it with a new one.
	 */
	private appHarness h;
	/**
	 * Player activity returned by h.start; restart swaps it for the new instance.
	 */
	private mp3PlayerActivity a;
	/**
	 * Fetched after each start, because resetSingletons leaves any held reference pointing at the
	 * old instance.
	 */
	private dataManager dm;
	/**
	 * Song folder shared by start, enqueue and restart, so a restart reopens the same files.
	 */
	private File folder;

	@After
	public void tearDown() throws Exception {
		// dataManager, databaseManager and pageManager are reached through getInstance, so without
		// this reset one test's queue, pages and flags would carry into the next.
		appHarness.resetSingletons();
	}

	/** Starts the app over a folder of the named songs, with an accelerometer, help dismissed. */
	private void start(String... names) throws Exception {
		// The sensor is added before the activity starts so the app finds an accelerometer to
		// listen to; sensor() later sends to this same default sensor.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added only when absent, so a second start in one run does not register a second
		// accelerometer.
		if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		folder = new File(Environment.getExternalStorageDirectory(), "Music/Tools");
		// Each name n becomes n.mp3 in the folder, tagged with artist "Artist" and title n.
		for (String n : names)
			appHarness.makeSong(folder, n + ".mp3", "Artist", n);
		h = new appHarness();
		a = h.start(folder);
		dm = dataManager.getInstance();
		// Needs dm, so it must follow the fetch above.
		okHelp();
	}

	/** Taps the OK of a first-time help when one is shown. */
	private void okHelp() {
		// A non-null help fragment means a first-time help is on screen; otherwise nothing is
		// tapped.
		if (dm.newHelpFragment != null) {
			a.findViewById(R.id.help_ok).performClick();
			appHarness.idle(100);
		}
	}

	/** Puts the named songs in the queue by the service call the browser makes; waits for its background save. */
	private void enqueue(boolean play, String... names) throws Exception {
		ArrayList<mediaFileObject> list = new ArrayList<mediaFileObject>();
		for (String n : names) {
			// Each object mirrors a file made by start: same title, same artist, path in the same
			// folder.
			mediaFileObject o = new mediaFileObject(1);
			o.artist = "Artist";
			o.title = n;
			o.initData(new File(folder, n + ".mp3").getPath());
			list.add(o);
		}
		// Target size is computed before the call. With one song queued and "two" added, the wait
		// below holds until the default playlist has 2 rows.
		int size = h.player.mQueueList.size() + names.length;
		h.player.enqueueInPlaylist(list, play);
		// Polling the database rather than the in-memory queue ensures the background save is done
		// before the test reads or saves playlists.
		appHarness.waitFor(() -> databaseManager.getInstance().getPlaylist(databaseManager.DEFAULT_PLAYLIST).size() == size);
	}

	/**
	 * The page id constants are passed as drawer row numbers. A help shown on a first visit is
	 * dismissed afterwards.
	 */
	private void drawer(int row) {
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, row, row);
		appHarness.idle(500);
		okHelp();
	}

	private void menu(int id) {
		// Goes through the activity's options menu, as a menu tap would.
		shadowOf(a).clickMenuItem(id);
		appHarness.idle(500);
	}

	private View page(int id) {
		// Pages are fragments tagged "MFPFragment_" plus their id; this throws if that page was
		// never added.
		return a.getSupportFragmentManager().findFragmentByTag("MFPFragment_" + id).getView();
	}

	private ArrayList<String> queueTitles() {
		ArrayList<String> t = new ArrayList<String>();
		for (mediaFileObject o : h.player.mQueueList)
			t.add(o.title);
		return t;
	}

	private static ArrayList<String> rows(ListView list) {
		ArrayList<String> r = new ArrayList<String>();
		// The loop stops one short of getCount(), so the final item is left out; every other item
		// must be a favoriteObject or the cast fails.
		for (int n = 0; n < list.getCount() - 1; n++)
			r.add(((favoriteObject) list.getItemAtPosition(n)).name);
		return r;
	}

	private static void clickDialog(int which) {
		// which is a DialogInterface.BUTTON_* constant. Only the most recent alert is reached, so
		// an earlier dialog still open is ignored.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		appHarness.idle(100);
	}

	private static String dialogMessage() {
		// Throws if no alert dialog has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private boolean paymentStarted() {
		// getNextStartedActivity takes the intent off the queue, so each started activity is seen
		// once; false when nothing was started.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i != null && paymentIntroduceActivity.class.getName().equals(i.getComponent().getClassName());
	}

	private int current() {
		return pageManager.getInstance().mCurrentFragmentId;
	}

	private static String pref(String key) {
		// String.valueOf turns a missing key into "null", a boolean into "true" or "false", a
		// float into a form such as "100.0".
		return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("MusicFolderPlayer", 0).getAll().get(key));
	}

	private static void sensor(float x, float y, float z) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Only listeners registered on the accelerometer receive this reading.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
	}

	/** At rest, a jolt to peakY along y, at rest again; then the detector's confirmation time. */
	private static void shake(float peakY) {
		// 9.8 along y is gravity with the device still.
		sensor(0, 9.8f, 0);
		sensor(0, peakY, 0);
		sensor(0, 9.8f, 0);
		// Two seconds of idle time let the detector confirm the shake before the caller checks the
		// queue position.
		appHarness.idle(2000);
	}

	/*--------------------------------------------- playlists -----------------------------------------------*/
	@Test
	public void playlistsPageAutomaticListsAndHistory() throws Exception {
		start("one", "two");
		enqueue(true, "one", "two");
		appHarness.idle(21000); // 20 s of play counts "one" in the listened table
		drawer(pageManager.FRAGMENT_PLAYLISTS);
		assertEquals(pageManager.FRAGMENT_PLAYLISTS, current());
		// The page's list is the standard android.R.id.list.
		ListView list = (ListView) page(pageManager.FRAGMENT_PLAYLISTS).findViewById(android.R.id.list);
		assertEquals("[" + a.getString(R.string.automatic_playlists) + ", " + a.getString(R.string.playlist_100_most_played) + ", "
			+ a.getString(R.string.playlist_50_most_played) + ", " + a.getString(R.string.playlist_20_most_played) + ", "
			+ a.getString(R.string.saved_playlists) + ", " + a.getString(R.string.no_playlist) + "]", rows(list).toString());
		// a tap on "20 most played" replaces the queue with the one song listened to and plays it
		list.performItemClick(list.getChildAt(3), 3, 3);
		appHarness.idle(500);
		assertEquals(pageManager.FRAGMENT_PLAYER, current());
		assertEquals("[one]", queueTitles().toString());
		assertTrue(h.player.isPlaying());
		// delete_listening_history asks, then empties the history: the automatic list alerts
		drawer(pageManager.FRAGMENT_PLAYLISTS);
		menu(R.id.delete_listening_history);
		assertEquals(a.getString(R.string.delete_listening_history_question), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Row 1 (100 most played) is empty once the history is gone, so an alert shows and the
		// queue keeps "one".
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(a.getString(R.string.playlist_empty), dialogMessage());
		assertEquals("[one]", queueTitles().toString());
	}

	@Test
	public void playlistsPageSavesAppendsAndSwipesAway() throws Exception {
		start("one", "two");
		enqueue(false, "one");
		drawer(pageManager.FRAGMENT_PLAYLISTS);
		ListView list = (ListView) page(pageManager.FRAGMENT_PLAYLISTS).findViewById(android.R.id.list);
		// Unpaid, the add item opens the payment activity instead of a name dialog.
		menu(R.id.playlist_add); // free: the upsell
		assertTrue(paymentStarted());
		dm.isPaidApplication = true;
		menu(R.id.playlist_add);
		// The name dialog's view is an EditText; the positive button saves the current queue, here
		// "one", under that name.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("mix");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Row 4 is the saved heading, so the first saved list takes row 5 where "no playlist"
		// stood, keeping six rows.
		assertEquals("mix", rows(list).get(5));
		assertEquals(6, rows(list).size());
		// a long press appends the saved list to the queue
		h.player.clearPlaylist(true);
		enqueue(false, "two");
		// The listener is called directly, since a long press cannot be performed on the list
		// here.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(5), 5, 5);
		// "two" was queued first, then the saved "mix" (holding "one") was added after it.
		assertEquals("[two, one]", queueTitles().toString());
		assertEquals(a.getString(R.string.song_added), ShadowToast.getTextOfLatestToast());
		// swiped away, it is deleted once the undo time is over
		drawer(pageManager.FRAGMENT_PLAYER);
		// Leaving and coming back rebuilds the list before the swipe.
		drawer(pageManager.FRAGMENT_PLAYLISTS);
		appHarness.swipe(a, list, list.getChildAt(5));
		// A swiped list leaves the rows at once while the undo ticker is shown.
		assertEquals(a.getString(R.string.no_playlist), rows(list).get(5));
		page(pageManager.FRAGMENT_PLAYLISTS).findViewById(R.id.undo_ticker).performClick(); // undo
		// Idling past the undo time shows the undo kept the list.
		appHarness.idle(3600);
		assertEquals("mix", rows(list).get(5));
		appHarness.swipe(a, list, list.getChildAt(5));
		assertEquals(a.getString(R.string.no_playlist), rows(list).get(5));
		// Until the undo time ends, the database still holds the swiped list.
		assertEquals(1, databaseManager.getInstance().getPlaylist("mix").size());
		appHarness.idle(3600);
		assertEquals(0, databaseManager.getInstance().getPlaylist("mix").size());
		// saved again, then another swiped away: it stays
		databaseManager.getInstance().saveCurrentPlaylist("mix");
		databaseManager.getInstance().saveCurrentPlaylist("solo");
		drawer(pageManager.FRAGMENT_PLAYER);
		drawer(pageManager.FRAGMENT_PLAYLISTS);
		// Row 6 is the second saved list; the swipe must not touch "mix" at row 5.
		appHarness.swipe(a, list, list.getChildAt(6));
		assertEquals(2, databaseManager.getInstance().getPlaylist("mix").size());
	}

	/*--------------------------------------------- equalizer -----------------------------------------------*/
	@Test
	public void equalizerPageSetsEffectsAndTheNextStartRestoresThem() throws Exception {
		start("one");
		// the device's equalizer: five bands of -15..15 dB, flat
		h.player.mEqualizer.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {-1500, 1500});
		for (short b = 0; b < 5; b++)
			h.player.mEqualizer.setBandLevel(b, (short) 0);
		drawer(pageManager.FRAGMENT_EQUALIZER); // free: the upsell
		assertTrue(paymentStarted());
		// The upsell leaves the player page current.
		assertEquals(pageManager.FRAGMENT_PLAYER, current());
		dm.isPaidApplication = true;
		drawer(pageManager.FRAGMENT_EQUALIZER);
		assertEquals(pageManager.FRAGMENT_EQUALIZER, current());
		View v = page(pageManager.FRAGMENT_EQUALIZER);
		v.findViewById(R.id.enable_bassboost).performClick();
		v.findViewById(R.id.enable_virtualiser).performClick();
		// Two taps toggle the virtualiser on and off again.
		v.findViewById(R.id.enable_virtualiser).performClick();
		assertTrue(h.player.mBassBoost.getEnabled());
		assertFalse(h.player.mVirtualizer.getEnabled());
		// The equalizer itself stays off until a band moves.
		assertFalse(h.player.mEqualizer.getEnabled());
		short[] range = h.player.mEqualizer.getBandLevelRange();
		// each band adds a label and a row of its seek bar
		ViewGroup layout = (ViewGroup) v.findViewById(R.id.equalizer_layout);
		// The last ten children are five label-and-row pairs; band b's row is at count - 10 + 2b +
		// 1, so band 1 is count - 7, and its child 1 is the seek bar.
		SeekBar band1 = (SeekBar) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 2 * 5 + 3)).getChildAt(1);
		// Full progress maps to the top of the range, 1500.
		band1.setProgress(band1.getMax());
		assertEquals(range[1], h.player.mEqualizer.getBandLevel((short) 1));
		// Moving a band also turns the equalizer on and checks its switch.
		assertTrue(h.player.mEqualizer.getEnabled());
		assertTrue(((CompoundButton) v.findViewById(R.id.enable_equalizer)).isChecked());
		drawer(pageManager.FRAGMENT_PLAYER); // leaving the page saves them
		String fx = h.player.getFXToString();
		// The effects' string form is stored under "soundFX".
		assertEquals(fx, pref("soundFX"));
		restart();
		assertTrue(h.player.mBassBoost.getEnabled());
		assertEquals(fx, h.player.getFXToString());
		// The band level is read back after the new start, not just the string.
		assertEquals(range[1], h.player.mEqualizer.getBandLevel((short) 1));
	}

	/** Closes the app and starts it again over the same folder and preferences. */
	private void restart() throws Exception {
		// The old activity is taken through its full end of life first.
		h.controller.pause().stop().destroy();
		appHarness.resetSingletons();
		// Runs the application's own start-up on fresh singletons; shared preferences are not
		// cleared, so saved values are read back.
		RuntimeEnvironment.getApplication().onCreate();
		h = new appHarness();
		a = h.start(folder);
		dm = dataManager.getInstance();
	}

	@Test
	public void equalizerPageAlertsWhenAnEffectIsMissing() throws Exception {
		start("one");
		dm.isPaidApplication = true;
		// With one effect gone, opening the page must alert instead of showing it.
		h.player.mPresetReverb = null;
		drawer(pageManager.FRAGMENT_EQUALIZER);
		assertEquals(a.getString(R.string.equalizer_error), dialogMessage());
		// The page is not opened; the player page stays current.
		assertEquals(pageManager.FRAGMENT_PLAYER, current());
		h.player.onDestroy();
	}

	/** Plays a queue of three songs, then opens a page through the player's menu item. */
	private View playingThenOpen(int menuItem, int pageId) throws Exception {
		start("one", "two", "three");
		// Playing starts at queue position 0, which the shake tests count from.
		enqueue(true, "one", "two", "three");
		menu(menuItem);
		assertEquals(pageId, current());
		return page(pageId);
	}

	/*--------------------------------------------- sleep timer ---------------------------------------------*/
	@Test
	public void sleepTimerCountsDownFadesAndStopsPlayback() throws Exception {
		View v = playingThenOpen(R.id.sleep_timer, pageManager.FRAGMENT_SLEEP_TIMER);
		TextView min = (TextView) v.findViewById(R.id.durationMin);
		TextView secs = (TextView) v.findViewById(R.id.duratioSecs);
		Button start = (Button) v.findViewById(R.id.start_sleep_timer);
		assertEquals("5", min.getText().toString());
		// Below-minimum clicks are ignored.
		v.findViewById(R.id.sleep_timer_moins).performClick(); // 5 minutes is the least
		assertEquals("5", min.getText().toString());
		// Steps are 5 minutes: 20 clicks from 5 would give 105, but the value stops at 85.
		for (int n = 0; n < 20; n++)
			v.findViewById(R.id.sleep_timer_plus).performClick();
		assertEquals("85", min.getText().toString()); // 90 minutes is out of bounds
		// 15 steps down from 85 gives 10.
		for (int n = 0; n < 15; n++)
			v.findViewById(R.id.sleep_timer_moins).performClick();
		assertEquals("10", min.getText().toString());
		// Stored in seconds: 10 minutes is 600.
		assertEquals("600", pref("sleepDuration"));
		start.performClick(); // free: the upsell, no timer
		// The upsell dialog shows and the button keeps its start label.
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(a.getString(R.string.start), start.getText().toString());
		dm.isPaidApplication = true;
		// One step down sets 5 minutes, 300 seconds, for the timed run.
		v.findViewById(R.id.sleep_timer_moins).performClick();
		v.findViewById(R.id.fade_sound).performClick();
		start.performClick();
		assertEquals(a.getString(R.string.stop), start.getText().toString());
		appHarness.idle(150000); // (Robolectric's clock lets a second last a little longer)
		// Seconds left: minutes field times 60 plus the seconds field.
		int left = Integer.parseInt(min.getText().toString()) * 60 + Integer.parseInt(secs.getText().toString());
		assertTrue(left > 140 && left < 160);
		// The fade is linear over the whole duration: 150 seconds left of 300 gives volume 0.5.
		assertEquals(left / 300f, shadowOf(h.player.mMediaPlayer).getLeftVolume(), 0.001f);
		assertTrue(h.player.isPlaying());
		// 170 more seconds pass the end of the timer.
		appHarness.idle(170000);
		assertFalse(h.player.isPlaying());
		assertEquals(a.getString(R.string.start), start.getText().toString());
		assertEquals("5", min.getText().toString());
		// Once stopped, the volume is back to full and the duration back to 5 minutes.
		assertEquals(1f, shadowOf(h.player.mMediaPlayer).getLeftVolume(), 0.01f);
		// without fading the volume stays full; stop ends a running timer and puts its duration back
		v.findViewById(R.id.fade_sound).performClick();
		start.performClick();
		appHarness.idle(2000);
		assertEquals(1f, shadowOf(h.player.mMediaPlayer).getLeftVolume(), 0.001f);
		start.performClick();
		appHarness.idle(2000);
		assertEquals(a.getString(R.string.start), start.getText().toString());
		// The seconds field shows 0 without padding.
		assertEquals("5:0", min.getText() + ":" + secs.getText());
	}

	/*------------------------------------------------ shake ------------------------------------------------*/
	@Test
	public void shakePagePlaysTheNextSongOnAShake() throws Exception {
		View v = playingThenOpen(R.id.shake, pageManager.FRAGMENT_SHAKE);
		Button activate = (Button) v.findViewById(R.id.shakeDetectionActivate);
		activate.performClick(); // free: the upsell, detection stays off
		assertEquals(a.getString(R.string.activate), activate.getText().toString());
		// The shake is sent while detection is off, so the queue stays at 0.
		shake(20);
		assertEquals(0, h.player.getQueuePosition());
		dm.isPaidApplication = true;
		activate.performClick();
		assertEquals(a.getString(R.string.deactivate), activate.getText().toString());
		assertEquals("true", pref("isShakeDetectionEnabled"));
		// Active, a 20 peak moves to the next song.
		shake(20);
		assertEquals(1, h.player.getQueuePosition());
		// only when the screen is off
		v.findViewById(R.id.shakeDetectionOnlyScreenOff).performClick();
		assertEquals("true", pref("isShakeDetectionOnlyScreenOff"));
		// With only-screen-off set and the screen on, the shake is ignored.
		shake(20);
		assertEquals(1, h.player.getQueuePosition());
		// The screen-off broadcast is what lets shakes count again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		appHarness.idle(100);
		shake(20);
		assertEquals(2, h.player.getQueuePosition());
		// Screen on again: shakes are ignored once more.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		appHarness.idle(100);
		shake(20);
		assertEquals(2, h.player.getQueuePosition());
	}

	/*--------------------------------------------- calibration ---------------------------------------------*/
	@Test
	public void calibrationFollowsTheSensorAndSetsTheDetector() throws Exception {
		start("one", "two");
		enqueue(true, "one", "two");
		dm.isPaidApplication = true;
		menu(R.id.shake);
		View v = page(pageManager.FRAGMENT_SHAKE);
		v.findViewById(R.id.shakeDetectionActivate).performClick();
		// Calibration needs detection active, so activate is clicked first.
		v.findViewById(R.id.shakeDetectionCalibrate).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(sensorCalibrationActivity.class.getName(), i.getComponent().getClassName());
		// The started intent is not run by Robolectric; the activity is built from it by hand.
		ActivityController<sensorCalibrationActivity> c = Robolectric.buildActivity(sensorCalibrationActivity.class, i).setup();
		sensorCalibrationActivity cal = c.get();
		SeekBar live = (SeekBar) cal.findViewById(R.id.sensor_progress2);
		SeekBar threshold = (SeekBar) cal.findViewById(R.id.sensor_progress);
		// The threshold bar opens at 250.
		assertEquals(250, threshold.getProgress());
		sensor(3, 4, 12);
		// The live bar shows the sum of squares: 9 + 16 + 144 = 169.
		assertEquals(169, live.getProgress());
		cal.findViewById(R.id.sensorCalibrationTableBt).performClick();
		// The table button stores each axis squared: 3, 4 and 12 give 9, 16 and 144.
		assertEquals("9.0 16.0 144.0", pref("x_table") + " " + pref("y_table") + " " + pref("z_table"));
		threshold.setProgress(100);
		c.pause().resume(); // the screen off and on: still listening
		sensor(0, 0, 12);
		// 0 + 0 + 144 = 144, so the bar still follows the sensor after resume.
		assertEquals(144, live.getProgress());
		c.pause().stop().destroy();
		// Closing saves the threshold as min_sensitivity.
		assertEquals("100.0", pref("min_sensitivity"));
		for (int n = 0; n < 30; n++)
			sensor(3, 4, 12); // lying on the table: a shake is ignored
		shake(20);
		// Even a peak of 20 leaves the queue at 0 while lying on the table.
		assertEquals(0, h.player.getQueuePosition());
		appHarness.idle(3000);
		// 14.5 squared is 210.25, less 9.8 squared (96.04), about 114: above the new 100, below
		// the old 250.
		shake(14.5f); // a jump of 114: a shake only with the new threshold
		assertEquals(1, h.player.getQueuePosition());
		sensor(3, 4, 12);
		assertEquals(144, live.getProgress()); // no longer listening once closed
	}

	/*--------------------------------------------- preferences ---------------------------------------------*/
	@Test
	public void preferencesAreSavedAndInForceAtTheNextStart() throws Exception {
		start("one");
		menu(R.id.preferences);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(preferencesActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<preferencesActivity> c = Robolectric.buildActivity(preferencesActivity.class, i).setup();
		preferencesActivity p = c.get();
		for (int id : new int[] {R.id.fullscreen, R.id.musicPlayedWhenPlugHeadset, R.id.keepNotification, R.id.choice_image_on,
				R.id.choice_filename, R.id.choice_dark, R.id.choice_controls_audiobooks})
			p.findViewById(id).performClick();
		// free: dark theme and audiobook controls fall back, with the upsell
		assertTrue(((RadioButton) p.findViewById(R.id.choice_light)).isChecked());
		assertTrue(((RadioButton) p.findViewById(R.id.choice_controls_music)).isChecked());
		assertNotNull(ShadowDialog.getLatestDialog());
		// Destroying the activity is when its choices are written.
		c.pause().stop().destroy();
		// Four true, isSetFromTag false from choosing the file name, and theme and controls left
		// at 0 by the fallback.
		assertEquals("true true true true false 0 0", pref("fullscreenmode") + " " + pref("isMusicPlayedWhenPlugHeadset") + " "
			+ pref("isKeepNotification") + " " + pref("isImageDownloadAllowed") + " " + pref("isSetFromTag") + " "
			+ pref("graphicTheme") + " " + pref("controlsMode"));
		dm.isPaidApplication = true;
		// Reopened with the same intent, now paid.
		c = Robolectric.buildActivity(preferencesActivity.class, i).setup();
		p = c.get();
		// The keep-notification choice is loaded back from preferences.
		assertTrue(((CheckBox) p.findViewById(R.id.keepNotification)).isChecked());
		p.findViewById(R.id.choice_dark).performClick();
		p.findViewById(R.id.choice_controls_audiobooks).performClick();
		c.pause().stop().destroy();
		// Paid, dark theme and audiobook controls store 1 each.
		assertEquals("1 1", pref("graphicTheme") + " " + pref("controlsMode"));
		restart();
		assertTrue(dm.fullscreenmode && dm.isMusicPlayedWhenPlugHeadset && dm.isKeepNotification && dm.isImageDownloadAllowed);
		assertFalse(dm.isSetFromTag);
		assertEquals(1, dm.graphicTheme);
		assertEquals(1, dm.controlsMode);
		// Fullscreen is applied to the new activity's window, not only stored.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
