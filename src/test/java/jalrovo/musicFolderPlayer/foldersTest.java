/*
 * Exercises folder browsing, favourites, selection, deletion, rescans and searches through the
 * app's real views under Robolectric. start writes five songs under Music and opens the player.
 * The helpers drive the drawer, list rows, menus, touches and the back key, and each idles the
 * looper afterwards so posted work runs. Pages are identified by pageManager's current fragment
 * id, and their lists are found through the fragment tag built from that id. browseMusic walks
 * from the favourites page down to Music, so most tests start from that listing. Assertions read
 * the adapters, the player's queue, the storage folder and the database.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;

import jalrovo.musicFolderPlayer.display.activity.paymentIntroduceActivity;
import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Favourite folders, the browser, selecting and queueing, deleting, rescanning,
 * search and saved searches, driven through the pages as a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class foldersTest {

	/**
	 * Page ids as pageManager reports them and as used in the fragment tags; FAVORITES and
	 * SEARCHES are also the drawer row positions for those pages.
	 */
	private static final int FAVORITES = 1, SEARCHES = 2, BROWSER = 8, NEW_SEARCH = 9;
	private appHarness h = new appHarness();
	private mp3PlayerActivity a;
	private File music;

	@After
	public void tearDown() throws Exception {
		appHarness.resetSingletons();
	}

	/** Music holds Jazz/Cat - Blue, Pop/Duo - Hit, Rock/Band - One, Rock/Band - Two and an untagged Solo. */
	private void start() throws Exception {
		music = new File(Environment.getExternalStorageDirectory(), "Music");
		appHarness.makeSong(new File(music, "Jazz"), "Cat - Blue.mp3", "Cat", "Blue");
		appHarness.makeSong(new File(music, "Pop"), "Duo - Hit.mp3", "Duo", "Hit");
		appHarness.makeSong(new File(music, "Rock"), "Band - One.mp3", "Band", "One");
		appHarness.makeSong(new File(music, "Rock"), "Band - Two.mp3", "Band", "Two");
		appHarness.makeSong(music, "Solo.mp3", null, null);
		a = h.start(music);
		help();
	}

	/** Acknowledges the first-time help when one is up. */
	private void help() {
		View ok = a.findViewById(R.id.help_ok);
		// Help appears only on some first visits, so it is clicked only when present and shown; an
		// unconditional click would fail on later visits.
		if (ok != null && ok.isShown()) {
			ok.performClick();
			appHarness.idle(100);
		}
	}

	private void drawer(int position) {
		ListView d = (ListView) a.findViewById(R.id.left_drawer);
		d.performItemClick(d.getChildAt(position), position, position);
		appHarness.idle(500);
	}

	private int page() {
		return pageManager.getInstance().mCurrentFragmentId;
	}

	private ListView list(int page) {
		// Fragments are tagged "MFPFragment_" plus the page id, for example MFPFragment_8 for the
		// browser.
		return ((ListFragment) a.getSupportFragmentManager().findFragmentByTag("MFPFragment_" + page)).getListView();
	}

	/** The title of a browser or search row, the name of a favourites row, else null. */
	private static String name(Object o) {
		// Rows of any other type give null, so titles skips them and row never matches them.
		return (o instanceof browsingObject) ? ((browsingObject) o).title : (o instanceof favoriteObject) ? ((favoriteObject) o).name : null;
	}

	/** List position (header counted) of the row of that title; -1 when there is none. */
	private static int row(ListView lv, String title) {
		// Positions include header rows, so the index can be passed straight to performItemClick
		// and getItemAtPosition.
		for (int i = 0; i < lv.getCount(); i++)
			if (title.equals(name(lv.getItemAtPosition(i))))
				return i;
		return -1;
	}

	private static List<String> titles(ListView lv) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			if (name(lv.getItemAtPosition(i)) != null)
				ret.add(name(lv.getItemAtPosition(i)));
		return ret;
	}

	private static int ticked(ListView lv, String title) {
		// selection is 0 for an unticked row and otherwise its rank in tick order, as the
		// assertions below show (1 for the first tick, 2 for the second).
		return ((browsingObject) lv.getItemAtPosition(row(lv, title))).selection;
	}

	private static View view(ListView lv, int position) {
		// getChildAt counts only attached rows, so the adapter position is shifted by the first
		// visible position; a row scrolled off screen gives null.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	/** A finger down on the list's row, then the touch ends as given (ACTION_UP or ACTION_CANCEL). */
	private void press(View row, int end) {
		int[] loc = new int[2];
		row.getLocationInWindow(loc);
		// The touch lands at x=40 and the row's vertical middle in window coordinates. It is sent
		// to the decor view so that the views above the list handle it as they would a real
		// finger.
		float y = loc[1] + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, end, 40, y, 0));
		appHarness.idle(100);
	}

	/** A finger on the row at x (px), then the list's click; the row's touch listener keeps x. */
	private static void tap(ListView lv, int position, float x) {
		View row = view(lv, position);
		long t = SystemClock.uptimeMillis();
		// Down and up go to the row first so that its touch listener records x, which the
		// following click reads. In these tests x=20 ticks a row and x=200 opens it.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
		appHarness.idle(300);
	}

	private static void longPress(ListView lv, int position) {
		// The long-click listener is called directly instead of through a touch, which would need
		// a timed hold.
		lv.getOnItemLongClickListener().onItemLongClick(lv, view(lv, position), position, lv.getItemIdAtPosition(position));
		appHarness.idle(100);
	}

	/** A visible action item (action bar or action mode) is tapped; others through the menu. */
	private void menu(int id) {
		// Items folded into the overflow have no shown view, so they are run by id through the
		// toolbar menu instead.
		View v = a.getWindow().getDecorView().findViewById(id);
		if (v != null && v.isShown())
			v.performClick();
		else
			((Toolbar) a.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
		appHarness.idle(300);
	}

	private void back() {
		View decor = a.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		appHarness.idle(500);
	}

	private String header(ListView lv) {
		return ((TextView) lv.findViewById(R.id.title)).getText().toString();
	}

	private boolean actionMode() {
		View bar = a.findViewById(R.id.action_context_bar);
		return bar != null && bar.isShown();
	}

	private List<String> queue() {
		List<String> ret = new ArrayList<String>();
		for (mediaFileObject m : h.player.mQueueList)
			ret.add(m.filename);
		return ret;
	}

	/** Files, Internal memory, then the folders down to Music. */
	private ListView browseMusic() {
		drawer(FAVORITES);
		ListView fav = list(FAVORITES);
		tap(fav, row(fav, a.getString(R.string.internal_memory)), 100);
		help();
		ListView br = list(BROWSER);
		// The path without its leading slash is split into folder names; for a path /a/b/Music the
		// folders a, b and Music are opened in turn, each with a tap at x=200.
		for (String name : music.getPath().substring(1).split("/"))
			tap(br, row(br, name), 200);
		return br;
	}

	@Test
	public void favouriteFoldersListOpenAndSwipeAway() throws Exception {
		start();
		drawer(FAVORITES);
		assertEquals(FAVORITES, page());
		ListView fav = list(FAVORITES);
		assertEquals(List.of(a.getString(R.string.favorite_directories), a.getString(R.string.no_directory),
				a.getString(R.string.default_directory), a.getString(R.string.internal_memory)), titles(fav));
		// Row 3 is Internal memory, which opens the browser at the root folder /.
		tap(fav, 3, 100);
		assertEquals(BROWSER, page());
		assertEquals("/", h.storage.getCurrentFolder());

		ListView br = browseMusic();
		menu(R.id.add_favorite);
		// The first favourite is added at once. Adding a second starts the payment activity
		// instead, and the database still holds one folder.
		assertEquals(a.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
		tap(br, row(br, "Rock"), 200);
		menu(R.id.add_favorite);
		assertEquals(paymentIntroduceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, databaseManager.getInstance().getFavoriteFolders().size());
		tap(br, row(br, a.getString(R.string.parent)), 200);
		drawer(FAVORITES);
		help();
		fav = list(FAVORITES);
		assertEquals(List.of(a.getString(R.string.favorite_directories), "Music", a.getString(R.string.default_directory),
				a.getString(R.string.internal_memory), a.getString(R.string.last_folder_visited)), titles(fav));
		// Row 4, "last folder visited", reopens Music, the folder shown when the browser was left.
		tap(fav, 4, 100);
		assertEquals(BROWSER, page());
		assertEquals(music.getPath(), h.storage.getCurrentFolder());

		drawer(FAVORITES);
		tap(fav, 1, 100);
		assertEquals(music.getPath(), h.storage.getCurrentFolder());
		drawer(FAVORITES);
		// A swipe removes the row at once and shows an undo ticker; undo puts Music back, and the
		// database never lost it.
		appHarness.swipe(a, fav, view(fav, 1));
		assertEquals(a.getString(R.string.no_directory), titles(fav).get(1));
		((View) fav.getParent()).findViewById(R.id.undo_ticker).performClick();
		appHarness.idle(4000);
		assertEquals("Music", titles(fav).get(1));
		assertEquals(1, databaseManager.getInstance().getFavoriteFolders().size());
		// Without undo, the deletion reaches the database only when the ticker runs out: one
		// folder is still saved at 2 s and none at 3 s.
		appHarness.swipe(a, fav, view(fav, 1));
		appHarness.idle(2000);
		assertEquals(1, databaseManager.getInstance().getFavoriteFolders().size());
		appHarness.idle(1000);
		assertEquals(0, databaseManager.getInstance().getFavoriteFolders().size());
		// the same folder again, then another swiped away: the first stays
		databaseManager.getInstance().saveFavoriteFolder("Music", music.getPath());
		databaseManager.getInstance().saveFavoriteFolder("Rock", new File(music, "Rock").getPath());
		drawer(FAVORITES);
		// While the removal of row 2 is pending, both favourites stay in the database; after the
		// delay, Music is the one left at index 0.
		appHarness.swipe(a, fav, view(fav, 2));
		assertEquals(2, databaseManager.getInstance().getFavoriteFolders().size());
		appHarness.idle(3600);
		assertEquals("Music", databaseManager.getInstance().getFavoriteFolders().get(0).name);
	}

	@Test
	public void browserOpensFoldersAndGoesUp() throws Exception {
		start();
		ListView br = browseMusic();
		// The header shows a leading space, then the parent folder's name and Music, separated by
		// " > ".
		String above = " " + music.getParentFile().getName() + " > Music";
		assertEquals(above, header(br));
		assertEquals(List.of(a.getString(R.string.parent), "Jazz", "Pop", "Rock", "Solo.mp3"), titles(br));
		View rock = view(br, row(br, "Rock"));
		assertEquals("Rock", ((TextView) rock.findViewById(R.id.title1)).getText().toString());
		assertEquals("2 SONGS", ((TextView) rock.findViewById(R.id.nb_songs)).getText().toString());
		// x is 20 px plus 100 dp in pixels, so the tap lands past the tick area at any screen
		// density and opens the folder.
		tap(br, row(br, "Rock"), 20 + 100 * a.getResources().getDisplayMetrics().density);
		assertEquals(new File(music, "Rock").getPath(), h.storage.getCurrentFolder());
		assertEquals(above + " > Rock", header(br));
		assertEquals(List.of(a.getString(R.string.parent), "Band - One.mp3", "Band - Two.mp3"), titles(br));
		menu(R.id.folder_up);
		assertEquals(music.getPath(), h.storage.getCurrentFolder());
		tap(br, row(br, "Rock"), 200);
		back();
		assertEquals(music.getPath(), h.storage.getCurrentFolder());
		// Back climbs one folder at a time up to the root; one more back from the root leaves the
		// browser for the favourites page.
		while (page() == BROWSER && !h.storage.getCurrentFolder().equals("/"))
			back();
		assertEquals(BROWSER, page());
		back();
		assertEquals(FAVORITES, page());
	}

	@Test
	public void tickedRowsGoToTheQueueInTickOrderOnDone() throws Exception {
		start();
		ListView br = browseMusic();
		tap(br, row(br, "Solo.mp3"), 20);
		tap(br, row(br, "Rock"), 20);
		assertTrue(actionMode());
		assertEquals(1, ticked(br, "Solo.mp3"));
		assertEquals(2, ticked(br, "Rock"));
		// The action mode's close button acts as Done. Ticked rows are queued in tick order, with
		// a folder expanded into its songs, playback starts, the page switches to 0 and the ticks
		// are cleared.
		a.findViewById(R.id.action_mode_close_button).performClick();
		appHarness.idle(500);
		assertEquals(List.of("Solo.mp3", "Band - One.mp3", "Band - Two.mp3"), queue());
		assertTrue(h.player.isPlaying());
		assertEquals(0, page());
		assertEquals(0, ticked(br, "Rock"));
	}

	@Test
	public void rangeSelectAllAddAndBack() throws Exception {
		start();
		ListView br = browseMusic();
		tap(br, row(br, "Solo.mp3"), 20);
		menu(R.id.sel_mult);
		assertEquals(a.getString(R.string.multiple_select), ShadowToast.getTextOfLatestToast());
		tap(br, row(br, "Jazz"), 20);
		tap(br, row(br, "Rock"), 20);
		// In multiple-select mode the second tick makes a range, so Pop, between Jazz and Rock, is
		// ticked too and ranks 4 after Solo, Jazz and Rock; its song is therefore queued last.
		assertEquals(4, ticked(br, "Pop"));
		menu(R.id.player_add);
		assertEquals(a.getString(R.string.song_added), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Solo.mp3", "Cat - Blue.mp3", "Band - One.mp3", "Band - Two.mp3", "Duo - Hit.mp3"), queue());
		assertFalse(actionMode());

		menu(R.id.select_all);
		assertTrue(actionMode());
		// Select all leaves the Parent row unticked.
		assertEquals(0, ticked(br, a.getString(R.string.parent)));
		for (String t : List.of("Jazz", "Pop", "Rock", "Solo.mp3"))
			assertTrue(ticked(br, t) > 0);
		// Back closes the action mode and clears the ticks without leaving the folder or changing
		// the queue.
		back();
		assertFalse(actionMode());
		assertEquals(BROWSER, page());
		assertEquals(music.getPath(), h.storage.getCurrentFolder());
		assertEquals(0, ticked(br, "Jazz"));
		assertEquals(5, queue().size());
	}

	@Test
	public void doubleTapPlaysTheRowAlone() throws Exception {
		start();
		ListView br = browseMusic();
		tap(br, row(br, "Rock"), 20);
		menu(R.id.player_add);
		assertEquals(2, queue().size());
		tap(br, row(br, "Jazz"), 20);
		// Two taps on the same row replace the whole queue with that row's songs and start
		// playback, whereas the single Rock tick above needed Add.
		tap(br, row(br, "Jazz"), 20);
		assertEquals(List.of("Cat - Blue.mp3"), queue());
		assertTrue(h.player.isPlaying());
		assertEquals(0, page());
	}

	@Test
	public void longPressDeletesTheFilesAfterTakingThemOutOfTheQueue() throws Exception {
		start();
		ListView br = browseMusic();
		tap(br, row(br, "Solo.mp3"), 20);
		menu(R.id.player_add);
		assertEquals(List.of("Solo.mp3"), queue());
		longPress(br, row(br, "Solo.mp3"));
		// Confirming the dialog deletes the file and removes both its row and its queue entry;
		// files in other folders stay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		appHarness.idle(300);
		assertFalse(new File(music, "Solo.mp3").exists());
		assertEquals(-1, row(br, "Solo.mp3"));
		assertEquals(List.of(), queue());
		assertTrue(new File(music, "Rock/Band - One.mp3").exists());
	}

	@Test
	public void refreshBroadcastsTheRescanAndReloadsAfterTheDialog() throws Exception {
		start();
		ListView br = browseMusic();
		menu(R.id.refresh);
		boolean rescan = false;
		// Searches the sent broadcasts for a media-mounted intent on the external storage root,
		// which is how the refresh requests a rescan.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			rescan |= Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction())
					&& sent.getData().toString().equals("file://" + Environment.getExternalStorageDirectory());
		assertTrue(rescan);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		appHarness.makeSong(music, "New.mp3", null, null);
		// The list reloads only when the loading dialog closes, between 14 s and 15 s, so the file
		// added meanwhile appears only after that.
		appHarness.idle(14000);
		assertEquals(-1, row(br, "New.mp3"));
		appHarness.idle(1000);
		assertFalse(loading.isShowing());
		assertTrue(row(br, "New.mp3") > 0);
	}

	private void type(String text) {
		((TextView) a.findViewById(R.id.search_src_text)).setText(text);
		appHarness.idle(300);
	}

	@Test
	public void searchListsMatchesOpensAFolderAndSavesOnSelection() throws Exception {
		start();
		drawer(SEARCHES);
		assertEquals(NEW_SEARCH, page());
		menu(R.id.menu_search);
		type("ro");
		ListView res = list(NEW_SEARCH);
		assertEquals(List.of(), titles(res));
		type("ban");
		assertEquals(List.of("Band - One.mp3", "Band - Two.mp3"), titles(res));
		assertEquals(a.getString(R.string.search_results), header(res));
		// Ticking a result saves the search text; opening a folder from the later search saves a
		// second one, which makes two.
		tap(res, 2, 20);
		assertTrue(actionMode());
		assertEquals("ban", databaseManager.getInstance().getSearches().get(0).name);
		type("roc");
		assertEquals(List.of("Rock"), titles(res));
		tap(res, 1, 200);
		assertEquals(BROWSER, page());
		help();
		assertEquals(new File(music, "Rock").getPath(), h.storage.getCurrentFolder());
		assertEquals(2, databaseManager.getInstance().getSearches().size());
		// Back passes through the browser to the search page, which still shows its last results.
		while (page() == BROWSER)
			back();
		assertEquals(NEW_SEARCH, page());
		assertEquals(List.of("Rock"), titles(res));
	}

	@Test
	public void savedSearchesRunAgainAndSwipeAway() throws Exception {
		start();
		databaseManager.getInstance().saveSeach("band");
		databaseManager.getInstance().saveSeach("jazz");
		drawer(SEARCHES);
		assertEquals(SEARCHES, page());
		ListView saved = list(SEARCHES);
		assertEquals(List.of(a.getString(R.string.saved_searches), "band", "jazz"), titles(saved));
		tap(saved, 1, 100);
		assertEquals(NEW_SEARCH, page());
		assertEquals(List.of("Band - One.mp3", "Band - Two.mp3"), titles(list(NEW_SEARCH)));
		back();
		assertEquals(SEARCHES, page());
		// a touch on the fixed header that the list takes back (cancel) leaves the rows removable
		press(view(saved, 0), MotionEvent.ACTION_CANCEL);
		appHarness.swipe(a, saved, view(saved, 1));
		assertEquals(List.of(a.getString(R.string.saved_searches), "jazz"), titles(saved));
		assertEquals(2, databaseManager.getInstance().getSearches().size());
		// Removal is delayed as it is for favourites: two searches stay saved until the 3 s idle,
		// then one remains.
		appHarness.idle(3000);
		assertEquals(1, databaseManager.getInstance().getSearches().size());
		// saved again, then another swiped away: it stays
		databaseManager.getInstance().saveSeach("band");
		drawer(SEARCHES);
		appHarness.swipe(a, saved, view(saved, 1));
		assertEquals(2, databaseManager.getInstance().getSearches().size());
		appHarness.idle(3600);
		assertEquals("band", databaseManager.getInstance().getSearches().get(0).name);
		menu(R.id.new_search);
		assertEquals(NEW_SEARCH, page());
		assertEquals(List.of(), titles(list(NEW_SEARCH)));
	}

	@Test
	public void savedSearchesStayWhenRemovalIsSetOff() throws Exception {
		start();
		databaseManager.getInstance().saveSeach("band");
		drawer(SEARCHES);
		ListView saved = list(SEARCHES);
		((DragSortController) shadowOf(saved).getOnTouchListener()).setRemoveEnabled(false);
		press(view(saved, 0), MotionEvent.ACTION_UP);
		appHarness.swipe(a, saved, view(saved, 1));
		appHarness.idle(3000);
		assertEquals(List.of(a.getString(R.string.saved_searches), "band"), titles(saved));
		assertEquals(1, databaseManager.getInstance().getSearches().size());
	}
}
