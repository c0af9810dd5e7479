/*
 * Shows a drag-sort list of favorite folders read from the database, framed by header rows, a
 * placeholder when there are none, and shortcuts to the default directory, internal memory and the
 * last visited folder. Flinging a favorite away drops it from the list at once, but its database
 * delete waits 3.5 seconds while an undo ticker is shown. Tapping the ticker cancels the delete
 * and rebuilds the list from the database, while timer expiry or a further removal commits it. The
 * adapter is created on the first onShow after data is loaded, and computeList and updateList
 * refill the shared list in place and set row backgrounds.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.adapter.favoritesAdapter;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.dragSortListView.DragSortControllerExtended;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;

import java.util.ArrayList;

public class favoriteFoldersFragment extends ListFragment implements IFragment,View.OnClickListener
{
	private dataManager mDataManager;
	/**
	 * The same instance is given to the drag-sort controller and the adapter, so computeList and
	 * the remove listener change it in place rather than replacing it.
	 */
	private ArrayList<favoriteObject> mlist;
	private String TAG = "favorites folder";
	private LayoutInflater mInflater;
	private favoritesAdapter mfavoriteFolderAdapter;
	
	
	private LinearLayout undo_ticker_parent = null;
	private LinearLayout undo_ticker = null;
	private TextView undo_ticker_label = null;
	
	/**
	 * Set by computeList when the last-visited row is appended; the remove listener uses it to
	 * know how many fixed rows follow the favorites.
	 */
	private boolean mLastFolderAdded = false;
	
	//DRAGSORTLISTVIEW
	public boolean sortEnabled = false;
	public boolean dragEnabled = true;
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = true;
	public int removeMode = DragSortController.FLING_REMOVE;
	private DragSortControllerExtended mController;
    private DragSortListView mDslv;
	
	 /**
	  * Called by DragSortListView with the list index of the row flung away.
	  */
	 private DragSortListView.RemoveListener onRemove = 
		    new DragSortListView.RemoveListener() {
		        @Override
		        public void remove(int which) {

		        	String itemToRemove = mlist.get(which).name;
		        	
		        	mlist.remove(which);
		        	
		        	// Fixed rows are the header, the default-directory header and internal memory,
		        	// plus the last-folder row when present, so a size of 3 or 4 means no
		        	// favorites remain. For example header, one favorite, default and memory
		        	// becomes 3 rows after a removal, and the placeholder goes in at index 1,
		        	// under the header.
		        	if(	( mlist.size() == 3 && !mLastFolderAdded)
		        			||
		        		( mlist.size() == 4 && mLastFolderAdded)
		        	  )
		        	{
		        		favoriteObject item = new favoriteObject();
		        		item.name = getString(R.string.no_directory);
		        		item.folder = "";
		        		item.type = 2;
		        		item.removeDisabled = true;
		        		item.focusDisabled = true;
		        		mlist.add(1, item);
		        	}
		        	
		        	updateList();

		        	// Only one removal can wait for undo, so a name still pending from an earlier
		        	// fling is deleted from the database now.
		        	if(mItemToRemove != "")
		        		databaseManager.getInstance().deleteFavoriteFolder(mItemToRemove);
		        	
		        	mItemToRemove = itemToRemove;
		        	
				    undo_ticker_parent.startAnimation(AnimationUtils.loadAnimation(mDataManager.mApplicationContext, R.anim.fadein));  
				    undo_ticker_parent.setVisibility(View.VISIBLE);
				    undo_ticker_label.setText(R.string.cancel);
				    mHandlerUndo.removeCallbacks(mTaskUndo);
		    		// Restarts the undo window, so the ticker stays for 3.5 seconds after the
		    		// latest removal.
		    		mHandlerUndo.postDelayed(mTaskUndo, 3500);
				    
		        }
		    };
		    
		private String mItemToRemove = "";
		private Handler mHandlerUndo = new Handler();
		/**
		 * Runs when the undo window ends: commits the pending delete, clears the name and hides
		 * the ticker.
		 */
		private Runnable mTaskUndo = new Runnable()
		{		
			@Override
			public void run() 
			{	
				if(mItemToRemove != "")
		        	databaseManager.getInstance().deleteFavoriteFolder(mItemToRemove);
				mItemToRemove = "";
				undo_ticker_parent.setVisibility(View.INVISIBLE);
			}
		};
		
	
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
    	logManager.getInstance().trace(TAG,"ON CREATE");
    	
        super.getActivity();
        
        View thisView = inflater.inflate(R.layout.favorite_folders_fragment, container, false);
        mDataManager = dataManager.getInstance();
        mInflater = inflater;
        
        // ListFragment finds its list by android.R.id.list, so the layout must give the
        // DragSortListView that id.
        mDslv = (DragSortListView) thisView.findViewById(android.R.id.list);
        mDslv.setRemoveListener(onRemove);
        mDslv.setDragEnabled(dragEnabled);
        
        undo_ticker_parent = (LinearLayout) thisView.findViewById(R.id.undo_ticker_parent);
        undo_ticker_parent.setVisibility(View.INVISIBLE);
        undo_ticker = (LinearLayout) thisView.findViewById(R.id.undo_ticker);
        undo_ticker.setOnClickListener(this);
        undo_ticker_label = (TextView) thisView.findViewById(R.id.undo_ticker_label);
        undo_ticker_label.setTypeface(mDataManager.textFontLight);
        
        // The controller serves as both float-view manager and touch listener; rows drag by their
        // drag_handle view, flinging removes them and sorting is disabled.
        mController = new DragSortControllerExtended( mDslv );
        mController.setDragHandleId(R.id.drag_handle);
        mController.setRemoveEnabled(removeEnabled);
        mController.setSortEnabled(sortEnabled);
        mController.setDragInitMode(dragStartMode);
        mController.setRemoveMode(removeMode);
        
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
            
        mlist = new ArrayList<favoriteObject>(); // LIST USED TO SHOW FAVORITE FOLDER
        mController.setListDataSet(mlist);

        
        // not all datas are loaded yet, so launch main page to get them
        if(!mDataManager.areAllDatasLoaded())
    		pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,true);
        
        return thisView;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        logManager.getInstance().trace(TAG,"onActivityCreated");

    }
    
    /**
     * Rebuilds the rows in order: favorites header, database favorites or a placeholder,
     * default-directory header, internal memory, then the last folder when there is one; it
     * finishes by computing backgrounds and notifying the adapter.
     */
    private void computeList()
    {   
    	if(mlist != null)
    	{   
    		mlist.clear();
	    	
	    	// favorite folders header
	    	favoriteObject item = new favoriteObject();
	    	item.name = getString(R.string.favorite_directories);
	    	item.folder = "";
	    	item.type = 1;
	    	item.removeDisabled = true;
	    	item.focusDisabled = true;
	    	mlist.add(0, item);
	    	
	    	ArrayList<favoriteObject> mfavoritesList = databaseManager.getInstance().getFavoriteFolders();
	    	if(mfavoritesList.size()!=0){
	    		
		
				for(int n=0;n<mfavoritesList.size();n++)
				{
					mlist.add(mfavoritesList.get(n));		
				}
	    	}
	    	else
	    	{
	    		item = new favoriteObject();
	        	item.name = getString(R.string.no_directory);
	        	item.folder = "";
	        	item.type = 2;
	        	item.removeDisabled = true;
	        	item.focusDisabled = true;
	        	mlist.add(item);
	    	}
	    	// show standard directories
	    	
	    	// default directory
	    	item = new favoriteObject();
	    	item.name = getString(R.string.default_directory);
	    	item.folder = "";
	    	item.type = 1;
	    	item.removeDisabled = true;
	    	item.focusDisabled = true;
	    	mlist.add(item); 
	    	
			// main storage directory
			item = new favoriteObject();
	    	item.name = getString(R.string.internal_memory);
	    	item.folder = "";
	    	item.removeDisabled = true;
	    	mlist.add(item); 
	    	
	    	// last folder visited if it is not the Main Storage Directory
	    	mLastFolderAdded = false;
	    	// A current-folder path of one character or less, such as "/", adds no last-folder
	    	// row.
	    	if(mDataManager.mMainStorageService.getCurrentFolder().length() > 1)
	    	{
	    		mLastFolderAdded = true;
	    		item = new favoriteObject();
	        	item.name = getString(R.string.last_folder_visited);
	        	item.folder = "last";
	        	item.removeDisabled = true;
	        	mlist.add(item);
	    	}
	    	
	    	updateList();
    	}
    }
    
	/**
	 * Gives each type-0 row a background by its neighbours: bit 1 when the next row is also type
	 * 0, bit 2 when the previous one is. A lone row gets 1, the first of a run 2, a middle one 3
	 * and the last 4; favorites at indexes 1, 2 and 3 get 2, 3 and 4. Nothing happens before the
	 * adapter exists.
	 */
	private void updateList()
	{   
		if(mfavoriteFolderAdapter != null)
		{
			
	    	if(mlist != null && mlist.size() > 1)
	    	{
		    	for(int n = 0; n < mlist.size() ; n++)
		    	{
		    		favoriteObject item = mlist.get(n);
		    		if(item.type == 0)
		    		{
		    			int group = 0;
		    			
			    		if( n < mlist.size()-1)
			    		{	
				    		favoriteObject nextitem = mlist.get(n+1);
				    		
				    		if(nextitem.type == 0)
				    			group += 1;
			    		}
			    		
			    		// The previous row is checked only from index 2 on.
			    		if( n > 1 )
			    		{
				    		favoriteObject previtem = mlist.get(n-1);
				    		
				    		if(previtem.type == 0)
				    			group += 2;
			    		}
			    		
			    		if(group == 0)
			    			item.background_number = 1;
			    		
			    		if(group == 1)
			    			item.background_number = 2;
			    		
			    		if(group == 3)
			    			item.background_number = 3;
			    		
			    		if(group == 2)
			    			item.background_number = 4;

		    		}
		    	}   	
	    	}
	    	// The adapter is notified even when the list is too short to compute backgrounds.
	    	mfavoriteFolderAdapter.notifyDataSetChanged();
		}
    }
	
    @Override
	public void onResume() {
	    super.onResume();
	    logManager.getInstance().trace(TAG,"ON RESUME ");
	    onShow();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    logManager.getInstance().trace(TAG,"ON PAUSE");
	    onHide();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	/**
	 * Only type-0 rows navigate. The "last" row keeps the current folder, any other sets its
	 * folder as the new default, and both open the browser page.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    if(mDataManager.areAllDatasLoaded())
	    {
	    	logManager.getInstance().trace(TAG,"onListItemClick position "+position+" type "+mlist.get(position).type);
	    	if(mlist.get(position).type == 0)
	    	{
	    		try
	    		{	
	    			if(!mlist.get(position).folder.equals("last"))
	    				mDataManager.mMainStorageService.setNewDefaultFolder(mlist.get(position).folder);
		        	pageManager.getInstance().updateFragment(pageManager.FRAGMENT_BROWSER,true);
		        }
		        catch (NumberFormatException e) 
		        {
		        	e.printStackTrace();
		        }
	    	}
	    }
	}
	
	/**
	 * Back returns to the player page and reports the key as consumed; other keys are left
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean event_done = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
			event_done = true;
			break;

		default:
			break;
		}
		return event_done;
	}
    
    @Override
	public boolean optionsItemSelected(MenuItem menuItem) 
	{
    	return false;
    }
	
    /**
     * Acts only when this page is current and all data is loaded.
     */
    @Override
	public void onShow()
	{
    	mDataManager = dataManager.getInstance();
    	if(pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_FAVORITE_FOLDERS)
    	{
    		if(mDataManager.areAllDatasLoaded())
    		{
    			logManager.getInstance().trace(TAG,"ON SHOW");
    			if(mfavoriteFolderAdapter == null) // first time show
    			{
    				mfavoriteFolderAdapter = new favoritesAdapter(mDataManager.mApplicationContext,mInflater,R.layout.rowfavoriteslist, mlist);
    				// non-selectable footer row below the list
    				View footer = View.inflate(mDataManager.mApplicationContext, R.layout.rowfooter, null);
    				// The footer is added before the adapter is set, and it is not selectable.
    				getListView().addFooterView(footer,null,false);
    				setListAdapter(mfavoriteFolderAdapter);
    				
    			}
    			// A removal waiting for its undo time is still in the database: no reread then.
    			if(mItemToRemove == "")
    				computeList();
    			
    			// The first-time help shows only once at least one favorite exists.
    			if(databaseManager.getInstance().getFavoriteFolders().size() > 0)
					mDataManager.showFirstTimeHelp("favoritesfolders", R.layout.help_favorite_folders);
    		}
    	}
	}
    
    @Override
	public void onHide()
	{  	
    	// A pending removal is not committed here; its timer still runs.
    	logManager.getInstance().trace(TAG,"ON HIDE");
	}

	@Override
	public void onClick(View v) 
	{
		if(mDataManager.areAllDatasLoaded())
		{
			switch(v.getId())
			{
		        case R.id.undo_ticker:
		        	// Undo: the pending name is dropped and its timer cancelled, so the row, still
		        	// in the database, comes back when the list is rebuilt.
		        	mItemToRemove = "";
		        	mHandlerUndo.removeCallbacks(mTaskUndo);
		        	computeList();
		        	undo_ticker_parent.setVisibility(View.INVISIBLE);
			        break;
			}
		}
	}
}
