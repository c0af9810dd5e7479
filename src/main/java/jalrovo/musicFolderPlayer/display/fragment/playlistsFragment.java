/*
 * Shows the playlists screen as one flat list: a title row, three automatic "most played" entries,
 * a second title row, then the saved playlists from the database, or a placeholder row when there
 * are none. A click replaces the player queue with the chosen playlist and opens the player, while
 * a long click appends it to the queue and shows a toast. Flinging a saved playlist away removes
 * its row at once but deletes it from the database only after a 3.5 second undo ticker runs out,
 * or when another row is removed. The options menu saves the current queue as a new playlist or
 * wipes the listening history. The adapter, the drag-sort controller and this fragment all share
 * the one list instance held in mlist.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.adapter.favoritesAdapter;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.dragSortListView.DragSortControllerExtended;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.ArrayList;

/*
 Displays list of playlists
 */
public class playlistsFragment extends ListFragment implements IFragment, View.OnClickListener {

	/**
	 * Log tag passed to every trace call in this fragment.
	 */
	private String TAG = "playlists";

	/**
	 * Backing list shared by the adapter and the drag-sort controller; computeList clears and
	 * refills it in place, so the field must not be pointed at a new list after onCreateView.
	 */
	private ArrayList<favoriteObject> mlist;

	private favoritesAdapter mPlaylistsAdapter;

	private dataManager mDataManager;

	private DragSortListView mDslv;

	private LayoutInflater mInflater;

	private DragSortControllerExtended mController;

	private LinearLayout undo_ticker_parent = null;
	private LinearLayout undo_ticker = null;
	private TextView undo_ticker_label = null;

	// control dslv behaviour
	public boolean sortEnabled = false;
	/**
	 * These drag-sort settings are read only in onCreateView, so changing them later has no effect
	 * on a view that already exists.
	 */
	public boolean dragEnabled = true;
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = true;
	public int removeMode = DragSortController.FLING_REMOVE;

	/**
	 * Number of automatic entries; with the two title rows, a list of NBR_AUTOMATIC_PLAYLIST + 2 =
	 * 5 rows holds no saved playlist.
	 */
	private int NBR_AUTOMATIC_PLAYLIST = 3;

	/**
	 * Drag-sort callback for a fling removal; only the row is dropped here, and the database
	 * delete is deferred so that the undo ticker can bring the playlist back.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// The name is read before the row is removed, because it is needed later to delete the
			// playlist from the database. For example, removing the only saved playlist leaves 5
			// rows, which triggers the placeholder below.
			String itemToRemove = mlist.get(which).name;
			mlist.remove(which);
			// add default 'No playlist' if no playlist available
			if (mlist.size() == NBR_AUTOMATIC_PLAYLIST + 2) {
				favoriteObject f = new favoriteObject();
				f.name = getString(R.string.no_playlist);
				f.folder = "";
				f.type = 2; // type as playlists
				f.removeDisabled = true;
				f.focusDisabled = true;
				mlist.add(f);
			}
			updateList();
			// delete prev item to remove if necessary
			if (mItemToRemove != "") {
				// Only one name can wait for undo, so a removal that is still pending is committed
				// now, before the new one takes its place.
				databaseManager.getInstance().deletePlaylist(mItemToRemove);
			}
			// save current item to remove and undo ticker start
			mItemToRemove = itemToRemove;
			undo_ticker_parent.startAnimation(AnimationUtils
					.loadAnimation(mDataManager.mApplicationContext,
							R.anim.fadein));
			undo_ticker_parent.setVisibility(LinearLayout.VISIBLE);
			undo_ticker_label.setText(R.string.cancel);
			mHandlerUndo.removeCallbacks(mTaskUndo);
			// Restarts the 3500 ms countdown, so a second removal gets a full undo window of its
			// own.
			mHandlerUndo.postDelayed(mTaskUndo, 3500);
		}
	};

	/****************************************************************************************************************************************
	 * 
	 * INHERITED METHODS
	 ****************************************************************************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logManager.getInstance().trace(TAG, "ON CREATE");
		//
		// Data
		//
		super.getActivity();
		// The shared dataManager must be set before the long-click and undo handlers run, because
		// both check areAllDatasLoaded on it.
		mDataManager = dataManager.getInstance();
		mInflater = inflater;
		// view
		View thisView = inflater.inflate(R.layout.favorite_folders_fragment,
				container, false);
		mDslv = (DragSortListView) thisView.findViewById(android.R.id.list);
		mDslv.setRemoveListener(onRemove);
		mDslv.setDragEnabled(dragEnabled);
		mDslv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mDataManager.areAllDatasLoaded()) {
					// A long click passes clear=false, so songs are appended to the queue;
					// addInplaylist itself ignores title and placeholder rows.
					addInplaylist(position, false);
				}
				return true;
			}
		});

		// dslv controller
		mController = new DragSortControllerExtended(mDslv);
		mController.setDragHandleId(R.id.drag_handle);
		mController.setRemoveEnabled(removeEnabled);
		mController.setSortEnabled(sortEnabled);
		mController.setDragInitMode(dragStartMode);
		mController.setRemoveMode(removeMode);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);

		// undo ticker
		undo_ticker_parent = (LinearLayout) thisView
				.findViewById(R.id.undo_ticker_parent);
		undo_ticker_parent.setVisibility(LinearLayout.INVISIBLE);
		undo_ticker = (LinearLayout) thisView.findViewById(R.id.undo_ticker);
		undo_ticker.setOnClickListener(this);
		undo_ticker_label = (TextView) thisView
				.findViewById(R.id.undo_ticker_label);
		undo_ticker_label.setTypeface(mDataManager.textFontLight);

		// data
		mlist = new ArrayList<favoriteObject>();
		// The controller is handed the same list instance the adapter will use later, so both see
		// every in-place change.
		mController.setListDataSet(mlist);

		// if data not loaded go to player first
		if (!mDataManager.areAllDatasLoaded()) {
			// Without loaded data this screen cannot build its list, so the player page is shown
			// instead.
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, true);
		}

		return thisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		logManager.getInstance().trace(TAG, "ON RESUME ");
		// onShow does real work only when the page manager reports this fragment as current.
		onShow();
	}

	@Override
	public void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}

	/****************************************************************************************************************************************
	 * 
	 * HELPERS
	 ****************************************************************************************************************************************/
	private void computeList() {
		// Layout after a rebuild: index 0 is a title, indices 1 to 3 are the 100, 50 and 20 most
		// played entries, index 4 is a title, and saved playlists follow from index 5.
		if (mlist != null) {
			mlist.clear();

			// Add automatic playlists
			favoriteObject f = new favoriteObject();
			f.name = getString(R.string.automatic_playlists);
			f.folder = "";
			// Rows with type 1 are skipped by onListItemClick and addInplaylist, and they act as
			// run boundaries in updateList.
			f.type = 1; // title
			f.removeDisabled = true;
			f.focusDisabled = true;
			mlist.add(0, f);

			// The automatic entries leave type at the class default; addInplaylist later
			// recognises them by their display string, not by type.
			f = new favoriteObject();
			f.name = getString(R.string.playlist_100_most_played);
			f.folder = "";
			f.removeDisabled = true;
			mlist.add(f);

			f = new favoriteObject();
			f.name = getString(R.string.playlist_50_most_played);
			f.folder = "";
			f.removeDisabled = true;
			mlist.add(f);

			f = new favoriteObject();
			f.name = getString(R.string.playlist_20_most_played);
			f.folder = "";
			f.removeDisabled = true;
			mlist.add(f);
			
			// Add saved playlist
			f = new favoriteObject();
			f.name = getString(R.string.saved_playlists);
			f.folder = "";
			f.type = 1; // title
			f.removeDisabled = true;
			f.focusDisabled = true;
			mlist.add(f);

			// Add playlists
			ArrayList<favoriteObject> playlists = databaseManager.getInstance()
					.getPlaylists();
			boolean oneAdded = false;
			// The DEFAULT_PLAYLIST entry stored in the database is never listed, so a database
			// holding only that entry still gets the placeholder row.
			if (playlists.size() != 0) {
				for (int n = 0; n < playlists.size(); n++) {
					if (!playlists.get(n).name
							.equals(databaseManager.DEFAULT_PLAYLIST)) {
						mlist.add(playlists.get(n));
						oneAdded = true;
					}
				}
			}
			// add default 'No playlist' if no playlist available
			if (!oneAdded) {
				f = new favoriteObject();
				f.name = getString(R.string.no_playlist);
				f.folder = "";
				f.type = 2; // type as playlists
				f.removeDisabled = true;
				f.focusDisabled = true;
				mlist.add(f);
			}

			// The adapter is notified here rather than in each add, so the view refreshes once per
			// rebuild.
			updateList();
		}
	}

	/**
	 * Update adapter background according on items before/after
	 */
	private void updateList() {
		// Before onShow creates the adapter there is nothing to refresh, and background numbers
		// are left unset.
		if (mPlaylistsAdapter != null) {
			favoriteObject prevItem, item, nextitem;
			if (mlist != null && mlist.size() > 1) {
				for (int n = 0; n < mlist.size(); n++) {
					item = mlist.get(n);

					if (item.type == 0) {
						// Bit 1 is set when the next row is also type 0, and bit 2 when the
						// previous row is. The result maps as follows: 0 (isolated) gives
						// background 1, 1 (first of a run) gives 2, 3 (middle) gives 3, and 2
						// (last) gives 4.
						int group = 0;
						if (n < mlist.size() - 1) {
							nextitem = mlist.get(n + 1);
							if (nextitem.type == 0) {
								group += 1;
							}
						}
						// Index 0 is always the title row, so starting the previous-row check at n
						// > 1 loses nothing.
						if (n > 1) {
							prevItem = mlist.get(n - 1);
							if (prevItem.type == 0) {
								group += 2;
							}
						}
						if (group == 0) {
							item.background_number = 1;
						}
						if (group == 1) {
							item.background_number = 2;
						}
						if (group == 3) {
							item.background_number = 3;
						}
						if (group == 2) {
							item.background_number = 4;
						}
					}
				}
			}
			mPlaylistsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Add selected playlist in player
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// added when position is not a title
		if (mDataManager.areAllDatasLoaded() && mlist.get(position).type == 0) {
			addInplaylist(position, true);
		}
	}

	/**
	 * Add selected playlist (position parameter) in player
	 * 
	 * @param position
	 * @param clear playlist component before adding songs
	 */
	private void addInplaylist(int position, boolean clear) {
		// playlist case
		if (mlist.get(position).type == 0) {
			// The display name doubles as the key: automatic entries are matched against their
			// localized strings, and any other name is looked up as a saved playlist.
			String playlistName = "";
			try {
				playlistName = mlist.get(position).name;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
			// playlist retrieving
			ArrayList<mediaFileObject> listToAdd;
			if (playlistName.equals(getString(R.string.playlist_100_most_played))) {
				listToAdd = databaseManager.getInstance().getMostListenedPlaylist(100);
			} else if (playlistName.equals(getString(R.string.playlist_50_most_played))) {
				listToAdd = databaseManager.getInstance().getMostListenedPlaylist(50);
			} else if (playlistName.equals(getString(R.string.playlist_20_most_played))) {
				listToAdd = databaseManager.getInstance().getMostListenedPlaylist(20);
			} else {
				listToAdd = databaseManager.getInstance().getPlaylist(playlistName);
			}
			// An empty result leaves the queue untouched and only shows an alert.
			if (listToAdd.size() == 0) {
				mDataManager.alert(R.string.playlist_empty, "");
			} else {
				// A replace stops playback and clears the queue before the new songs are added; an
				// append keeps both.
				if (clear) { // queue cleared or not
					mDataManager.mMediaPlayerService.stop();
					mDataManager.mMediaPlayerService.clearPlaylist(false);
				}
				mDataManager.mMainStorageService.selectNone();
				// to get next priority
				mDataManager.mMainStorageService.getNextSelectionNbr();
				mDataManager.mMediaPlayerService.enqueueInPlaylist(listToAdd,
						true);
				// The flag is set after enqueueing.
				mDataManager.mMediaPlayerService.doNotUpdatePlaylist = true;
				if (clear) {
					// A replace opens the player page, while an append stays on this screen and
					// shows a toast.
					pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
				} else {
					Toast toast = Toast.makeText(mDataManager.mApplicationContext, R.string.song_added,
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}

	/**
	 * Catch keys events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press, not only back, returns to the player; the false result reports the key as
		// not consumed.
		pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
		return false;
	}

	/**
	 * Catch menu items selected events
	 */
	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.playlist_add:
			// Saving is offered only in the paid build, and only when the queue holds songs.
			if (!mDataManager.isPaidApplication) {
				mDataManager.aboutTheDevelopper();
			} else if (mDataManager.mMediaPlayerService.mQueueList.size() == 0) {
				mDataManager.alert(R.string.playlist_empty, "");
			} else if (pageManager.getInstance() != null) {
				mp3PlayerActivity act = pageManager
						.getInstance().mMainActivity;
				if (act != null) {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							pageManager.getInstance().mMainActivity);
					alert.setTitle(getString(R.string.save_playlist));
					alert.setMessage(getString(R.string.name_playlist));
					// Set an EditText view to get user input
					EditText input = new EditText(mDataManager.mApplicationContext);
					input.setTextColor(Color.parseColor("#000000"));
					input.setBackgroundColor(Color.parseColor("#FFFFFF"));
					alert.setView(input);

					alert.setPositiveButton(getString(R.string.save),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The typed name is saved as given, with no check for empty
									// text or for a name already in use.
									String value = input.getText().toString();

									// save playlist
									databaseManager.getInstance()
											.saveCurrentPlaylist(value);
									if (mlist.size() > 0) {
										// The placeholder is always the last row when present, so
										// only the tail is checked before the new playlist
										// replaces it.
										if (mlist.get(mlist.size() - 1).name
												.equals(getString(R.string.no_playlist))) {
											mlist.remove(mlist.size() - 1);
										}
									}
									favoriteObject f = new favoriteObject();
									f.name = value;
									f.folder = "";
									f.removeDisabled = true;
									mlist.add(f);
									updateList();
								}
							});

					alert.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

					alert.show();
				}
			}
			break;
		case R.id.delete_listening_history:
			// The history is deleted only after the user confirms with the yes button.
			AlertDialog.Builder alert = new AlertDialog.Builder(
					pageManager.getInstance().mMainActivity);
			alert.setMessage(mDataManager.mApplicationContext
					.getString(R.string.delete_listening_history_question));
			alert.setPositiveButton(
					mDataManager.mApplicationContext.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							databaseManager.getInstance()
									.deleteListeningHistory();
						}
					});
			alert.setNegativeButton(
					mDataManager.mApplicationContext.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			alert.show();
			break;
		}
		// Returns false for every menu item, including the two it handles.
		return false;
	}

	/**
	 * Called on fragment shown
	 */
	@Override
	public void onShow() {
		mDataManager = dataManager.getInstance();
		if (mDataManager != null
				&& pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_PLAYLISTS) {
			if (mDataManager.areAllDatasLoaded()) {
				logManager.getInstance().trace(TAG, "ON SHOW");
				// adapter creation
				if (mPlaylistsAdapter == null) {
					mPlaylistsAdapter = new favoritesAdapter(
							mDataManager.mApplicationContext, mInflater,
							R.layout.rowfavoriteslist, mlist);
					// The footer is added before setListAdapter, which older ListView versions
					// require.
					View footer = View.inflate(
							mDataManager.mApplicationContext, R.layout.rowfooter,
							null);
					getListView().addFooterView(footer, null, false);
					setListAdapter(mPlaylistsAdapter);
				}
				// A removal waiting for its undo time is still in the database: no reread then.
				if (mItemToRemove == "")
					computeList();

				if (mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
					// enable full top menu
					logManager.getInstance().trace(TAG,
							"onActivityCreated set useOverloadMenuId false");
					// The full top menu is used only while the queue holds songs, because saving a
					// playlist needs a non-empty queue.
					pageManager.getInstance().useOverloadMenuId(false);
				} else {
					// use overloaded top menu
					logManager.getInstance().trace(TAG,
							"onActivityCreated set useOverloadMenuId true");
					pageManager.getInstance().useOverloadMenuId(true);
				}
				if (mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
					// The first-time help is shown only when there is a queue to save.
					mDataManager.showFirstTimeHelp("playlist",
							R.layout.help_playlist);
				}
			}
		}
	}

	/**
	 * Called on fragment hidden
	 */
	@Override
	public void onHide() {
		logManager.getInstance().trace(TAG, "ON HIDE");
	}

	//
	// UNDO TICKER MANAGEMENT
	//
	private String mItemToRemove = "";
	/**
	 * The Handler is created with the fragment, so mTaskUndo runs on the thread that created it.
	 */
	private Handler mHandlerUndo = new Handler();
	/**
	 * Commits the pending deletion when the countdown ends, clears the pending name and hides the
	 * ticker.
	 */
	private Runnable mTaskUndo = new Runnable() {
		public void run() {
			if (mItemToRemove != "") {
				databaseManager.getInstance().deletePlaylist(mItemToRemove);
			}
			mItemToRemove = "";
			undo_ticker_parent.setVisibility(LinearLayout.INVISIBLE);
		}
	};

	@Override
	public void onClick(View v) {
		if (mDataManager.areAllDatasLoaded()) {
			switch (v.getId()) {
			case R.id.undo_ticker:
				// Undo works because the playlist is still in the database: clearing the pending
				// name and cancelling the task, then rereading in computeList, restores its row.
				mItemToRemove = "";
				mHandlerUndo.removeCallbacks(mTaskUndo);
				computeList();
				undo_ticker_parent.setVisibility(LinearLayout.INVISIBLE);
				break;
			}
		}
	}

}
