/*
 * Keeps playlists, play counts, saved searches and favourite folders in one SQLite database opened
 * for writing. newInstance must run once with a Context before getInstance, which returns null
 * until then. Every method then runs SQL on that single handle in the caller's thread. A playlist
 * is the set of rows sharing a name, and the rows under DEFAULT_PLAYLIST are the ones
 * saveCurrentPlaylist copies. The list readers return favoriteObject rows in id order, while the
 * song readers build mediaFileObject and drop rows whose file no longer exists.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;

import java.io.File;
import java.util.ArrayList;

public class databaseManager {

	// SINGLETON
	public static databaseManager newInstance(final Context pContext) {
		// Builds the instance and opens the database on the first call only; later calls ignore
		// pContext and return the same object.
		if (mInstanceOfDatabaseManager == null) {
			mInstanceOfDatabaseManager = new databaseManager(pContext);
		}

		return mInstanceOfDatabaseManager;
	}

	// SINGLETON
	public static databaseManager getInstance() {
		// Returns null until newInstance has run.
		return mInstanceOfDatabaseManager;
	}

	private static databaseManager mInstanceOfDatabaseManager;

	private Context mContext;

	/**
	 * Name of the playlist that saveCurrentPlaylist copies from; getPlaylists lists it like any
	 * other name.
	 */
	public static String DEFAULT_PLAYLIST		= "MFPdefault";
	private static final String DATABASE_NAME			= "musicFolderPlayer.db";
	private static final String PLAYLIST_TABLE_NAME		= "playlist";
	private static final String LISTENED_TABLE_NAME		= "listened";
	private static final String SEARCHES_TABLE_NAME		= "searches";
	private static final String BROWSER_FAVORITES_TABLE_NAME	= "browser_favorites";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade when it opens a database with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION			= 6;

	private SQLiteDatabase db;

	private databaseManager(final Context pContext) {

		mContext = pContext;

		final OpenHelper openHelper = new OpenHelper(mContext);
		// Opening may run onCreate or onUpgrade first, and the handle is kept for the singleton's
		// life.
		db = openHelper.getWritableDatabase();
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only for a new database file. Each table has an INTEGER PRIMARY KEY id, assigned on
		 * insert, which the readers order by. Playlist and listened rows also keep a storage type,
		 * the song's tag fields and its file path.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PLAYLIST_TABLE_NAME +" (id INTEGER PRIMARY KEY, type INT, name TEXT, artist TEXT, title TEXT, album TEXT, data TEXT);");
			db.execSQL("CREATE TABLE " + LISTENED_TABLE_NAME +" (id INTEGER PRIMARY KEY, type INT, artist TEXT, title TEXT, album TEXT, data TEXT, listened_count INT);");
			db.execSQL("CREATE TABLE " + BROWSER_FAVORITES_TABLE_NAME +" (id INTEGER PRIMARY KEY, name TEXT, folder TEXT);");
			db.execSQL("CREATE TABLE " + SEARCHES_TABLE_NAME +" (id INTEGER PRIMARY KEY, name TEXT);");
		}

		/**
		 * Ignores both version numbers. Each of the playlist and listened tables gets a type
		 * column, with existing rows set to 1, the value of memoryType.MAIN_STORAGE. When the
		 * column already exists, its ALTER throws SQLiteException, which is caught. If neither
		 * ALTER succeeds, all four tables are dropped and rebuilt empty, so upgrading a database
		 * that already has both columns loses every stored row.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldVersion,final int newVersion) {
			boolean flagUpdated = false;
			try {
				db.execSQL("ALTER TABLE " + PLAYLIST_TABLE_NAME + "  ADD type INT;");
				db.execSQL("UPDATE " + PLAYLIST_TABLE_NAME + "  set type = '1' ");
				Log.w("database", "Upgrading database PLAYLIST_TABLE_NAME, !!!!");
				flagUpdated = true;
			} catch (final SQLiteException e) {
			}
			try {
				db.execSQL("ALTER TABLE " + LISTENED_TABLE_NAME + "  ADD type INT;");
				db.execSQL("UPDATE " + LISTENED_TABLE_NAME + "  set type = '1' ");
				Log.w("database", "Upgrading database LISTENED_TABLE_NAME, !!!!");
				flagUpdated = true;
			} catch (final SQLiteException e) {
			}
			if (!flagUpdated) {
				Log.w("Example", "Upgrading database, this will drop tables and recreate.");
				db.execSQL("DROP TABLE IF EXISTS " + PLAYLIST_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + LISTENED_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + BROWSER_FAVORITES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + SEARCHES_TABLE_NAME);
				onCreate(db);
			}
		}
	}

	// PLAYLISTS & SEARCHES
	public void savePlaylist(final String playlistName, final ArrayList<mediaFileObject> songList) {
		// Replaces any playlist of that name. The old rows go first, then one row per song is
		// inserted in list order, so the ids keep that order; an empty list leaves the name with
		// no rows.
		deletePlaylist(playlistName);
		for (int n = 0; n < songList.size(); n++) {
			final mediaFileObject song = songList.get(n);
			// memoryType is an int joined into the SQL text, while the text fields are bound as
			// arguments.
			final String mQuery = "INSERT INTO " + PLAYLIST_TABLE_NAME + " (name, type, artist, title, album, data) values (?, "+ song.memoryType + ", ?, ?, ?, ?)";
			db.execSQL(mQuery,new String[] { playlistName, song.artist,song.title, song.album, song.data});
		}
	}

	/**
	 * Copies the rows named DEFAULT_PLAYLIST under the new name in one INSERT ... SELECT. Passing
	 * DEFAULT_PLAYLIST itself deletes those rows first, so nothing is copied and the current
	 * playlist ends up empty.
	 */
	public void saveCurrentPlaylist(final String playlistName) {
		deletePlaylist(playlistName);

		String mQuery = "INSERT INTO " + PLAYLIST_TABLE_NAME+ " (name, type, artist, title, album, data) ";
		mQuery += "   Select ?, type, artist, title, album, data From "+ PLAYLIST_TABLE_NAME + " Where name=? ";

		db.execSQL(mQuery, new String[] { playlistName, DEFAULT_PLAYLIST });
	}

	/**
	 * Returns the named playlist in id order, dropping rows whose type is null or whose file path
	 * no longer exists on disk; an unknown name gives an empty list.
	 */
	public ArrayList<mediaFileObject> getPlaylist(final String playlistName) {
		final ArrayList<mediaFileObject> list = new ArrayList<mediaFileObject>();
		mediaFileObject song;

		final String mQuery = "SELECT type, artist, title, album, data FROM "	+ PLAYLIST_TABLE_NAME + " WHERE name=? ORDER BY id";
		final Cursor cursor = db.rawQuery(mQuery,new String[] { playlistName });
		if (cursor.moveToFirst()) {
			do {
				final File f = new File(cursor.getString(4));
				if (f.exists() && !cursor.isNull(0)) {
					// Tag fields are filled before initData, which may build the display lines
					// from them.
					song = new mediaFileObject(cursor.getInt(0));

					if (!cursor.isNull(1)) {
						song.artist = cursor.getString(1);
					}
					if (!cursor.isNull(2)) {
						song.title = cursor.getString(2);
					}
					if (!cursor.isNull(3)) {
						song.album = cursor.getString(3);
					}
					if (!cursor.isNull(4)) {
						song.initData(cursor.getString(4));
					}
					list.add(song);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Removes every row with this name; an unknown name changes nothing.
	 */
	public void deletePlaylist(final String playlistName) {
		final String mQuery = "DELETE FROM " + PLAYLIST_TABLE_NAME	+ " WHERE name=?";
		db.execSQL(mQuery, new String[] { playlistName });
	}

	/**
	 * One favoriteObject per distinct non-null name, with the folder left empty.
	 */
	public ArrayList<favoriteObject> getPlaylists() {
		final ArrayList<favoriteObject> playlists = new ArrayList<favoriteObject>();
		favoriteObject playlist;
		final String selectQuery = "SELECT DISTINCT " + 
										"name " + 
										"FROM " + PLAYLIST_TABLE_NAME + " ORDER BY id";
		final Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				if (!cursor.isNull(0)) {

					playlist = new favoriteObject();
					playlist.name = cursor.getString(0);
					playlist.folder = "";

					playlists.add(playlist);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return playlists;
	}

	// HISTORY
	public int incrementListenedSong(final mediaFileObject song) {
		// Looks up the count stored for song.data; with no row it inserts one with count 1.
		// Otherwise it writes count+1 to every row with that path and returns it, so a stored 4
		// becomes and returns 5. A null song returns 0 without touching the database.
		int listenedCount = 0;

		if (song == null) {
			return listenedCount;
		}
		final String mQuery = "SELECT listened_count FROM "	+ LISTENED_TABLE_NAME	+ " WHERE data=? LIMIT 0,1";
		final Cursor cursor = db.rawQuery(mQuery, new String[] { song.data });
		if (cursor.moveToFirst()) {
			listenedCount = cursor.getInt(0);
		}
		cursor.close();

		if (listenedCount == 0) {
			final String insertQuery = "INSERT INTO " + LISTENED_TABLE_NAME + " (listened_count, type, artist, title, album, data) values ('1', "+ song.memoryType + ", ?, ?, ?, ?)";
			db.execSQL(insertQuery, new String[] { song.artist, song.title, song.album, song.data });
		} else {
			listenedCount++;
			final String updateQuery = "UPDATE " + LISTENED_TABLE_NAME+ " set listened_count='" + listenedCount	+ "' WHERE data=?";
			db.execSQL(updateQuery, new String[] { song.data });
		}

		return listenedCount;
	}

	/**
	 * Clears every play count.
	 */
	public void deleteListeningHistory() {
		final String mQuery = "DELETE FROM " + LISTENED_TABLE_NAME;
		db.execSQL(mQuery, new String[] {});
	}

	/**
	 * Returns up to numberOfSongs songs, highest count first with ties ordered by path; rows with
	 * a null type or a missing file are skipped without counting. Example with a limit of 3 and
	 * rows A(9), B(7, file gone), C(7), D(5), E(2) in that order: A, C and D are taken, and the
	 * loop stops before E.
	 */
	public ArrayList<mediaFileObject> getMostListenedPlaylist(final int numberOfSongs) {
		final ArrayList<mediaFileObject> list = new ArrayList<mediaFileObject>();
		mediaFileObject song;

		final String mQuery = "SELECT type, artist, title, album, data, listened_count FROM "+ LISTENED_TABLE_NAME + " ORDER BY listened_count DESC, data";
		final Cursor cursor = db.rawQuery(mQuery, null);
		int n = 0;
		if (cursor.moveToFirst()) {
			do {
				if(!cursor.isNull(0)) {
					// skip songs whose file is no longer present
					final File f = new File(cursor.getString(4));
					if (f.exists()) {
						final String data = cursor.getString(4);
						final File file = new File(data);
						if (file.exists()) {
							if (!cursor.isNull(0)) {
								song = new mediaFileObject(cursor.getInt(0));

								if (!cursor.isNull(1)) {
									song.artist = cursor.getString(1);
								}
								if (!cursor.isNull(2)) {
									song.title = cursor.getString(2);
								}
								if (!cursor.isNull(3)) {
									song.album = cursor.getString(3);
								}

								song.initData(data);
								list.add(song);
							}
							// Only added songs count toward the limit.
							n++;
						}
					}
				}
			} while (cursor.moveToNext() && n < numberOfSongs);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	// SEARCHES
	public void saveSeach(final String name) {
		// Saves a search text of three or more characters once. Shorter text and a name already
		// stored are ignored, so "ab" is dropped and a second "abc" adds nothing.
		if (name.length() >= 3) {

			String mQuery = "SELECT name FROM " + SEARCHES_TABLE_NAME+ " WHERE name=?";
			Cursor cursor = db.rawQuery(mQuery, new String[] { name });
			if (cursor.moveToFirst()) {
				do {
					// WHERE name=? matches only non-null names, so the first row found ends the
					// method, after closing the cursor.
					if (!cursor.isNull(0)) { cursor.close(); return; }
				} while (cursor.moveToNext());
			}
			cursor.close();

			mQuery = "INSERT INTO " + SEARCHES_TABLE_NAME
					+ " (name) values (?)";
			db.execSQL(mQuery, new String[] { name });
		}
	}

	/**
	 * Saved searches in id order, each as a favoriteObject with an empty folder.
	 */
	public ArrayList<favoriteObject> getSearches() {
		final ArrayList<favoriteObject> searches = new ArrayList<favoriteObject>();
		favoriteObject search;

		final String mQuery = "SELECT DISTINCT name FROM "+ SEARCHES_TABLE_NAME + " ORDER BY id";
		final Cursor cursor = db.rawQuery(mQuery, null);
		if (cursor.moveToFirst()) {
			do {
				if (!cursor.isNull(0)) {
					search = new favoriteObject();
					search.name = cursor.getString(0);
					search.folder = "";

					searches.add(search);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null  && !cursor.isClosed()) {
			cursor.close();
		}

		return searches;
	}

	/**
	 * Removes every saved search with this exact text.
	 */
	public void deleteSearch(final String searchName) {
		final String mQuery = "DELETE FROM " + SEARCHES_TABLE_NAME
				+ " WHERE name=?";
		db.execSQL(mQuery, new String[] { searchName });
	}

	// FOLDER
	public void saveFavoriteFolder(final String name, final String folder) {
		// Stores a favourite folder under a name of two or more characters. An existing name keeps
		// its old folder, because the check below returns before inserting.
		if (name.length() >= 2) {

			String mQuery = "SELECT name FROM " + BROWSER_FAVORITES_TABLE_NAME+ " WHERE name=?";
			Cursor cursor = db.rawQuery(mQuery, new String[] { name });
			if (cursor.moveToFirst()) {
				do {
					if (!cursor.isNull(0)) { cursor.close(); return; }
				} while (cursor.moveToNext());
			}
			cursor.close();

			mQuery = "INSERT INTO " + BROWSER_FAVORITES_TABLE_NAME+ " (name, folder) values (?, ?)";
			db.execSQL(mQuery, new String[] { name, folder });
		}
	}

	/**
	 * Returns name and folder pairs in id order, with DISTINCT applied to the pair.
	 */
	public ArrayList<favoriteObject> getFavoriteFolders() {
		final ArrayList<favoriteObject> folders = new ArrayList<favoriteObject>();
		favoriteObject favorite;

		final String mQuery = "SELECT DISTINCT name, folder FROM "+ BROWSER_FAVORITES_TABLE_NAME + " ORDER BY id";
		final Cursor cursor = db.rawQuery(mQuery, null);
		if (cursor.moveToFirst()) {
			do {
				if (!cursor.isNull(0)) {
					favorite = new favoriteObject();
					favorite.name = cursor.getString(0);
					favorite.folder = cursor.getString(1);

					folders.add(favorite);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return folders;
	}

	/**
	 * Deletes by name only, whatever folder was stored.
	 */
	public void deleteFavoriteFolder(final String name) {
		final String mQuery = "DELETE FROM " + BROWSER_FAVORITES_TABLE_NAME
				+ " WHERE name=?";
		db.execSQL(mQuery, new String[] { name });
	}
}
