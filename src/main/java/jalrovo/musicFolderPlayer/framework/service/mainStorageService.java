package jalrovo.musicFolderPlayer.framework.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.memoryType;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Main storage: folder list, search, selection and deletion.
 * Songs come from MediaStore and are read again on every rebuild.
 * Paths are absolute; the file-system root "/" is the storage root.
 */
public class mainStorageService extends Service
{
	private static String TAG = "mainStorageService";

	private final IBinder mBinder = new MyBinderStorage();

	// search to run on the next show of the search page, and the last one run
	public String mNextSearchRequest = "";
	public String mLastSearchRequest = "";

	// the one list the adapters wrap; only its content is replaced
	private final ArrayList<browsingObject> mFolderList = new ArrayList<browsingObject>();
	private browsingObject mParentRow = null;

	// current folder: "/" at the root, else no trailing slash
	private String mCurrentFolder = "/";
	// true while the list holds search results (doSearch filled it last)
	private boolean mListIsSearch = false;

	// selection
	private int mNextSelectionNbr = 1;
	private boolean mSelectMultiple = false;
	private int mSelectMultipleFirst = -1;
	private int mSelectMultipleLast = -1;

	/**
	 * One audio row of MediaStore.
	 */
	private static class songRecord
	{
		String path;
		String folder;
		String name;
		String artist;
		String title;
		String album;
	}

	private static final Comparator<browsingObject> BY_TITLE = new Comparator<browsingObject>()
	{
		@Override
		public int compare(browsingObject a, browsingObject b)
		{
			int ret = String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title);
			return (ret != 0) ? ret : a.data.compareTo(b.data);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/*
	 * Folders
	 */

	public ArrayList<browsingObject> getFolderList()
	{
		return mFolderList;
	}

	public String getCurrentFolder()
	{
		return mCurrentFolder;
	}

	public String getCurrentFolderName()
	{
		return mCurrentFolder.substring(mCurrentFolder.lastIndexOf('/') + 1);
	}

	public String getCurrentFolderFullPath()
	{
		return mCurrentFolder;
	}

	public boolean hasToDisplayParent()
	{
		return !mCurrentFolder.equals("/");
	}

	/**
	 * "" or "/" is the root. The list is rebuilt by the next updateCurrentFolderList.
	 */
	public void setNewDefaultFolder(String folder)
	{
		mCurrentFolder = normalizeFolder(folder);
		mListIsSearch = false;
	}

	/**
	 * ".." or the parent row's title goes up one level, never above the root. Any other title
	 * enters that child folder. The caller rebuilds the list afterwards (browserFragment).
	 */
	public void navigate(String title)
	{
		if (title == null)
			return;

		mListIsSearch = false;
		if (title.equals("..") || title.equals(getString(R.string.parent)))
		{
			mCurrentFolder = parentOf(mCurrentFolder);
			return;
		}

		for (browsingObject bo : mFolderList)
		{
			if ((bo != mParentRow) && (bo.iconFolderVisible == View.VISIBLE) && title.equals(bo.title))
			{
				mCurrentFolder = normalizeFolder(bo.data);
				return;
			}
		}
		mCurrentFolder = normalizeFolder(childOf(mCurrentFolder, title));
	}

	/**
	 * Rebuilds the current list: the search results while the list holds them (the search page
	 * reloads after a delete), otherwise the current folder. Then fires the dataset event.
	 */
	public void updateCurrentFolderList(boolean force)
	{
		if (mListIsSearch)
		{
			doSearch(mLastSearchRequest);
			return;
		}

		ArrayList<songRecord> songs = querySongs();
		if (statisticsManager.getInstance() != null)
			statisticsManager.getInstance().setNbrSongsInPhone(songs.size());

		String prefix = mCurrentFolder.equals("/") ? "/" : mCurrentFolder + "/";
		HashMap<String, ArrayList<String>> children = new HashMap<String, ArrayList<String>>();
		ArrayList<browsingObject> folderRows = new ArrayList<browsingObject>();
		ArrayList<browsingObject> songRows = new ArrayList<browsingObject>();

		for (songRecord s : songs)
		{
			if (!s.path.startsWith(prefix))
				continue;
			String rest = s.path.substring(prefix.length());
			int index = rest.indexOf('/');
			if (index == -1)
				songRows.add(songRow(s));
			else if (index > 0)
				addTo(children, prefix + rest.substring(0, index), s.path);
		}
		for (String child : children.keySet())
			folderRows.add(folderRow(child, children.get(child)));
		Collections.sort(folderRows, BY_TITLE);
		Collections.sort(songRows, BY_TITLE);

		ArrayList<browsingObject> rows = new ArrayList<browsingObject>();
		mParentRow = null;
		if (hasToDisplayParent())
		{
			mParentRow = new browsingObject();
			mParentRow.setTitle(getString(R.string.parent));
			mParentRow.iconFolderVisible = View.VISIBLE;
			mParentRow.data = parentOf(mCurrentFolder);
			rows.add(mParentRow);
		}
		rows.addAll(folderRows);
		rows.addAll(songRows);
		setList(rows);
	}

	/*
	 * Search
	 */

	/**
	 * Case-insensitive "contains" on folder names (any depth) and on song file name, artist and
	 * title. Folders first, then songs. Empty text gives an empty list.
	 */
	public void doSearch(String text)
	{
		mLastSearchRequest = (text == null) ? "" : text;
		mListIsSearch = true;
		mParentRow = null;

		ArrayList<browsingObject> rows = new ArrayList<browsingObject>();
		if (mLastSearchRequest.length() > 0)
		{
			String lower = mLastSearchRequest.toLowerCase();
			HashMap<String, ArrayList<String>> folders = new HashMap<String, ArrayList<String>>();
			ArrayList<browsingObject> songRows = new ArrayList<browsingObject>();

			for (songRecord s : querySongs())
			{
				// every folder above the song, e.g. "/a", "/a/b" for "/a/b"
				String f = s.folder;
				int from = 1;
				while (f.length() > 1)
				{
					int end = f.indexOf('/', from);
					if (end == -1)
						end = f.length();
					String ancestor = f.substring(0, end);
					String name = ancestor.substring(ancestor.lastIndexOf('/') + 1);
					if (name.toLowerCase().contains(lower))
						addTo(folders, ancestor, s.path);
					if (end >= f.length())
						break;
					from = end + 1;
				}

				if (s.name.toLowerCase().contains(lower)
						|| s.artist.toLowerCase().contains(lower)
						|| s.title.toLowerCase().contains(lower))
					songRows.add(songRow(s));
			}

			for (String folder : folders.keySet())
				rows.add(folderRow(folder, folders.get(folder)));
			Collections.sort(rows, BY_TITLE);
			Collections.sort(songRows, BY_TITLE);
			rows.addAll(songRows);
		}
		setList(rows);
	}

	/*
	 * Selection
	 */

	public int getNextSelectionNbr()
	{
		return mNextSelectionNbr++;
	}

	public void selectNone()
	{
		for (browsingObject bo : mFolderList)
			bo.selection = 0;
		mNextSelectionNbr = 1;
		selectMultipleStop();
		sendDatasetChanged();
	}

	/**
	 * Selects every row but the parent row; rows already selected keep their number.
	 */
	public void selectAll()
	{
		for (browsingObject bo : mFolderList)
		{
			if ((bo != mParentRow) && (bo.selection == 0))
				bo.selection = getNextSelectionNbr();
		}
		sendDatasetChanged();
	}

	/**
	 * Toggles range mode; true means it is now on.
	 */
	public boolean selectMultipleToggle()
	{
		mSelectMultiple = !mSelectMultiple;
		mSelectMultipleFirst = -1;
		mSelectMultipleLast = -1;
		return mSelectMultiple;
	}

	/**
	 * Called after each tap on a row, with its list index (header already removed). In range
	 * mode the first tap is one end; the second returns true and is the other end.
	 */
	public boolean selectMultipleIsEnd(int position)
	{
		if (!mSelectMultiple)
			return false;
		if (mSelectMultipleFirst == -1)
		{
			mSelectMultipleFirst = position;
			return false;
		}
		mSelectMultipleLast = position;
		return true;
	}

	/**
	 * Selects every unselected row between the two ends (inclusive), in list order, then leaves
	 * range mode.
	 */
	public void selectMultiple()
	{
		if ((mSelectMultipleFirst != -1) && (mSelectMultipleLast != -1))
		{
			int from = Math.max(0, Math.min(mSelectMultipleFirst, mSelectMultipleLast));
			int to = Math.min(mFolderList.size() - 1, Math.max(mSelectMultipleFirst, mSelectMultipleLast));
			for (int i = from; i <= to; i++)
			{
				browsingObject bo = mFolderList.get(i);
				if ((bo != mParentRow) && (bo.selection == 0))
					bo.selection = getNextSelectionNbr();
			}
		}
		selectMultipleStop();
		sendDatasetChanged();
	}

	public void selectMultipleStop()
	{
		mSelectMultiple = false;
		mSelectMultipleFirst = -1;
		mSelectMultipleLast = -1;
	}

	/**
	 * Songs of the selected rows in selection order, folders expanded in path order. A song
	 * selected twice (folder and song) is returned once.
	 */
	public ArrayList<mediaFileObject> getSelectionMediaFiles()
	{
		ArrayList<mediaFileObject> ret = new ArrayList<mediaFileObject>();

		ArrayList<browsingObject> selected = new ArrayList<browsingObject>();
		for (browsingObject bo : mFolderList)
		{
			if (bo.selection != 0)
				selected.add(bo);
		}
		if (selected.isEmpty())
			return ret;
		Collections.sort(selected, new Comparator<browsingObject>()
		{
			@Override
			public int compare(browsingObject a, browsingObject b)
			{
				return (a.selection < b.selection) ? -1 : ((a.selection == b.selection) ? 0 : 1);
			}
		});

		HashMap<String, songRecord> songs = new HashMap<String, songRecord>();
		for (songRecord s : querySongs())
			songs.put(s.path, s);

		HashSet<String> added = new HashSet<String>();
		for (browsingObject bo : selected)
		{
			for (String path : bo.datas)
			{
				songRecord s = songs.get(path);
				if ((s == null) || !added.add(path))
					continue;
				mediaFileObject m = new mediaFileObject(memoryType.MAIN_STORAGE);
				m.artist = s.artist;
				m.title = s.title;
				m.album = s.album;
				m.initData(s.path);
				ret.add(m);
			}
		}
		return ret;
	}

	/*
	 * Deletion
	 */

	public void deleteFiles(ArrayList<String> paths)
	{
		if (paths == null)
			return;
		for (String path : new ArrayList<String>(paths))
		{
			new File(path).delete();
			try
			{
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + "=?", new String[] { path });
			}
			catch (Exception e) {}
		}
	}

	/*
	 * Memory events (mainStorageReciever)
	 */

	public void onMemoryScannStarted()
	{
		updateCurrentFolderList(true);
	}

	public void onMemoryScannFinished()
	{
		updateCurrentFolderList(true);
	}

	public void onMemoryMounted()
	{
		updateCurrentFolderList(true);
		if (dataManager.getInstance() != null)
			dataManager.getInstance().sendMemoryAvailable(memoryType.MAIN_STORAGE);
	}

	public void onMemoryUnmounted()
	{
		updateCurrentFolderList(true);
		if (dataManager.getInstance() != null)
			dataManager.getInstance().sendMemoryUnavailable(memoryType.MAIN_STORAGE);
	}

	/*
	 * Helpers
	 */

	/**
	 * All audio rows of MediaStore; an absent provider or a null cursor means no songs.
	 */
	private ArrayList<songRecord> querySongs()
	{
		ArrayList<songRecord> songs = new ArrayList<songRecord>();
		String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM };
		Cursor c = null;
		try
		{
			c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			while ((c != null) && c.moveToNext())
			{
				String path = c.getString(0);
				int index = (path == null) ? -1 : path.lastIndexOf('/');
				if ((index == -1) || (index == path.length() - 1))
					continue;
				songRecord s = new songRecord();
				s.path = path;
				s.folder = (index == 0) ? "/" : path.substring(0, index);
				s.name = path.substring(index + 1);
				s.artist = notNull(c.getString(1));
				s.title = notNull(c.getString(2));
				s.album = notNull(c.getString(3));
				songs.add(s);
			}
		}
		catch (SecurityException e)
		{
			if (logManager.getInstance() != null)
				logManager.getInstance().trace(TAG, "ERROR : no access to MediaStore");
		}
		finally
		{
			if (c != null)
				c.close();
		}
		return songs;
	}

	private browsingObject folderRow(String folder, ArrayList<String> songs)
	{
		Collections.sort(songs, String.CASE_INSENSITIVE_ORDER);
		browsingObject bo = new browsingObject();
		bo.setTitle(folder.substring(folder.lastIndexOf('/') + 1));
		bo.iconFolderVisible = View.VISIBLE;
		bo.nbrOfSubFiles = songs.size();
		bo.datas = songs;
		bo.data = folder;
		return bo;
	}

	private browsingObject songRow(songRecord s)
	{
		browsingObject bo = new browsingObject();
		bo.setTitle(s.name);
		bo.iconFolderVisible = View.INVISIBLE;
		bo.nbrOfSubFiles = 0;
		bo.datas.add(s.path);
		bo.data = s.folder;
		return bo;
	}

	private static void addTo(Map<String, ArrayList<String>> map, String key, String path)
	{
		ArrayList<String> list = map.get(key);
		if (list == null)
		{
			list = new ArrayList<String>();
			map.put(key, list);
		}
		list.add(path);
	}

	/**
	 * Replaces the list content in place, sets the backgrounds (1 alone, 2 first, 3 middle,
	 * 4 last), forgets a pending range end and fires the dataset event.
	 */
	private void setList(ArrayList<browsingObject> rows)
	{
		int size = rows.size();
		for (int i = 0; i < size; i++)
		{
			if (size == 1)
				rows.get(i).background_number = 1;
			else if (i == 0)
				rows.get(i).background_number = 2;
			else if (i == size - 1)
				rows.get(i).background_number = 4;
			else
				rows.get(i).background_number = 3;
		}
		mFolderList.clear();
		mFolderList.addAll(rows);
		mSelectMultipleFirst = -1;
		mSelectMultipleLast = -1;
		sendDatasetChanged();
	}

	private void sendDatasetChanged()
	{
		if (dataManager.getInstance() != null)
			dataManager.getInstance().sendDatasetChanged();
	}

	private static String normalizeFolder(String folder)
	{
		if (folder == null)
			return "/";
		while ((folder.length() > 1) && folder.endsWith("/"))
			folder = folder.substring(0, folder.length() - 1);
		if (folder.isEmpty() || folder.equals("/"))
			return "/";
		return folder.startsWith("/") ? folder : "/" + folder;
	}

	private static String parentOf(String folder)
	{
		int index = folder.lastIndexOf('/');
		return (index <= 0) ? "/" : folder.substring(0, index);
	}

	private static String childOf(String folder, String name)
	{
		return folder.equals("/") ? "/" + name : folder + "/" + name;
	}

	private static String notNull(String val)
	{
		return (val == null) ? "" : val;
	}

	/**
	 * Local binder: clients in the same process get the service instance directly.
	 */
	public class MyBinderStorage extends Binder
	{
		public mainStorageService getService()
		{
			return mainStorageService.this;
		}
	}
}
