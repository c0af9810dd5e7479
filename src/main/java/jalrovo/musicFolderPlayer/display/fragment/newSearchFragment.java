/*
 * Shows search results from the main storage service's folder list, with a header and a footer
 * row, and turns taps into selections, playback or folder navigation. A tap near the row's left
 * edge, or on any row whose folder icon is invisible, toggles the checkbox. Tapping the same row
 * again within one second plays that item alone. Any other tap on a folder row opens that folder
 * in the browser page. While at least one row is selected, a contextual action mode is open; how
 * it closes decides whether the selection is cleaned up or enqueued and played. onShow builds the
 * adapter once and runs the pending search, and onDatasetChanged refreshes the header and the
 * list.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.adapter.mediaFileBrowseAdapter;
import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileViewHolder;
import jalrovo.musicFolderPlayer.framework.event.datasetEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.ArrayList;

public class newSearchFragment extends ListFragment
implements datasetEvents , IFragment
{
	private ListView				mListView;
	private mediaFileBrowseAdapter	mMediaFileBrowseAdapter;
	private dataManager 			mDataManager;
	private LayoutInflater			mInflater;
	private ActionMode				mMode;
	private TextView				headerText;
	/**
	 * Time of the previous selecting tap in milliseconds; -1 makes the first tap too far in the
	 * past to count as a double tap.
	 */
	private long 					lastTouchTime = -1;
	/**
	 * Data index of the previous selecting tap (the adapter position minus the header row).
	 */
	private int 					lastposition = -1;			
	
	/**
	 * Set once a selecting tap has stored the current search, and cleared in onDatasetChanged, so
	 * each result set is saved at most once through that path.
	 */
	private boolean					search_saved = false;
	private String					TAG = "new search";
	
	/**
	 * Tells onDestroyActionMode that the close came from stopActionMode, so it only resets the
	 * selection instead of enqueuing and playing it.
	 */
	private boolean 				mStopingActionMode = false;
	/**
	 * Guards against starting a second action mode while one is open.
	 */
	private boolean					mActionMemnuOpened = false;
	/**
	 * The multiple-select menu item, kept so its icon can be switched back; it is non-null only
	 * while that mode is toggled on.
	 */
	private MenuItem				mSelMultItem = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) 
	{
		
		super.getActivity();
		

		// allocate manager
		mDataManager = dataManager.getInstance();

		// allocate inflater
		mInflater = inflater;

		// add listener for dataset changes
		mDataManager.registerBrowserListener(this);
		
		mListView = (ListView)inflater.inflate(R.layout.browser_fragment, container, false);
	
		// Until all data is loaded, the player page is shown instead of the search results.
		if (mDataManager.areAllDatasLoaded()==false)
		{
			//if application is not fully loaded show player
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,true);		
		}
		
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener () {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Receives the raw adapter position; deleteItem subtracts one for the header row.
				newSearchFragment.this.deleteItem(position);
				return true;
			}});
		
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}	
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//be sure datamamanger is not destroyed yet
		if ((mDataManager==null)
				||(mDataManager.mMediaPlayerService==null)
				||(mDataManager.mMainStorageService==null))
		{
			return;
		}
		
		mDataManager.unregisterBrowserListener(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		logManager.getInstance().trace(TAG, "ON RESUME ");
		
		onShow();
	}	

	@Override
	public void onPause()
	{
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}


	
	@Override
	public boolean optionsItemSelected(MenuItem item)
	{
		boolean found = false;

		switch (item.getItemId()) {
		case R.id.menu_search:
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
			// Expands the search view so the query field opens at once.
			searchView.setIconified(false);
			found = true;
			break;
		}
		return found;
	}

	private void hideKeyboard()
	{
		if (pageManager.getInstance() != null) {

			mp3PlayerActivity act = pageManager.getInstance().mMainActivity;
			if (act != null) {

				try {
					InputMethodManager imm = (InputMethodManager) mDataManager.mApplicationContext.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					// getCurrentFocus() is null when no view has focus, and the
					// NullPointerException that follows is caught, so hiding then does nothing.
					imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
				}catch (NullPointerException e) {
				}
			}
		}

	}
	
	/*
	 * actions
	 */
	
	private void startActionMode()
	{
		if (pageManager.getInstance() != null) {

			mp3PlayerActivity act = pageManager.getInstance().mMainActivity;
			if (act != null) {
				if (mActionMemnuOpened == false) {
					act.startSupportActionMode(mActionModeCallback);
					mActionMemnuOpened = true;
				}
			}
		}


	}
	
	private void stopActionMode()
	{
		if (mActionMemnuOpened)
		{
			if (mMode!= null)
			{
				// Set before finish() so that onDestroyActionMode takes the cleanup branch.
				mStopingActionMode = true;
				mMode.finish();
			}
			mSelMultItem = null;
			
			// Cleared only after finish(), so onDestroyActionMode still sees the mode as open and
			// runs its cleanup.
			mActionMemnuOpened = false;
		}
	}
	
	private void doMultipleSelect()
	{
		// Acts only while multiple-select is toggled on; it applies the range selection and resets
		// the icon.
		if (mSelMultItem!= null)
		{
			mDataManager.mMainStorageService.selectMultiple();
			mSelMultItem.setIcon(R.drawable.sel_mult);
			mSelMultItem = null;
		}
		
	}
	
	private void toggleMultipleSelect()
	{
		// Needs mSelMultItem to be set first, which onActionItemClicked does. A true result turns
		// on the highlighted icon and shows a toast; a false result resets the icon and drops the
		// item.
		if (mDataManager.mMainStorageService.selectMultipleToggle())
		{
			mSelMultItem.setIcon(R.drawable.sel_mult2);
			Toast toast = Toast.makeText(mDataManager.mApplicationContext, R.string.multiple_select, Toast.LENGTH_SHORT);
			toast.show();
		
		}
		else
		{
			mSelMultItem.setIcon(R.drawable.sel_mult);
			mSelMultItem = null;
		}
		
	}
	
	
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			// Kept so that stopActionMode can finish this mode later.
			mMode = mode;
			MenuInflater inflater = mMode.getMenuInflater();
			inflater.inflate(R.menu.menubrowser_actions, menu);
			return true;

		}

		// Called each time the action mode is shown.
		// Always called after onCreateActionMode, but may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			
			switch (item.getItemId()) {
			case R.id.sel_mult: 
				mSelMultItem = item;
				toggleMultipleSelect();
				break;

			case R.id.player_add: 
				addSelectionInThePlaylist();
				break;

			default:
				// An unhandled item closes the mode without the stopping flag, so
				// onDestroyActionMode enqueues the selection and starts playback.
				mode.finish(); // Action picked, so close the CAB
				return false;
			}
			return true;
		
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mMode = null;			
			if (mActionMemnuOpened)
			{
				// A close that is not triggered by stopActionMode (for example the done button or
				// an unhandled item) enqueues the selection, plays it and shows the player page.
				if (mStopingActionMode == false)
				{
					addSelectionInThePlaylist();
					mDataManager.mMediaPlayerService.play();
					mDataManager.mMediaPlayerService.doNotUpdatePlaylist = true;
					pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,false);
				}
				else
				{
					//whem actionmode is stopping go to normal view
					mDataManager.mMainStorageService.selectMultipleStop();
				}
				// clean data: clean selection index
				mDataManager.mMainStorageService.selectNone();
				mStopingActionMode = false;
				
			}

			
		}
	};

	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		
		// manage player
		if (mDataManager.areAllDatasLoaded()==false)
		{
			//init playlist list
			if (mDataManager.mMediaPlayerService!=null)
				mDataManager.mMediaPlayerService.doNotUpdatePlaylist= true;
			
			//if application is not fully loaded show player
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,true);		
		}
		
				
		//minus one for rowHeader
		int i = position-1;
		
		mediaFileViewHolder holder = (mediaFileViewHolder)v.getTag();
		
		
		browsingObject bo = mDataManager.mMainStorageService.getFolderList().get(i);
		
		// get name
		String title = mDataManager.mMainStorageService.getFolderList().get(i).title;
		
		// Taps with holder.mX below 140, or on rows with iconFolderVisible INVISIBLE, toggle selection.
		// Other taps on rows with iconFolderVisible VISIBLE open that folder.
		if ((holder.mX< 140.0f) || (bo.iconFolderVisible == View.INVISIBLE))
		{
			long thisTime = System.currentTimeMillis();
			
			
		    // Example: taps on index 3 at 5000 ms and 5600 ms are 600 ms apart, which is under
		    // 1000, so the second tap plays index 3 alone. It returns before the toggle and
		    // without updating lastTouchTime.
		    if (thisTime - lastTouchTime < 1000) {
		    	if (i == lastposition)
		    	{
					// double tap: play this item alone
		    		setOneItemInThePlaylist(bo);
		    		return;
		    	}
		    }
		    lastposition = i;
		    lastTouchTime = thisTime;
		    
		    
			//multiple selection management
				
			if (bo.selection == 0) {
				bo.selection = mDataManager.mMainStorageService.getNextSelectionNbr();
				holder.checkbox.setImageResource(R.drawable.checkbox_on);
			}
			else {
				bo.selection = 0;
				holder.checkbox.setImageResource(R.drawable.checkbox_off);
			}
			
			// When the storage service reports that index i ends a multiple selection, the range
			// is applied and multiple-select is switched off.
			if (mDataManager.mMainStorageService.selectMultipleIsEnd(i))
				doMultipleSelect();
				
			//save search
			if (search_saved==false)
			{
				databaseManager.getInstance().saveSeach(
						mDataManager.mMainStorageService.mLastSearchRequest);
				search_saved = true;
			}

		}
		else
			if (bo.iconFolderVisible == View.VISIBLE) {
				//save search
				databaseManager.getInstance().saveSeach(
						mDataManager.mMainStorageService.mLastSearchRequest);
				
				
	            // folder selection
				mDataManager.mMainStorageService.setNewDefaultFolder(bo.data);
				pageManager.getInstance().updateFragment(pageManager.FRAGMENT_BROWSER,false);


			}
		
		// Runs after every tap so that the action mode matches whether anything is still selected.
		manageVisibilityOfButtons();
		
		
	}
	
	
	private void manageVisibilityOfButtons()
	{
		
		// Any selected row opens the action mode, which does nothing if it is already open. An
		// empty list, or no selections, closes it.
		for (int n = 0; n < mDataManager.mMainStorageService.getFolderList().size(); n++) {
			browsingObject bo = mDataManager.mMainStorageService.getFolderList().get(n);
			if (bo.selection != 0)
			{
				startActionMode();
				return;
			}
		}			
		
		stopActionMode();
	}
	
	
	private void addSelectionInThePlaylist()
	{
		//add in the playlist list
		mDataManager.mMediaPlayerService.enqueueInPlaylist(
				mDataManager.mMainStorageService.getSelectionMediaFiles(), true);
		
		Toast toast = Toast.makeText(mDataManager.mApplicationContext, R.string.song_added, Toast.LENGTH_SHORT);
		toast.show();
		
		// Called from onDestroyActionMode, mMode is already null, so this only clears the flags.
		// Called from the add item, it finishes the mode through the cleanup branch.
		stopActionMode();
	}
	
	private void setOneItemInThePlaylist(browsingObject bo)
	{
		// Replaces the whole playlist with the tapped item: it stops playback, clears the playlist
		// and the selection, and marks only bo as selected before enqueuing.
		mDataManager.mMediaPlayerService.stop();
		mDataManager.mMediaPlayerService.clearPlaylist(false);
		mDataManager.mMainStorageService.selectNone();
		mDataManager.mMainStorageService.getNextSelectionNbr();
		bo.selection=1;
		mDataManager.mMediaPlayerService.enqueueInPlaylist(
				mDataManager.mMainStorageService.getSelectionMediaFiles(), true);
		//init playlist list
		mDataManager.mMediaPlayerService.doNotUpdatePlaylist= true;
		stopActionMode();
		pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
	}
	
	
	// alert dialog to delete the item
		private void deleteItem(final int songIndex)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(
					pageManager.getInstance().mMainActivity);

			alert.setMessage(mDataManager.mApplicationContext.getString(R.string.delete_content));
			// Drops the header row and captures the index. The list entry is looked up only when
			// the user confirms, so it is read from the list as it is at that moment.
			final int index = songIndex - 1;
			logManager.getInstance().trace(TAG, "index "+index);
			alert.setPositiveButton(mDataManager.mApplicationContext.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							browsingObject bo = mDataManager.mMainStorageService
									.getFolderList().get(index);
							// Removes the files from the playlist before deleting them, then
							// reloads the folder list.
							mDataManager.mMediaPlayerService.removeFromPlaylist(
									bo.datas);
							mDataManager.mMainStorageService.deleteFiles(bo.datas);
							mDataManager.mMainStorageService.updateCurrentFolderList(true);
						}
					});
			alert.setNegativeButton(mDataManager.mApplicationContext.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Canceled.
						}
					});
			alert.show();
		}	
	
	
	
	@Override
	public void onDatasetChanged()
	{
		// Does nothing until onShow has created the adapter and the header text.
		if (mMediaFileBrowseAdapter!=null)
		{
			if (mDataManager.mMainStorageService.getFolderList().size()==0)
			{
				headerText.setText("");
			}
			else
			{
				headerText.setText(R.string.search_results);
			}

			mMediaFileBrowseAdapter.notifyDataSetChanged();
			// A new result set may be saved again by the next selecting tap.
			search_saved = false;
		
		}	


		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event )
	{

		// Leaves for the saved-searches page when any searches exist, otherwise for the player,
		// and returns false.
		ArrayList<favoriteObject> searchList = databaseManager.getInstance().getSearches();
		if (searchList.size()==0)
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
		else
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_FAVORITE_SEARCH, false);

	return false;
	}

	@Override //from IFragment
	public void onShow()
	{
		mDataManager = dataManager.getInstance();
		// Acts only when this fragment is the current page and all data is loaded.
		if ((pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_NEW_SEARCH)&&
				(mDataManager.areAllDatasLoaded()))
		{

			logManager.getInstance().trace(TAG, "ON SHOW");
			
			if (mMediaFileBrowseAdapter==null)
			{
				//add row header ; use own layout to set the selector on the header
				View header = mInflater.inflate(R.layout.rowheader, null);
				headerText = (TextView)header.findViewById(R.id.title);
				headerText.setTypeface(mDataManager.textFontItalic);

				//add row footer
				View footer = View.inflate(mDataManager.mApplicationContext,
						R.layout.rowfooter, null);
			
				//browser list adapter
				mMediaFileBrowseAdapter =
				new mediaFileBrowseAdapter(mDataManager.mApplicationContext,
						mInflater, R.layout.rowbrowselist, mDataManager.mMainStorageService.getFolderList());
			
				// Added before setAdapter, which older ListView versions require; the header and
				// footer are passed as not selectable.
				mListView.addHeaderView(header, null, false);	
				mListView.addFooterView(footer, null, false);
				mListView.setAdapter(mMediaFileBrowseAdapter);
				
			}	
			
			// Resets the default folder to the root, then runs the pending search request.
			mDataManager.mMainStorageService.setNewDefaultFolder("/");
			mDataManager.mMainStorageService.doSearch(mDataManager.mMainStorageService.mNextSearchRequest);
	
		}

	
	}
	
	@Override //from IFragment
	public void onHide()
	{
		logManager.getInstance().trace(TAG, "ON HIDE");

		hideKeyboard();
		stopActionMode();
	}
	
}
