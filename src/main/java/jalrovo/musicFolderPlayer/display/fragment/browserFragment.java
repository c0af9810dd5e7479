/*
 * Lists the contents of the current storage folder, and lets the user move between folders, tick
 * entries and send the ticked entries to the player's playlist. The rows come from the storage
 * service's folder list through an adapter that onShow builds once all data is loaded. Until then
 * most handlers check that the adapter is null and do nothing. Ticking any entry opens a
 * contextual action bar, and clearing every tick, navigating or hiding the page closes it through
 * stopActionMode. If the bar ends any other way while still marked open, the selection is
 * enqueued, playback starts and the player page is shown.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.adapter.mediaFileBrowseAdapter;
import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileViewHolder;
import jalrovo.musicFolderPlayer.framework.event.datasetEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.ArrayList;

/**
 * Browsing through the folders inside the device
 */

public class browserFragment extends ListFragment implements  datasetEvents, IFragment {

    /**
     * The ListView is the root view inflated in onCreateView. onShow adds a header row to it, so a
     * list position is one more than the matching index in the folder list.
     */
    private ListView                mListView;
    private TextView                headerText;
    private LayoutInflater          mInflater;
    private dataManager mDataManager;

    /**
     * Together with lastposition, this detects a double tap; -1 means no tap has been recorded
     * yet.
     */
    private long                    lastTouchTime   = -1;
    private int                     lastposition    = -1;
    /**
     * A stack of row indexes: one is pushed when entering a folder and popped when going back up,
     * so the scroll position can be restored.
     */
    private ArrayList<Integer>      positions;

    private String                  TAG                     = "browser";
    /**
     * Set just before stopActionMode finishes the bar, so that onDestroyActionMode takes its quiet
     * branch instead of enqueuing the selection and playing it.
     */
    private boolean                 mStopingActionMode = false;
    /**
     * Set as soon as the bar is requested, so repeated calls to startActionMode do not open a
     * second bar. The back key handler and stopActionMode reset it.
     */
    private boolean                 mActionMemnuOpened      = false;

    /**
     * The sel_mult menu item while a multiple selection is pending. It is cleared when the range
     * completes or the toggle is switched off.
     */
    private MenuItem              mSelMultItem    = null;
    private mediaFileBrowseAdapter  mMediaFileBrowseAdapter;
    /**
     * Assigned in onCreateActionMode and nulled in onDestroyActionMode; non-null means the bar is
     * on screen.
     */
    private ActionMode mMode;
    protected ProgressDialog myProgressDialog;



    /**
     * Inflates a layout whose root is the ListView itself, and maps a long press to the delete
     * confirmation. The adapter is attached later, in onShow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.getActivity();
        mListView = (ListView) inflater.inflate(R.layout.browser_fragment, container, false);
        logManager.getInstance().trace(TAG,"ON CREATE");
        mDataManager = dataManager.getInstance();
        mInflater = inflater;

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // This position still counts the header row; deleteItem subtracts one.
                deleteItem(position);
                return true;
            }
        });
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logManager.getInstance().trace(TAG,"ON ACT CREATED");
    }

    /**
     * Resuming runs the same path as an explicit onShow, which does nothing unless this is the
     * current page and all data is loaded.
     */
    @Override
    public void onResume(){
        super.onResume();
        logManager.getInstance().trace(TAG,"ON RESUME ");
        onShow();
    }

    @Override
    public void onPause(){
        super.onPause();
        logManager.getInstance().trace(TAG,"ON PAUSE");
        // Hiding closes the action bar through stopActionMode, so pausing never triggers playback.
        onHide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logManager.getInstance().trace(TAG, "ON DESTROY");
        // The listener is unregistered only when the data manager and both of its services exist;
        // onShow is where it was registered.
        if( (mDataManager != null) &&
            (mDataManager.mMediaPlayerService != null)  &&
            ( mDataManager.mMainStorageService!= null ) ) {
                mDataManager.unregisterBrowserListener(this);
            }
    }

    /**
     * Opens the contextual bar through the main activity. It is skipped until the adapter exists
     * and while a bar is already marked open.
     */
    private void startActionMode() {
        if(pageManager.getInstance() != null) {
            mp3PlayerActivity mainAct = pageManager.getInstance().mMainActivity;
            if ((mainAct != null) && (mMediaFileBrowseAdapter != null) && (mActionMemnuOpened == false)) {
                mainAct.startSupportActionMode(mActionModeCallback);
                mActionMemnuOpened = true;
            }
        }
    }

    private void stopActionMode() {
        if ((mMediaFileBrowseAdapter != null) && (mActionMemnuOpened == true) ) {
            if(mMode != null) {
                // Re-applies the menu choice that depends on whether a parent entry is displayed,
                // before the bar goes away.
                manageVisibilityOfParent();
                // This must come before finish(), because onDestroyActionMode reads the flag to
                // decide between stopping the multiple selection and playing the selection.
                mStopingActionMode = true;
                mMode.finish();
            }
            // Both of these are reset even when mMode was already null, for example when called
            // from onDestroyActionMode.
            mSelMultItem = null;
            mActionMemnuOpened = false;
        }
    }

    /**
     * onOptionsItemSelected
     * @param item
     * @return
     */
    public boolean optionsItemSelected(MenuItem item) {

        // Returns true only for the four handled ids, and only once the adapter exists; in every
        // other case it returns false so the caller can handle the item.
        boolean ret = false;

        if (mMediaFileBrowseAdapter != null) {

            switch (item.getItemId()) {
                case R.id.refresh:
                    try {
                    // The mount broadcast asks for a media rescan. If the platform rejects this
                    // broadcast, the SecurityException is swallowed after the dialog and the
                    // reload are scheduled.
                    myProgressDialog = ProgressDialog.show(getActivity(), "", "loading...", true);
                    // Any pending refresh is removed first, so a repeated tap restarts the wait.
                    // After 15000 ms, mTaskRefresh runs refreshDone.
                    mHandlerRefresh.removeCallbacks(mTaskRefresh);
                    mHandlerRefresh.postDelayed(mTaskRefresh, 15000);
                    mDataManager.mApplicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    } catch (NullPointerException npe) {
                    } catch (SecurityException se) {}

                    ret = true;
                    break;

                case R.id.select_all:
                    // The selection has changed, so the bar is opened or closed to match.
                    mDataManager.mMainStorageService.selectAll();
                    manageVisibilityOfButtons();
                    ret = true;
                    break;

                case R.id.folder_up:
                    // CLEAR THE PREVIOUS SELECTED ITEM
                    goToParentFolder();
                    ret = true;
                    break;

                case R.id.add_favorite:

                    // A favorite is added when the app is paid or no favorite is saved yet. For
                    // example, an unpaid app that already has one favorite calls
                    // aboutTheDevelopper instead.
                    if( (mDataManager.isPaidApplication == true) ||
                        (databaseManager.getInstance().getFavoriteFolders().size() < 1)) {
                        databaseManager.getInstance().saveFavoriteFolder(mDataManager.mMainStorageService.getCurrentFolderName(),
                                mDataManager.mMainStorageService.getCurrentFolderFullPath());
                        Toast toast = Toast.makeText(mDataManager.mApplicationContext,
                                R.string.favorite_added, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                        mDataManager.aboutTheDevelopper();

                    ret = true;
                    break;
            }
        }
        return ret;
    }

    private Handler mHandlerRefresh         = new Handler();
    private Runnable mTaskRefresh = new Runnable() {
        public void run() {
            refreshDone();
        }
    };

    /**
     * Reloads the folder list only while the progress dialog is still showing. If onShow has
     * already dismissed it, the reload is skipped. An IllegalArgumentException from dismiss is
     * logged, and the reload is skipped then too.
     */
    private void refreshDone() {

        if ( (myProgressDialog != null) &&
             (myProgressDialog.isShowing() == true) ) {
            try {
                myProgressDialog.dismiss();
                mDataManager.mMainStorageService.updateCurrentFolderList(true);
            }
            catch (IllegalArgumentException iae) { logManager.getInstance().trace(TAG,"ERROR : IllegalArgumentException in refreshDone");}
        }
    }

    /**
     * manageVisibilityOfParent
     *
     */
    private void manageVisibilityOfParent() {
        // Passes hasToDisplayParent to useOverloadMenuId; it does nothing before the adapter
        // exists.
        if (mMediaFileBrowseAdapter != null) {
            if ( mDataManager.mMainStorageService.hasToDisplayParent() == true )
                pageManager.getInstance().useOverloadMenuId(true);
            else
                pageManager.getInstance().useOverloadMenuId(false);
        }
    }


    /**
     * doMultipleSelect
     *
     */

    private void doMultipleSelect() {

        // Runs when a range selection ends: it applies the multiple selection, restores the normal
        // icon and forgets the item, so the next ticks are single again.
        if (mSelMultItem != null) {
            mDataManager.mMainStorageService.selectMultiple();
            mSelMultItem.setIcon(R.drawable.sel_mult);
            mSelMultItem = null;
        }
    }

    /**
     * toggleMultipleSelect
     *
     */

    private void toggleMultipleSelect() {

        // mSelMultItem must already be set, which onActionItemClicked does before calling this. A
        // true toggle shows the alternate icon and a toast; false restores the icon and drops the
        // item.
        if (mDataManager.mMainStorageService.selectMultipleToggle() == true) {
            mSelMultItem.setIcon(R.drawable.sel_mult2);
            Toast toast = Toast.makeText(mDataManager.mApplicationContext,
                    R.string.multiple_select, Toast.LENGTH_SHORT);
            toast.show();
        } else {
            mSelMultItem.setIcon(R.drawable.sel_mult);
            mSelMultItem = null;
        }
    }





    /**
     * displayCurrentFolder - display the title of the current folder displayed
     *
     */

    public void displayCurrentFolder() {

        // Builds the header text by turning each "/" into " > ". While the result is longer than
        // 32 characters, it cuts up to the space before the next folder name. For example,
        // "/storage/emulated/0/Music/Albums/Rock" becomes 49 characters, then " emulated > 0 >
        // Music > Albums > Rock" (37), then " 0 > Music > Albums > Rock" (26). The loop also stops
        // when no separator remains before the last four characters. An empty result is shown as
        // ">".
        if (mMediaFileBrowseAdapter != null) {

            manageVisibilityOfParent();
            String path = mDataManager.mMainStorageService.getCurrentFolder().replace("/", " > ");

            while (path.length() > 32) {
                int pos = path.indexOf(" > ",1);
                if( (pos != -1) && (pos < (path.length()-4)) )
                   path = path.substring(pos+2,path.length());
                else
                    break;
            }
            if (path.isEmpty())
                path = ">";

            headerText.setText(path);

             /* CLOSE THE ACTION MENU IF THE ACTION MENU IS STILL OPEN */
            stopActionMode();

            /* GET THE NEW SONGS FILES FOR THIS FOLDER */
            mDataManager.mMainStorageService.updateCurrentFolderList(true);
        }
    }


    /**
     * onListItemClick
     * @param l
     * @param v
     * @param position
     * @param id
     */

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // This runs in order: a possible switch to the player page while data is still loading,
        // the header offset, then either a tick toggle or navigation, and finally a refresh of the
        // action bar.
        super.onListItemClick(l, v, position, id);

        // While data is still loading, the tap switches to the player page and marks the playlist
        // as not to be rebuilt. The rest of the handler still runs.
        if(mDataManager.areAllDatasLoaded() == false) {
            mDataManager.mMediaPlayerService.doNotUpdatePlaylist = true;
            pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,true);
        }

        position -= 1; // BECAUSE OF THE HEADER

        mediaFileViewHolder                 viewHolder   = (mediaFileViewHolder)v.getTag();
        browsingObject bo = mDataManager.mMainStorageService.getFolderList().get(position);
        String name = mDataManager.mMainStorageService.getFolderList().get(position).title;

        // Selection is toggled when viewHolder.mX is below 100 density units (200 px at density
        // 2.0) or when the entry's iconFolderVisible is INVISIBLE. Otherwise the tap navigates, but only
        // entries with iconFolderVisible VISIBLE.
        if(  (viewHolder.mX < (100 * mDataManager.screenDensity)) || (bo.iconFolderVisible == View.INVISIBLE) )  {

            // CHECK IF THIS IS A DOUBLE CLICK
            long thisTime = System.currentTimeMillis();
            // Two taps on the same row less than 1000 ms apart count as a double tap, for example
            // at 5000 ms and 5800 ms. The second tap replaces the playlist and skips the tick
            // toggle and the bar update.
            boolean isDouble = thisTime - lastTouchTime < 1000 && (position == lastposition) ;

            if(isDouble){
                // REPLACE ALL PLAYLIST WITH ONLY THIS ONE SONG
                setOneItemInThePlaylist(bo);
                return;
            }

            // These are recorded only for single taps. A third tap within 1000 ms of the first one
            // therefore also counts as a double tap.
            lastposition = position;
            lastTouchTime = thisTime;

            // A non-zero selection value marks a ticked entry and comes from getNextSelectionNbr;
            // 0 means unticked.
            if( bo.selection == 0 ) {
                bo.selection = mDataManager.mMainStorageService.getNextSelectionNbr();
                viewHolder.checkbox.setImageResource(R.drawable.checkbox_on);
            } else {
                bo.selection = 0;
                viewHolder.checkbox.setImageResource(R.drawable.checkbox_off);
            }

            // IF THIS IS THE END OF A MULTIPLE SELECTION
            if (mDataManager.mMainStorageService.selectMultipleIsEnd(position) == true)
                doMultipleSelect();

        } else  {
            // In this branch, navigation happens only for rows whose folder icon is visible; any
            // other row is left alone.
            if(mDataManager.mMainStorageService.getFolderList().get(position).iconFolderVisible == View.VISIBLE) {
                mDataManager.mMainStorageService.navigate(name);
                displayCurrentFolder();
                // Entering a folder pushes the tapped index. Tapping the parent entry, whose title
                // matches the parent string, pops the saved index instead.
                focusTheLastItem(position, getString(R.string.parent).equals(name));
            }
        }

        // Opens or closes the bar to match whether any entry is now ticked.
        manageVisibilityOfButtons();
    }

    /**
     * Scans the folder list. The first non-zero selection opens the bar; if none is found,
     * including when the list is empty, the bar is closed.
     */
    private void manageVisibilityOfButtons() {
        int size = mDataManager.mMainStorageService.getFolderList().size();
        for (int i = 0; i < size; i++) {
            browsingObject bo = mDataManager.mMainStorageService.getFolderList().get(i);
            if( bo.selection != 0 ) {
                startActionMode();
                return;
            }
        }
        stopActionMode();
    }


    private void goToParentFolder() {
        // The index passed to focusTheLastItem below is ignored, because a true flag pops the
        // saved position instead of pushing one.
        mDataManager.mMainStorageService.navigate("..");
        displayCurrentFolder();
        focusTheLastItem(0, true);
    }

    /**
     * focusTheLastItem
     * @param lastposition
     */



    private void focusTheLastItem(int lastposition, boolean minus) {

        // When entering a folder, this pushes the index and scrolls to the top, since ofs stays 0.
        // When going up, it pops the index and scrolls to three rows above it: index 10 gives 7,
        // while 3 or less is used as is. Popping an empty stack scrolls to 0.
        if (mMediaFileBrowseAdapter != null) {
            if (positions == null)
                positions = new ArrayList<>();

            int ofs = 0;
            if (minus != true)
                positions.add(lastposition);
            else {
                if( positions.size() > 0) {
                    ofs = positions.get(positions.size() - 1).intValue();
                    positions.remove(positions.size() - 1);
                }
            }

            int newPos = 0;
            if(ofs > 3)
                newPos = ofs - 3;
            else
                newPos = ofs;

            mListView.setItemsCanFocus(true);

            mListView.setSelection(newPos);

            mListView.setItemsCanFocus(false);

        }
    }

    /**
     * addSelectionInThePlaylist
     *
     */

    private void addSelectionInThePlaylist() {

        // Enqueues the files of every ticked entry, then closes the bar with the stop flag set, so
        // onDestroyActionMode does not enqueue them again.
        mDataManager.mMediaPlayerService.enqueueInPlaylist(mDataManager.mMainStorageService.getSelectionMediaFiles(),true);

        Toast toast = Toast.makeText(mDataManager.mApplicationContext, R.string.song_added, Toast.LENGTH_SHORT);
        toast.show();

        // When reached from onDestroyActionMode, mMode is already null, so only the flags are
        // reset and finish is not called a second time.
        stopActionMode();
    }
    /**
     * setOneItemInThePlaylist
     * @param bo
     */

    private void setOneItemInThePlaylist(browsingObject bo) {

        // Stops playback, empties the playlist and clears every tick, then ticks only bo so that
        // getSelectionMediaFiles returns just its files. It then switches to the player page.
        mDataManager.mMediaPlayerService.stop();
        mDataManager.mMediaPlayerService.clearPlaylist(false);
        mDataManager.mMainStorageService.selectNone();
        // The returned number is discarded, and bo is given 1 directly.
        mDataManager.mMainStorageService.getNextSelectionNbr();
        bo.selection = 1;
        mDataManager.mMediaPlayerService.enqueueInPlaylist(mDataManager.mMainStorageService.getSelectionMediaFiles(),true);
        mDataManager.mMediaPlayerService.doNotUpdatePlaylist = true;

        stopActionMode();
        pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,false);
    }
    /**
     * Asks for confirmation. Yes removes the entry's files from the playlist, deletes them, then
     * reloads the folder list; No does nothing.
     */
    private void deleteItem(int songIndex) {

        AlertDialog.Builder alert = new AlertDialog.Builder(pageManager.getInstance().mMainActivity);

        alert.setMessage(mDataManager.mApplicationContext.getString(R.string.delete_content));

        // The long-press position includes the header row, so one is subtracted to get the folder
        // list index.
        final int index = songIndex - 1; //Because of the header view
        logManager.getInstance().trace(TAG, "index " + index);

        alert.setPositiveButton(mDataManager.mApplicationContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The entry is looked up by index in the folder list as it stands when Yes is
                // pressed.
                browsingObject bo = mDataManager.mMainStorageService.getFolderList().get(index);
                mDataManager.mMediaPlayerService.removeFromPlaylist(bo.datas);
                mDataManager.mMainStorageService.deleteFiles(bo.datas);
                mDataManager.mMainStorageService.updateCurrentFolderList(true);

            }
        });

        alert.setNegativeButton(mDataManager.mApplicationContext.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * onKeyDown
     *
     */

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the back key, and returns true when it consumes the key; before the adapter
        // exists, it always returns false.
        boolean ret = false;
        if ( mMediaFileBrowseAdapter != null)  {

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    // While the bar is shown, back ends the multiple selection, clears every tick
                    // and marks the bar closed. That makes onDestroyActionMode skip both of its
                    // branches, so nothing is played.
                    if(mMode != null ) {
                        mActionMemnuOpened = false;
                        mDataManager.mMainStorageService.selectMultipleStop();
                        mDataManager.mMainStorageService.selectNone();
                        mStopingActionMode = false;
                        ret = true;
                    }
                    else {
                        // Otherwise back goes up one folder. At the top level it returns to the
                        // search page when that was the previous page, restoring its last request;
                        // else it opens the favorite folders page.
                        if (mDataManager.mMainStorageService.hasToDisplayParent()) {
                            goToParentFolder();
                        }
                        else
                        {
                            if (pageManager.getInstance().getPreviousFragmentId() == pageManager.FRAGMENT_NEW_SEARCH) {
                                mDataManager.mMainStorageService.mNextSearchRequest = mDataManager.mMainStorageService.mLastSearchRequest;
                                pageManager.getInstance().updateFragmentWithOverloadMenu(pageManager.FRAGMENT_NEW_SEARCH, true);
                            }
                            else
                                pageManager.getInstance().updateFragment(pageManager.FRAGMENT_FAVORITE_FOLDERS,false);
                        }
                        ret = true;
                    }
                break;
            }
        }
        return ret;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so that stopActionMode and the back key handler can tell that the bar is on
            // screen.
            mMode = mode;

            MenuInflater inflater = mMode.getMenuInflater();
            inflater.inflate(R.menu.menubrowser_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = true;

            switch (item.getItemId()) {
                // The item is stored before toggling, because toggleMultipleSelect reads
                // mSelMultItem.
                case R.id.sel_mult:
                    mSelMultItem = item;
                    toggleMultipleSelect();
                    break;

                case R.id.player_add:
                    addSelectionInThePlaylist();
                    break;


                // Finishing here with the stop flag clear makes onDestroyActionMode enqueue and
                // play the selection.
                default:
                    mode.finish(); // Action picked, so close the CAB
                    ret = false;
                    break;
            }
            return ret;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Cleared first, so the stopActionMode call made inside addSelectionInThePlaylist does
            // not finish the bar again.
            mMode = null;


            // Skipped when the back key handler has already reset the open flag.
            if (mActionMemnuOpened == true) {
                // The bar was closed some way other than stopActionMode, so the selection is
                // enqueued, played and the player page is shown.
                if (mStopingActionMode  == false) {
                    addSelectionInThePlaylist();
                    mDataManager.mMediaPlayerService.play();
                    mDataManager.mMediaPlayerService.doNotUpdatePlaylist = true;
                    pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,false);
                }
                else
                {
                    mDataManager.mMainStorageService.selectMultipleStop();
                }
                // Ticks are cleared and the stop flag is reset on both paths, ready for the next
                // bar.
                mDataManager.mMainStorageService.selectNone();
                mStopingActionMode  = false;
            }
        }
    };






    /**
     * onDatasetChanged
     */

    @Override
    public void onDatasetChanged() {
        // Called through the listener registered in onShow; it refreshes the rows only once the
        // adapter exists.
        if (mMediaFileBrowseAdapter != null)
            mMediaFileBrowseAdapter.notifyDataSetChanged();
    }

    /**
     * onShow
     */

    @Override
    public void onShow() {

        // The data manager is fetched again on each call. Nothing happens unless the browser is
        // the current page and all data is loaded.
        mDataManager = dataManager.getInstance();
        if(    (pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_BROWSER)
            && (mDataManager != null)
            && (mDataManager.areAllDatasLoaded() == true)) {

            logManager.getInstance().trace(TAG,"ON SHOW");

            // This block runs once: it registers for dataset events, wraps the folder list in the
            // adapter and adds a header and a footer.
            if (mMediaFileBrowseAdapter == null) {

                mDataManager.registerBrowserListener(this);
                mMediaFileBrowseAdapter = new mediaFileBrowseAdapter(mDataManager.mApplicationContext,
                        mInflater, R.layout.rowbrowselist, mDataManager.mMainStorageService.getFolderList());

                View hdr = mInflater.inflate(R.layout.rowheader, null);
                headerText = (TextView) hdr.findViewById(R.id.title);
                headerText.setTypeface(mDataManager.textFontLight);

                View footer = View.inflate(mDataManager.mApplicationContext, R.layout.rowfooter, null);

                // Header and footer are added before setAdapter, which older platform versions
                // require, and are marked not selectable.
                mListView.addHeaderView(hdr, null, false);
                mListView.addFooterView(footer, null, false);

                mListView.setAdapter(mMediaFileBrowseAdapter);
            }
            // Every show reloads the current folder and closes any open bar.
            displayCurrentFolder();
            pageManager.getInstance().displaySplashScreenMessageIfNeeded();

            // A refresh dialog left open is dismissed here, so refreshDone later finds it hidden
            // and skips its own reload.
            if (( myProgressDialog != null ) && (myProgressDialog.isShowing() == true))
                myProgressDialog.dismiss();

            mDataManager.showFirstTimeHelp("browser",R.layout.help_browser);
        }
    }

    /**
     * onHide
     */

    @Override
    public void onHide() {
        // Closing the bar through stopActionMode sets the stop flag, so hiding the page never
        // starts playback.
        logManager.getInstance().trace(TAG,"ON HIDE");
        stopActionMode();
    }

}
