/*
 * Runs the app's secondary screens under Robolectric: first-run help overlays, the rate and
 * translate popups, the about and what's-new activities, the tablet layout, the crash report flow
 * and the per-day statistics. Each test writes a fresh two-song folder, starts the player through
 * appHarness, then drives menu items, drawer rows, dialog buttons and broadcasts. It checks
 * preferences, singleton fields and the intents the app starts. A child activity is built from the
 * very intent the player started, after checking that intent's target class. tearDown restores the
 * static what's-new version and resets singletons so one test's state does not reach the next.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.display.activity.aboutActivity;
import jalrovo.musicFolderPlayer.display.activity.sendErrorReportActivity;
import jalrovo.musicFolderPlayer.display.activity.whatsNewActivity;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.notificationReceiver;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerServicePersistant;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * Help overlays, popups, about, what's new, the tablet page, the error report and statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class screensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test that overwrites the static version string can have it restored in tearDown.
	 */
	private final String version = dataManager.whatsnewversion;

	@After
	public void tearDown() throws Exception {
		dataManager.whatsnewversion = version;
		appHarness.resetSingletons();
	}

	private File folder;

	private mp3PlayerActivity start(appHarness h) throws Exception {
		// The nanoTime suffix gives each call its own folder, and the field keeps it for later
		// enqueueFolder calls.
		folder = new File(Environment.getExternalStorageDirectory(), "Music/Screens" + System.nanoTime());
		appHarness.makeSong(folder, "a.mp3", "Artist A", "Title A");
		appHarness.makeSong(folder, "b.mp3", "Artist B", "Title B");
		return h.start(folder);
	}

	private static void ok(Activity a) {
		// help_ok closes whichever help overlay is showing, and the 100 ms idle lets it go away.
		a.findViewById(R.id.help_ok).performClick();
		appHarness.idle(100);
	}

	private static void drawer(Activity a, int row) {
		ListView l = (ListView) a.findViewById(R.id.left_drawer);
		// The row is passed as both position and id with no view; the 500 ms idle lets the page
		// switch and any help overlay appear.
		l.performItemClick(null, row, row);
		appHarness.idle(500);
	}

	private static Dialog dialogSaying(String message) {
		// Picks a showing alert by its message, so a test can tell apart several popups shown at
		// start; returns null when none matches.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(shadowOf((AlertDialog) d).getMessage().toString()))
				return d;
		return null;
	}

	private static void press(Dialog d, int button) {
		((AlertDialog) d).getButton(button).performClick();
		appHarness.idle(100);
	}

	private static <T extends Activity> T open(Intent i, Class<T> c) {
		// Fails early if the app started some other activity; setup then runs create, start and
		// resume.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static int today(String key) {
		// The preference holds 30 ';'-separated counts, the last being today's: for "0;...;0;7"
		// tab[29] is 7, while an empty or short value gives 0.
		String[] tab = preferenceManager.getInstance().getPreference(key, "").split(";");
		return tab.length < 30 ? 0 : Integer.parseInt(tab[29]);
	}

	/** Each help once; while one is up menus do nothing and keys only hide it. */
	@Test
	public void firstTimeHelpShowsEachLayoutOnce() throws Exception {
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		dataManager dm = dataManager.getInstance();
		// The first start in English must show no popup, so the only thing on screen is the player
		// help.
		assertTrue("no popup on a first start in English", ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(R.layout.help_player, dm.mHelpLayout);
		assertTrue(a.findViewById(R.id.help_frame).isShown());
		// While help is shown, menu items are ignored, so no activity starts.
		shadowOf(a).clickMenuItem(R.id.about);
		assertNull(shadowOf(a).getNextStartedActivity());
		// Any key only hides the help and is not acted on as a player command.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		appHarness.idle(100);
		assertNull(dm.newHelpFragment);
		assertNull(a.findViewById(R.id.help_frame));
		// Hiding the help by a key does not record it as seen, unlike pressing OK.
		assertFalse(preferenceManager.getInstance().getBooleanPreference("player", false));
		shadowOf(a).clickMenuItem(R.id.about);
		assertNotNull(shadowOf(a).getNextStartedActivity());

		h.enqueueFolder(folder);
		databaseManager.getInstance().saveFavoriteFolder("Screens", folder.getPath());
		// Drawer rows 3, 0 and 1 open the playlist, player list and favorite folders; the browser
		// page is opened through pageManager.
		int[] pages = {3, 0, 1, pageManager.FRAGMENT_BROWSER};
		String[] tags = {"playlist", "playerlist", "favoritesfolders", "browser"};
		int[] layouts = {R.layout.help_playlist, R.layout.help_player_list, R.layout.help_favorite_folders, R.layout.help_browser};
		// In round 0 each page shows its help once; in round 1 every help is already marked seen
		// and must not come back.
		for (int round = 0; round < 2; round++) {
			for (int n = 0; n < pages.length; n++) {
				if (pages[n] == pageManager.FRAGMENT_BROWSER)
					pageManager.getInstance().updateFragment(pages[n], true);
				else
					drawer(a, pages[n]);
				appHarness.idle(500);
				if (round == 1) {
					assertNull(tags[n] + " shown twice", dm.newHelpFragment);
					continue;
				}
				assertEquals(tags[n], dm.mHelpTag);
				assertEquals(layouts[n], dm.mHelpLayout);
				assertTrue(a.findViewById(R.id.help_frame).isShown());
				ok(a);
				assertNull(a.findViewById(R.id.help_frame));
				// OK stores the help's tag as a true preference, and that is what stops it showing
				// again.
				assertTrue(preferenceManager.getInstance().getBooleanPreference(tags[n], false));
			}
		}
	}

	/** Rate and translate are asked once; the menu items open the store and a mail. */
	@Test
	@Config(qualifiers = "fr")
	public void rateAndTranslateAskOnce() throws Exception {
		// Set before the app starts, so this start counts as the fifth; with the French qualifier
		// both popups then show.
		preferenceManager.newInstance(app).setIntPreference("nbrStarts", 4);
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		Dialog rate = dialogSaying(a.getString(R.string.rate_message));
		Dialog translate = dialogSaying(a.getString(R.string.translate_message));
		assertNotNull(rate);
		assertNotNull(translate);
		assertTrue(preferenceManager.getInstance().getBooleanPreference("unlockForRatingPossible", false));
		press(rate, DialogInterface.BUTTON_NEGATIVE);
		press(translate, DialogInterface.BUTTON_NEGATIVE);
		int shown = ShadowDialog.getShownDialogs().size();
		// Rebuilding the activity must not show the popups again or count as another start, so the
		// dialog count stays the same.
		h.controller.recreate();
		appHarness.idle(1000);
		a = h.controller.get();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertEquals("a rebuilt screen is no new start", 5, preferenceManager.getInstance().getIntPreference("nbrStarts", 0));
		// Pressing No leaves askedRate at 0; only the menu item sets it to 1.
		assertEquals(0, preferenceManager.getInstance().getIntPreference("askedRate", 0));

		ok(a);
		shadowOf(a).clickMenuItem(R.id.rate_app);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=jalrovo.musicFolderPlayer", i.getDataString());
		assertEquals(1, preferenceManager.getInstance().getIntPreference("askedRate", 0));
		shadowOf(a).clickMenuItem(R.id.translate_app);
		// The translate item starts a chooser, and the mail intent is carried in the chooser's
		// EXTRA_INTENT.
		i = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("support@app-contact.example", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** Version and clickable links; the AppGratis block only when paid and unlocked. */
	@Test
	public void aboutShowsVersionLinksAndAppGratisBlock() throws Exception {
		mp3PlayerActivity a = start(new appHarness());
		ok(a);
		shadowOf(a).clickMenuItem(R.id.about);
		Intent intent = shadowOf(a).getNextStartedActivity();
		aboutActivity about = open(intent, aboutActivity.class);
		TextView tv = (TextView) about.findViewById(R.id.about_txt);
		assertTrue(tv.getText().toString().startsWith("Music Folder Player " + dataManager.version));
		assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class);
		// The about text holds two clickable links, and the movement method makes them respond to
		// taps.
		assertEquals(2, links.length);
		assertEquals("http://support.example", links[0].getURL());
		// A height of 0 hides the promo block; it shows only when the app is paid and the
		// "bastion" preference reads "unlocked".
		assertEquals(0, about.findViewById(R.id.appgratis).getLayoutParams().height);
		dataManager.getInstance().isPaidApplication = true;
		// Being paid alone is not enough, so the block stays at height 0.
		assertEquals(0, open(intent, aboutActivity.class).findViewById(R.id.appgratis).getLayoutParams().height);
		preferenceManager.getInstance().setPreference("bastion", "unlocked");
		about = open(intent, aboutActivity.class);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, about.findViewById(R.id.appgratis).getLayoutParams().height);
		about.findViewById(R.id.appgratis).performClick();
		assertEquals("market://details?id=com.imediapp.appgratisv3", shadowOf(about).getNextStartedActivity().getDataString());
		// the process killed while it was shown: it comes back first, alone
		appHarness.resetSingletons();
		app.onCreate();
		assertEquals(0, open(intent, aboutActivity.class).findViewById(R.id.appgratis).getLayoutParams().height);
	}

	/** Entries, links, the hide checkbox, a new version, and once after rating. */
	@Test
	public void whatsNewHidesItsEntriesUntilANewVersion() throws Exception {
		// With askedRate at 1, the what's-new screen opens by itself at start and records that it
		// was shown.
		preferenceManager.newInstance(app).setIntPreference("askedRate", 1);
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		assertEquals(whatsNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(preferenceManager.getInstance().getBooleanPreference("glimmerShown", false));
		ok(a);
		shadowOf(a).clickMenuItem(R.id.whats_new);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// Drawer row 7 opens the same what's-new screen as the menu item.
		drawer(a, 7);
		assertEquals(intent.getComponent(), shadowOf(a).getNextStartedActivity().getComponent());

		String[] links = {"https://profile.example/posts", "https://profile.example/posts", "market://details?id=com.example.glimmer"};
		int[] views = {R.id.more_infos_txt, R.id.more_infos_img, R.id.glimmer_promo};
		// Each of the three views opens its link and finishes the what's-new activity.
		for (int n = 0; n < 3; n++) {
			whatsNewActivity w = open(intent, whatsNewActivity.class);
			w.findViewById(views[n]).performClick();
			assertEquals(links[n], shadowOf(w).getNextStartedActivity().getDataString());
			assertTrue(w.isFinishing());
		}
		ActivityController<whatsNewActivity> w = Robolectric.buildActivity(whatsNewActivity.class, intent).setup();
		// The hide box is ticked, then both activities pause, and the player's resume rebuilds its
		// drawer and menu with the entry hidden.
		w.get().findViewById(R.id.hide_checkbox).performClick();
		h.controller.pause();
		w.pause();
		h.controller.resume();
		appHarness.idle(500);
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		// Hidden, the what's-new row is dropped, leaving 7 rows.
		assertEquals(7, list.getAdapter().getCount());
		assertFalse(menuShowsWhatsNew(a));

		// A new version string brings the menu item back at once, and after a rebuild the drawer
		// has 8 rows again.
		dataManager.whatsnewversion = "2.0";
		assertTrue(menuShowsWhatsNew(a));
		h.controller.recreate();
		appHarness.idle(1000);
		list = (ListView) h.controller.get().findViewById(R.id.left_drawer);
		assertEquals(8, list.getAdapter().getCount());
	}

	private static boolean menuShowsWhatsNew(Activity a) {
		// Building a fresh menu and calling onCreateOptionsMenu directly reads the item's current
		// visibility without opening the menu.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.whats_new).isVisible();
	}

	/** On a tablet, the links buttons switch pages; the title fragment shows the song. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void tabletLinksSwitchPagesAndTitlesShowTheSong() throws Exception {
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		// The tablet layout has no drawer, and the app sets its tablet flag.
		assertNull(a.findViewById(R.id.left_drawer));
		assertTrue(dataManager.getInstance().isTablet);
		ok(a);
		h.enqueueFolder(folder);
		a.findViewById(R.id.play_bt).performClick();
		appHarness.idle(500);
		assertEquals("Artist A", ((TextView) a.findViewById(R.id.title1)).getText().toString());
		assertEquals("Title A", ((TextView) a.findViewById(R.id.title2)).getText().toString());
		a.findViewById(R.id.next_bt).performClick();
		appHarness.idle(500);
		assertEquals("Title B", ((TextView) a.findViewById(R.id.title2)).getText().toString());

		// The equalizer button is pressed twice: once with no equalizer (n = 3), which shows the
		// error and stays on playlists, then with it (n = 4), which opens the page.
		int[] buttons = {R.id.browser_bt, R.id.search_bt, R.id.playlists_bt, R.id.equalizer_bt, R.id.equalizer_bt, R.id.player_bt};
		int[] pages = {pageManager.FRAGMENT_FAVORITE_FOLDERS, pageManager.FRAGMENT_NEW_SEARCH, pageManager.FRAGMENT_PLAYLISTS,
			pageManager.FRAGMENT_PLAYLISTS, pageManager.FRAGMENT_EQUALIZER, pageManager.FRAGMENT_PLAYER};
		android.media.audiofx.Equalizer equalizer = h.player.mEqualizer;
		// Robolectric's effect answers an unset band level with too many bytes: set them first
		for (short b = 0; b < equalizer.getNumberOfBands(); b++)
			equalizer.setBandLevel(b, (short) 0);
		for (int n = 0; n < buttons.length; n++) {
			h.player.mEqualizer = (n == 3) ? null : equalizer;
			a.findViewById(buttons[n]).performClick();
			appHarness.idle(500);
			if (dataManager.getInstance().newHelpFragment != null)
				ok(a);
			assertEquals("button " + n, pages[n], pageManager.getInstance().mCurrentFragmentId);
			Dialog alert = dialogSaying(a.getString(R.string.equalizer_error));
			assertEquals(n == 3, alert != null);
			if (alert != null)
				press(alert, DialogInterface.BUTTON_POSITIVE);
		}
	}

	private static void crash(String message) throws Exception {
		// Throwing on a named worker thread lets the app's uncaught-exception handling record a
		// .stacktrace file; join waits until that has run.
		Thread t = new Thread(() -> { throw new IllegalStateException(message); }, "worker");
		t.start();
		t.join();
	}

	private File[] traces() {
		return app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
	}

	/** A crash is recorded, offered at the next start and sent by mail with the log. */
	@Test
	public void errorReportOffersAndSendsTheRecordedCrash() throws Exception {
		crash("first crash");
		assertTrue(traces().length > 0);
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		// Yes loads the recorded traces into errorContentToSend and deletes the trace files.
		press(dialogSaying(a.getString(R.string.error_report_found)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(dataManager.getInstance().errorContentToSend.contains("first crash"));
		assertEquals(0, traces().length);
		ActivityController<sendErrorReportActivity> c = Robolectric.buildActivity(sendErrorReportActivity.class,
			shadowOf(a).getNextStartedActivity()).setup();
		send(c, "It stopped", "first crash");
		// Pausing and resuming once the mail has been started shows the thank-you dialog and
		// finishes the report screen.
		c.pause().resume();
		assertNotNull(dialogSaying("THANK YOU !!"));
		assertTrue(c.get().isFinishing());
	}

	/** "No" forgets the traces; the menu's report collects those recorded since. */
	@Test
	public void errorReportNoForgetsTracesAndMenuReportCollectsNewOnes() throws Exception {
		crash("old crash");
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		// No deletes the trace files without opening the report screen.
		press(dialogSaying(a.getString(R.string.error_report_found)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, traces().length);
		assertNull(shadowOf(a).getNextStartedActivity());
		ok(a);
		crash("new crash");
		shadowOf(a).clickMenuItem(R.id.bug_report);
		ActivityController<sendErrorReportActivity> c = Robolectric.buildActivity(sendErrorReportActivity.class,
			shadowOf(a).getNextStartedActivity()).setup();
		String log = send(c, "again", "new crash");
		// The menu report collects only crashes recorded after the last trace files were removed.
		assertFalse(log.contains("old crash"));
	}

	private String send(ActivityController<sendErrorReportActivity> c, String text, String trace) throws Exception {
		assertEquals(sendErrorReportActivity.class, c.get().getClass());
		((EditText) c.get().findViewById(R.id.et_message)).setText(text);
		c.get().findViewById(R.id.bt_send_report).performClick();
		Intent mail = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail's text is exactly what the user typed, and the attachment is the log file on
		// external storage, which must contain the trace.
		assertEquals("bugreports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(text, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "MusicFolderPlayer.log"), log);
		String content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(content.contains(trace));
		return content;
	}

	/** Pages, listens, play time, widget and notification clicks per day; the id. */
	@Test
	public void statisticsCountPerDayAndGoToTheLogWithTheId() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
		// The wifi MAC is set so the log's id is that address with its colons removed.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		preferenceManager pm = preferenceManager.newInstance(app);
		// The stored day is yesterday's, so this start shifts each 30-day table by one slot before
		// counting today.
		pm.setIntPreference("day", yesterday.get(Calendar.DAY_OF_YEAR));
		int[] old = new int[30];
		old[29] = 7;
		pm.setIntTabPreference("tabNbrDisplayScreenPlayer", old);
		pm.setIntTabPreference("tabNbrDisplayScreenBrowser", old);
		appHarness h = new appHarness();
		mp3PlayerActivity a = start(h);
		logManager.getInstance().writeLog();
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "MusicFolderPlayer.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("id=0a1b2c3d4e5f 0;"));
		// 28 slots of "0;" take 56 characters; what follows is yesterday's 7, shifted down, then
		// today's 1 player display from start.
		assertEquals("7;1;", pm.getPreference("tabNbrDisplayScreenPlayer", "").substring(56));
		// The browser table shifts the same way but has 0 displays today.
		assertEquals("7;0;", pm.getPreference("tabNbrDisplayScreenBrowser", "").substring(56));

		ok(a);
		h.enqueueFolder(folder);
		drawer(a, 3);
		drawer(a, 0);
		assertEquals(1, today("tabNbrDisplayScreenPlaylist"));
		assertEquals(2, today("tabNbrDisplayScreenPlayer"));
		// two player pages today over one day with songs: displays are not divided as seconds
		assertEquals("2", statisticsManager.getInstance().getStatsResume().split(";")[4]);
		a.findViewById(R.id.play_bt).performClick();
		// After 19 s of play the song is not yet counted as listened; by 20.5 s it is.
		appHarness.idle(19000);
		assertEquals(0, today("tabNbrListenedSongs"));
		appHarness.idle(1500);
		assertEquals(1, today("tabNbrListenedSongs"));
		// Real time passes here so that the play duration stored at the pause is at least one.
		Thread.sleep(1100);
		// An explicit broadcast to notificationReceiver with the service's pause action, as a
		// notification button would send it.
		app.sendBroadcast(new Intent(app, notificationReceiver.class).setAction(mediaPlayerServicePersistant.PAUSE_ACTION));
		appHarness.idle(100);
		assertFalse(h.player.isPlaying());
		assertEquals(1, today("tabNbrClickButtonsOfNotification"));
		assertTrue(today("tabDurationListenedSongs") >= 1);
		// The widget's play/pause action resumes playback and is counted as a widget click.
		app.sendBroadcast(new Intent(app, mfpWidget.class).setAction(mfpWidget.PLAY_PAUSE));
		appHarness.idle(100);
		assertTrue(h.player.isPlaying());
		assertEquals(1, today("tabNbrClickButtonsOfWidget"));
	}
}
