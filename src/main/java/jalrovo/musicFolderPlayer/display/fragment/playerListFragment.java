/*
 * Shows the media player service's play queue as a drag-sortable list and keeps it in step with
 * that service. onCreateView registers this fragment with dataManager for screen and player
 * events, wires the drag-sort controls and views, and onDestroy unregisters them. onShow builds
 * the adapter once data is loaded, and the playlist and song events route through updateDisplay,
 * which switches between the list and a help panel and then scrolls to the current song. Drops,
 * fling removals and undo taps go straight to the service, and each sets the shared dontScroll
 * flag so the refresh that follows keeps the user's scroll position. A long press offers a YouTube
 * search built from the song's tags.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.adapter.mediaFilePlayerAdapter;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.event.screenEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.ArrayList;

public class playerListFragment extends ListFragment implements mediaPlayerServiceEvents, screenEvents, View.OnClickListener, IFragment {

	private String TAG = "player list";
		
	private dataManager mDataManager;
	private mediaFilePlayerAdapter mMediaFileQueueAdapter;
	private LayoutInflater mInflater;
	/**
	 * Help panel shown instead of the list while data is not loaded or the queue is empty.
	 */
	private LinearLayout help_browser=null;
	/**
	 * Undo bar shown after a fling removal and hidden again by mTaskUndo or by tapping it.
	 */
	private LinearLayout undo_ticker_parent=null, undo_ticker=null;
	private TextView undo_ticker_label=null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.getActivity();
		
		logManager.getInstance().trace(TAG, "ON CREATE");
		
		mDataManager = dataManager.getInstance();
		mInflater = inflater;
		
		// These registrations stay in force until onDestroy, not onDestroyView, so events can
		// arrive while no view exists; updateDisplay and scrollToFocusedListItem guard for that.
		mDataManager.registerScreenEventsListener(this);
		mDataManager.registerMediaPlayerServiceListener(this);
        
		View thisView;
		thisView = inflater.inflate(R.layout.player_fragment_list, container, false);				
		
		// The list keeps the id android.R.id.list so that ListFragment's getListView and
		// setListAdapter work on this DragSortListView.
		mDslv = (DragSortListView) thisView.findViewById(android.R.id.list);
    	mDslv.setDropListener(onDrop);
    	mDslv.setRemoveListener(onRemove);
    	// The public settings fields are read only here, so changing them after the view is built
    	// has no effect on it.
    	mDslv.setDragEnabled(dragEnabled);
    	mDslv.setOnItemLongClickListener(
    			new AdapterView.OnItemLongClickListener() {

    				@Override
    				public boolean onItemLongClick(AdapterView<?> parent,
    						View view, int position, long id) {
    					youtubeSearch(position);
    					return true;
    				}
    			}
    		);
 
    	// One controller serves as both float view manager and touch listener: a drag starts on
    	// touch-down on the row's drag_handle, and a fling removes the row.
    	mController = new DragSortController(mDslv);
    	mController.setDragHandleId(R.id.drag_handle);
    	mController.setRemoveEnabled(removeEnabled);
    	mController.setSortEnabled(sortEnabled);
    	mController.setDragInitMode(dragStartMode);
    	mController.setRemoveMode(removeMode);
    	mDslv.setFloatViewManager(mController);
    	mDslv.setOnTouchListener(mController);

		help_browser = (LinearLayout)thisView.findViewById(R.id.help_browser);

		undo_ticker_parent = (LinearLayout)thisView.findViewById(R.id.undo_ticker_parent);
		undo_ticker = (LinearLayout)thisView.findViewById(R.id.undo_ticker);
		undo_ticker_label = (TextView)thisView.findViewById(R.id.undo_ticker_label);
		undo_ticker_label.setTypeface(mDataManager.textFontLight);
		undo_ticker.setOnClickListener(this); 
		undo_ticker_parent.setVisibility(View.INVISIBLE);
		
		ImageButton bt = (ImageButton) thisView.findViewById(R.id.browser_bt);
		bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);
		
		TextView tv = (TextView) thisView.findViewById(R.id.browser_txt);
		tv.setOnClickListener(this);
		tv.setClickable(true);
		
		return thisView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logManager.getInstance().trace(TAG, "ON ACTIVITY CREATED ");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logManager.getInstance().trace(TAG, "ON RESUME ");
		// Visibility is tied to the lifecycle: resume runs onShow and pause runs onHide.
		onShow();		
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logManager.getInstance().trace(TAG, "ON DESTROY");
		
		mDataManager.unregisterScreenEventsListener(this);
		mDataManager.unregisterMediaPlayerServiceListener(this);		
	}
	
	@Override
	public void onStop() {
		logManager.getInstance().trace(TAG, "ON STOP");	
		super.onStop();
	}
	
	@Override
	public void onShow() {		
		mDataManager = dataManager.getInstance(); 
		
		// Nothing is built unless pageManager reports the player page as current, so a resume on
		// another page does no work here.
		if(pageManager.getInstance().mCurrentFragmentId != pageManager.FRAGMENT_PLAYER){
			logManager.getInstance().trace(TAG, "ON SHOW returns because mCurrentFragmentId "+pageManager.getInstance().mCurrentFragmentId);
			return;
		}else{
			if(mDataManager.areAllDatasLoaded()){
				logManager.getInstance().trace(TAG, "ON SHOW");				
				
				// The adapter is created once and wraps the service's own mQueueList, so
				// notifyDataSetChanged is enough to show queue changes. The footer is added before
				// setListAdapter because older platform versions reject addFooterView after an
				// adapter is set.
				if(mMediaFileQueueAdapter == null){
					mMediaFileQueueAdapter = new mediaFilePlayerAdapter(mDataManager.mApplicationContext, mInflater, R.layout.rowqueuelist, mDataManager.mMediaPlayerService.mQueueList);
					
					// Add an empty footer layout at the bottom of the list
					View footer = View.inflate(mDataManager.mApplicationContext, R.layout.rowfooter, null);
					getListView().addFooterView(footer, null, false);					
					
					setListAdapter(mMediaFileQueueAdapter);
				}   
				
				
				if(mDataManager.mMediaPlayerService != null){
					// Requests the service's playlist-changed event; if it reaches
					// onPlaylistChanged here, it runs updateDisplay.
					mDataManager.mMediaPlayerService.sendOnPlaylistChanged();
				}
			}
		}
	}

	@Override
	public void onHide() {
		logManager.getInstance().trace(TAG, "ON HIDE");
	}
	
	@Override
	public void onScreenOff() {}

	@Override
	public void onScreenOnLock() {
		// Redraws the rows when the screen comes on over the lock screen.
		if(mMediaFileQueueAdapter != null){
			mMediaFileQueueAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScreenOnUnlock() {}

	@Override
	public void onPlaylistChanged() {
		updateDisplay();
	}

	@Override
	public void onSongChanged() {		
		updateDisplay();
	}
	
	public void onPlayMedia() {}
	
	@Override
	public void onPauseMedia() {}

	@Override
	public void onStopMedia() {}
	
	/**
	 * Chooses what to show. While data is loading, the help panel is shown. Once loaded, an empty
	 * queue shows the help panel and switches pageManager to its overload menu, and a non-empty
	 * queue shows the list. Each refresh then ends with a scroll to the playing song.
	 */
	private void updateDisplay(){
		if(!mDataManager.areAllDatasLoaded()){
			// getListView throws while the content view does not exist.
			if(getView() != null)
				getListView().setVisibility(View.INVISIBLE);
			help_browser.setVisibility(View.VISIBLE);			
		}else{
			if(mMediaFileQueueAdapter != null){				
				// The IllegalStateException that getListView throws when there is no content view
				// is swallowed, and the refresh goes on.
				try{
					if(mDataManager.mMediaPlayerService.mQueueList.size() != 0){
						pageManager.getInstance().useOverloadMenuId(false);
						getListView().setVisibility(View.VISIBLE);
						help_browser.setVisibility(View.INVISIBLE);
					}else{
						pageManager.getInstance().useOverloadMenuId(true);
						getListView().setVisibility(View.INVISIBLE);
						help_browser.setVisibility(View.VISIBLE);
					}
				}catch(IllegalStateException e){
					
				}
				
				if(mMediaFileQueueAdapter != null){	
					mMediaFileQueueAdapter.notifyDataSetChanged();
				}
				
				scrollToFocusedListItem();
			}
		}
		
	}
	
	/**
	 * One-shot flag: a user edit sets it, and the next scrollToFocusedListItem call clears it
	 * instead of scrolling.
	 */
	private boolean dontScroll = false;
	private void scrollToFocusedListItem(){
		if(dontScroll == true){
			dontScroll = false;
		}else{
			dontScroll = false;
			
			int position = mDataManager.mMediaPlayerService.getQueuePosition();
			
			// The queue position is also saved as a string preference under "playlistPosition".
			preferenceManager.getInstance().setPreference("playlistPosition", ""+position);
			
			// Selects the row above the current song so it is not pinned to the top edge, e.g.
			// position 5 selects row 4, while 0 stays 0.
			if(position >= 1){position--;}
			// getListView throws while the content view does not exist.
			if(getView() != null)
				getListView().setSelection(position);
		}
	}
	
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(mDataManager.areAllDatasLoaded()){	
			try{
				// Tapping a row makes it the queue position, starts playback if stopped and
				// refreshes the list.
				mDataManager.mMediaPlayerService.setQueuePosition(position, true);
				if(mDataManager.mMediaPlayerService.isPlaying() == false){
					mDataManager.mMediaPlayerService.play();
				}
				updateDisplay();
			} catch (NumberFormatException e) { e.printStackTrace(); }
	   }
	}
	
	
	private void youtubeSearch(int songIndex){
		mediaFileObject song;
		// With folders displayed, a playing row is searched using the service's focused song
		// instead of the song at that index.
		if(mDataManager.mMediaPlayerService.getDisplayFolders()
			&& mDataManager.mMediaPlayerService.mQueueList.get(songIndex).isPlaying){
			
			song = mDataManager.mMediaPlayerService.mQueueFilesFocusedSong;
			
		} else{
			song = mDataManager.mMediaPlayerService.getSongAtIndex(songIndex);
		}
		
		if(song != null){
			ArrayList<String> menuList = new ArrayList<String>();
		  	
		  	// The artist always comes first, even if empty. The title, "artist title" and "album
		  	// artist" follow only if their parts are non-empty and not already listed. E.g. artist
		  	// "A", title "T", album "" gives A, T, "A T".
		  	menuList.add(song.artist);	
		  	if(menuList.contains(song.title) == false && !"".equals(song.title)){
		  		menuList.add(song.title);	
		  	}		  	
		  	if(menuList.contains(song.artist +" "+ song.title) == false 
		  			&& !"".equals(song.artist) && !"".equals(song.title)){
		  		menuList.add(song.artist +" "+ song.title);	
		  	}		  	
		  	if(menuList.contains(song.album +" "+ song.artist) == false 
		  			&& !"".equals(song.album) && !"".equals(song.artist)){
		  		menuList.add(song.album +" "+ song.artist);	
		  	}		  	
			
			// Copied into a final array so the dialog's click handler can look up the chosen entry
			// by index.
			final CharSequence[] items = new CharSequence[menuList.size()];
			for(int n=0; n<menuList.size(); n++){
				items[n] = menuList.get(n);
			}
			
			// The dialog needs an activity context, taken from pageManager's main activity;
			// without one nothing is shown.
			if(pageManager.getInstance() != null){
				mp3PlayerActivity act = pageManager.getInstance().mMainActivity;
				if(act != null){
					AlertDialog.Builder builder = new AlertDialog.Builder(pageManager.getInstance().mMainActivity);
					builder.setTitle(R.string.youtubeSearch);
					builder.setItems(items, new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {					    	
					    	// Playback is paused before handing a search to the YouTube app. A
					    	// toast is shown if that app cannot be found.
					    	if(mDataManager.mMediaPlayerService.isPlaying()){
					    		mDataManager.mMediaPlayerService.pause();
					    	}
					    	Intent intent = new Intent(android.content.Intent.ACTION_SEARCH);
					    	intent.setPackage("com.google.android.youtube");
					    	intent.putExtra(android.app.SearchManager.QUERY, items[item]);
					    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    	try{
					    		startActivity(intent);
					    	} catch(ActivityNotFoundException e){
					    		Toast lastToast = Toast.makeText(mDataManager.mApplicationContext, "Youtube not found :(", Toast.LENGTH_SHORT);
					    		lastToast.show();
					    	}
					    }
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			
			}
		}else{
			// A toast is shown when no song could be resolved for the row.
			Toast toast = Toast.makeText(mDataManager.mApplicationContext, R.string.youtubeSearchImpossilbe, Toast.LENGTH_SHORT);
			toast.show();
		}
		
	}
	
	/**
	 * Taps are ignored until all data is loaded.
	 */
	public void onClick(View v) {
		if(mDataManager.areAllDatasLoaded()){
			 if(v.getId() == R.id.undo_ticker){ 
				// The undo restores removed songs without jumping the scroll position.
				dontScroll = true;
				mDataManager.mMediaPlayerService.undoRemove();
				undo_ticker_parent.setVisibility(View.INVISIBLE);
			}else if(v.getId() == R.id.browser_bt || v.getId() == R.id.browser_txt){
				pageManager.getInstance().updateFragment(pageManager.FRAGMENT_FAVORITE_FOLDERS, true);
			}
		}
	}
	
	/*
	 * Drag sort stuff starts here
	 */
	private DragSortController mController;
	private DragSortListView mDslv;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = true;
	/**
	 * Drag-sort settings, read once in onCreateView.
	 */
	public int removeMode = DragSortController.FLING_REMOVE;
	
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Dropping a row onto its own place does nothing and leaves dontScroll unset.
            if (from != to) {
            	dontScroll = true;
    			mDataManager.mMediaPlayerService.moveInsidePlaylist(from, to);
            }
        }
    };
    
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener(){
        @Override
        public void remove(int which) {
        	// The row is removed through the service. The undo bar then shows "count song(s)
        	// removed", using the singular string for a count of 0 or 1 (e.g. 2 gives "2 " + songs
        	// + " removed").
        	dontScroll = true;
			mDataManager.mMediaPlayerService.removeFromPlaylist(which);
			
			int undoCount	 = mDataManager.mMediaPlayerService.getUndoCount();
			String msg = undoCount +" ";		
			
			if(undoCount > 1){
				msg += getString(R.string.songs);			
			}else{
				msg += getString(R.string.song);		
			}
			msg += " "+ getString(R.string.removed);
			
			undo_ticker_label.setText(msg);
			
		    Animation fadeInAnimation = AnimationUtils.loadAnimation(mDataManager.mApplicationContext, R.anim.fadein);		    
		    undo_ticker_parent.startAnimation(fadeInAnimation);
		    undo_ticker_parent.setVisibility(View.VISIBLE);
		        		    
    	    // Clearing any pending hide first restarts the 3500 ms timer, so a quick second
    	    // removal is not hidden early.
    	    mHandlerUndo.removeCallbacks(mTaskUndo);
    	    mHandlerUndo.postDelayed(mTaskUndo, 3500);
        }
    };
    
    
    /**
     * Handler() binds to the looper of the thread that constructs this fragment; mTaskUndo hides
     * the undo bar there.
     */
    private Handler mHandlerUndo = new Handler();
    private Runnable mTaskUndo = new Runnable() {
		public void run() {		
			undo_ticker_parent.setVisibility(View.INVISIBLE);
	    }
	};
	
	
	// IFragment key and menu hooks; this fragment handles neither
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {return false;}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {return false;}
}
