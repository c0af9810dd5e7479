/*
 * Robolectric tests that build a small music tree on the emulated external storage, publish it
 * through the stub MediaStore provider, then call mainStorageService directly and read back its
 * folder rows. Every test starts from the six songs made in setUp. A browser listener adds each
 * dataset-changed call to a shared counter, and titles() flattens each row to one string so a
 * whole listing can be compared at once. tearDown resets the singletons so that the next test's
 * listener and service start fresh.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.event.datasetEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.service.mainStorageService;
import jalrovo.musicFolderPlayer.stubs.mediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage service's rules under the browser and the search: folder rows from MediaStore
 * rows, moving between folders, range selection and search matching.
 */
@RunWith(RobolectricTestRunner.class)
public class mainStorageServiceTest {

	private mainStorageService storage;
	private File music;
	/**
	 * Counts onDatasetChanged calls from the listener registered in setUp; tests only check that
	 * it grows.
	 */
	private int events = 0;

	@After
	public void tearDown() throws Exception {
		// dataManager is reached through getInstance(), so its registered listener and other state
		// would otherwise carry into the next test.
		appHarness.resetSingletons();
	}

	/**
	 * Music: Jazz/Rockers - Blue (artist Rockers), Rock/One, Rock/Live/Two, rock2/Three, Solo;
	 * beside it Music2/Other, which shares Music's name as a prefix.
	 */
	@Before
	public void setUp() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		music = new File(ext, "Music");
		appHarness.makeSong(new File(music, "Jazz"), "Rockers - Blue.mp3", "Rockers", "Blue");
		appHarness.makeSong(new File(music, "Rock"), "One.mp3", "Band", "One");
		appHarness.makeSong(new File(music, "Rock/Live"), "Two.mp3", "Band", "Two");
		appHarness.makeSong(new File(music, "rock2"), "Three.mp3", "Band", "Three");
		appHarness.makeSong(music, "Solo.mp3", "Someone", "Solo");
		// Music2's path starts with Music's path, so the rows built for Music must still leave
		// Other.mp3 out.
		appHarness.makeSong(new File(ext, "Music2"), "Other.mp3", "Other", "Other");
		// The stub scans from the storage root, so Music2 is indexed as well as Music.
		mediaStoreProvider.musicFolder = ext;
		Robolectric.setupContentProvider(mediaStoreProvider.class, "media");
		// The provider is registered under the "media" authority before the service is built, so
		// the service's MediaStore queries reach the stub.
		storage = Robolectric.buildService(mainStorageService.class).create().get();
		dataManager.getInstance().registerBrowserListener(new datasetEvents() {
			@Override
			public void onDatasetChanged() {
				events++;
			}
		});
	}

	private List<String> titles() {
		List<String> ret = new ArrayList<String>();
		for (browsingObject bo : storage.getFolderList())
			ret.add(bo.title + (bo.iconFolderVisible == View.VISIBLE ? "/" : "") + (bo.nbrOfSubFiles > 0 ? bo.nbrOfSubFiles : ""));
		return ret;
	}

	private String parent() {
		return RuntimeEnvironment.getApplication().getString(R.string.parent);
	}

	@Test
	public void folderRowsHoldTheSongsBelowThemAndSongRowsFollow() {
		// The trailing slash is given here and left off in the other tests; both open the same
		// folder.
		storage.setNewDefaultFolder(music.getPath() + "/");
		storage.updateCurrentFolderList(true);
		// Counts take in nested songs, so Rock is 2. The parent row comes first, then folders,
		// then songs, and Music2 is absent.
		assertEquals(List.of(parent() + "/", "Jazz/1", "Rock/2", "rock2/1", "Solo.mp3"), titles());
		ArrayList<browsingObject> rows = storage.getFolderList();
		assertEquals(music.getParent(), rows.get(0).data);
		// The songs of a folder row list Live's song before Rock's own One.
		assertEquals(List.of(new File(music, "Rock/Live/Two.mp3").getPath(), new File(music, "Rock/One.mp3").getPath()), rows.get(2).datas);
		assertEquals(new File(music, "Rock").getPath(), rows.get(2).data);
		assertEquals(View.INVISIBLE, rows.get(4).iconFolderVisible);
		assertEquals(List.of(new File(music, "Solo.mp3").getPath()), rows.get(4).datas);
		int[] backgrounds = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++)
			backgrounds[i] = rows.get(i).background_number;
		// Parent row 2, folder rows 3, song rows 4.
		assertEquals("[2, 3, 3, 3, 4]", java.util.Arrays.toString(backgrounds));
		assertTrue(events > 0);

		// An empty default folder falls back to "/". There is no parent row, and one row holds all
		// six songs, Music2's included.
		storage.setNewDefaultFolder("");
		storage.updateCurrentFolderList(true);
		assertEquals("/", storage.getCurrentFolder());
		assertFalse(storage.hasToDisplayParent());
		assertEquals(1, storage.getFolderList().size());
		assertEquals(6, storage.getFolderList().get(0).nbrOfSubFiles);
	}

	@Test
	public void navigateEntersAChildAndGoesUpNoHigherThanTheRoot() {
		storage.setNewDefaultFolder(music.getPath());
		storage.updateCurrentFolderList(true);
		// navigate takes a child's name. updateCurrentFolderList has to run before the rows show
		// the new folder.
		storage.navigate("Rock");
		storage.updateCurrentFolderList(true);
		assertEquals(new File(music, "Rock").getPath(), storage.getCurrentFolder());
		assertEquals("Rock", storage.getCurrentFolderName());
		assertEquals(List.of(parent() + "/", "Live/1", "One.mp3"), titles());
		storage.navigate(parent());
		assertEquals(music.getPath(), storage.getCurrentFolder());
		// Ten ".." steps go well past the storage root, yet the folder stops at "/".
		for (int i = 0; i < 10; i++)
			storage.navigate("..");
		assertEquals("/", storage.getCurrentFolder());
		assertFalse(storage.hasToDisplayParent());
	}

	@Test
	public void rangeSelectionFillsBetweenTwoTapsInListOrder() {
		storage.setNewDefaultFolder(music.getPath());
		storage.updateCurrentFolderList(true);
		ArrayList<browsingObject> rows = storage.getFolderList();
		// Selection numbers record the order of taps: Rock gets 1, Solo 2, Jazz 3.
		rows.get(2).selection = storage.getNextSelectionNbr();
		assertTrue(storage.selectMultipleToggle());
		rows.get(4).selection = storage.getNextSelectionNbr();
		assertFalse(storage.selectMultipleIsEnd(4));
		rows.get(1).selection = storage.getNextSelectionNbr();
		assertTrue(storage.selectMultipleIsEnd(1));
		int before = events;
		// Rows 1 and 4 are the two ends. Row 2 between them keeps its 1 and row 3 gets the next
		// number, 4, while the parent row stays unselected.
		storage.selectMultiple();
		assertTrue(events > before);
		assertEquals(1, rows.get(2).selection);
		assertEquals(4, rows.get(3).selection);
		assertEquals(0, rows.get(0).selection);
		assertFalse(storage.selectMultipleIsEnd(0));

		List<String> files = new ArrayList<String>();
		for (mediaFileObject m : storage.getSelectionMediaFiles())
			files.add(m.filename);
		// Files come out in selection-number order, and each folder expands to its songs: Rock (1)
		// gives Two and One, Solo (2), Jazz (3) gives Blue, and rock2 (4) gives Three.
		assertEquals(List.of("Two.mp3", "One.mp3", "Solo.mp3", "Rockers - Blue.mp3", "Three.mp3"), files);
		storage.selectNone();
		assertTrue(storage.getSelectionMediaFiles().isEmpty());
		// selectNone also restarts the numbering at 1.
		assertEquals(1, storage.getNextSelectionNbr());
	}

	@Test
	public void searchMatchesFolderNamesAtAnyDepthAndSongNamesArtistsAndTitles() {
		// Matching ignores case and the query is kept as typed. Rockers - Blue matches through its
		// name or artist, while its folder Jazz does not match.
		storage.doSearch("ROCK");
		assertEquals("ROCK", storage.mLastSearchRequest);
		assertEquals(List.of("Rock/2", "rock2/1", "Rockers - Blue.mp3"), titles());
		// Live lies two levels below the default folder and is still found.
		storage.doSearch("liv");
		assertEquals(List.of("Live/1"), titles());
		storage.doSearch("thr");
		assertEquals(List.of("Three.mp3"), titles());
		// A song row found by search carries its folder's path as data.
		assertEquals(new File(music, "rock2").getPath(), storage.getFolderList().get(0).data);
		storage.doSearch("");
		assertEquals(List.of(), titles());

		storage.doSearch("band");
		// "band" matches the artist of three songs, and they are listed by name.
		assertEquals(List.of("One.mp3", "Three.mp3", "Two.mp3"), titles());
		new File(music, "rock2/Three.mp3").delete();
		// A refresh runs the last search again, so the deleted file drops out.
		storage.updateCurrentFolderList(true);
		assertEquals(List.of("One.mp3", "Two.mp3"), titles());
		storage.setNewDefaultFolder(music.getPath());
		storage.updateCurrentFolderList(true);
		// Setting a default folder leaves the search results: Jazz is back as the second row,
		// after the parent.
		assertEquals("Jazz/1", titles().get(1));
	}
}
