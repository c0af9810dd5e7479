/*
 * Shows saved searches in a drag-sort list whose first row is a fixed header, and lets the user
 * fling a search away with a short undo window. onResume calls onShow, which builds the adapter
 * once all data is loaded and rebuilds the list from the database through computeList, which then
 * calls updateList to pick row backgrounds and refresh the adapter. A removal only drops the row
 * from the in-memory list. The database delete waits in mItemToRemove until the delayed task runs
 * or the next removal arrives, and the undo ticker cancels it and reloads the list. Tapping a
 * search row passes its name to the storage service and opens the new-search page.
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

//////////////////////////////////////////////////
// List of saved searches
//////////////////////////////////////////////////
public class favoriteSearchesFragment extends ListFragment implements IFragment, View.OnClickListener {

	private String TAG="favorites folder";
	private dataManager mDataManager;
	/**
	 * Backing list shared by the drag controller and the adapter; computeList refills it in place
	 * so both keep seeing the same instance.
	 */
	private ArrayList<favoriteObject> mlist;

	private LayoutInflater mInflater;
	 
	private DragSortListView mDslv;
    private DragSortControllerExtended mController;
    private favoritesAdapter mSearchesAdapter;

    private LinearLayout undo_ticker_parent=null;
	private LinearLayout undo_ticker=null;
	private TextView undo_ticker_label=null;
	/**
	 * These drag settings are read only once, in onCreateView, so changing them later does not
	 * reconfigure an existing controller.
	 */
	public boolean sortEnabled = false;
    public boolean dragEnabled = true;
    public int dragStartMode = DragSortController.ON_DOWN;
    public boolean removeEnabled = true;
    public int removeMode = DragSortController.FLING_REMOVE; 
 
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.getActivity();
		final View thisView=inflater.inflate(R.layout.favorite_folders_fragment, container, false);
		mDataManager = dataManager.getInstance();
		mInflater=inflater;

		mDslv = (DragSortListView)thisView.findViewById(android.R.id.list);
		mDslv.setRemoveListener(onRemove);
		mDslv.setDragEnabled(dragEnabled);
		
		undo_ticker_parent=(LinearLayout)thisView.findViewById(R.id.undo_ticker_parent);
        undo_ticker_parent.setVisibility(View.INVISIBLE);
		undo_ticker=(LinearLayout)thisView.findViewById(R.id.undo_ticker);
        undo_ticker.setOnClickListener(this);
           
		undo_ticker_label=(TextView)thisView.findViewById(R.id.undo_ticker_label);
		undo_ticker_label.setTypeface(mDataManager.textFontLight);
		
        mController = new DragSortControllerExtended(mDslv);
        mController.setDragHandleId(R.id.drag_handle);
        mController.setRemoveEnabled(removeEnabled);
        mController.setSortEnabled(sortEnabled);
        mController.setDragInitMode(dragStartMode);
        mController.setRemoveMode(removeMode);
        
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        
        // The same list object is later handed to the adapter in onShow, so assigning a new list
        // here or elsewhere would leave the controller and the adapter out of step.
        mlist = new ArrayList<favoriteObject>();
        mController.setListDataSet(mlist);
        
        // Without loaded data this page cannot be filled, so the player page is shown instead.
        if (!mDataManager.areAllDatasLoaded())
        	pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, true);

		return thisView;
	}
 
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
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
	//////////////////////////////////////////////////
	// Compute list
	/////////////////////////////////////////////////
	private void computeList()
	{
		// mlist is null only before onCreateView has run, in which case nothing is rebuilt.
		if (mlist!=null)
		{
			int n=0;
			mlist.clear();
			favoriteObject o;
			o = new favoriteObject();
			o.name=getString(R.string.saved_searches);
			o.folder="";
			// Type 1 marks the header; clicks act only on type 0 rows and backgrounds are computed
			// only for type 0 rows, so the header is left alone by both.
			o.type=1;
			o.removeDisabled=true;
			o.focusDisabled=true;

			mlist.add(0,o);
			// Searches follow the header in the order the database returns them; with none, the
			// list holds only the header and, unlike the removal path, no placeholder row is
			// added.
			ArrayList<favoriteObject> searches=databaseManager.getInstance().getSearches();
			if (searches.size()!=0)
			{
				for (n=0;n<searches.size();n++)
				{
					mlist.add(searches.get(n));
				}
			}
			
			updateList();
		}
	}
	
	/**
	 * Picks each search row's background from its neighbours: bit 1 is set when the next row is a
	 * search, bit 2 when the previous row (index 2 onward) is one. For header, A, B, C: A gets
	 * group 1 and background 2, B gets group 3 and background 3, and C gets group 2 and background
	 * 4; a lone search gets group 0 and background 1.
	 */
	private void updateList()
	{
		// The adapter exists only after onShow has run with all data loaded; before that, changes
		// to the list are not displayed.
		if (mSearchesAdapter!=null)
		{
			if (mlist!=null && mlist.size()>1)
			{
				// Update row background
				for (int n=0;n<mlist.size();n++)
				{
					favoriteObject item=mlist.get(n);
					if (item.type == 0) 
					{
						int group=0;
						if (n<mlist.size()-1)
						{
							favoriteObject nextitem=mlist.get(n+1);
							if (nextitem.type==0)
								group++;
						}
						if (n>1)
						{
							favoriteObject previtem=mlist.get(n-1);
							if (previtem.type==0)
								group+=2;
						}
						if (group==0)
							item.background_number=1;
						if (group==1)
							item.background_number=2;
						if (group==3)
							item.background_number=3;
						if (group==2)
							item.background_number=4;
					}
				}				
			}
			
			mSearchesAdapter.notifyDataSetChanged();
		}
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (mDataManager.areAllDatasLoaded()) 
        {
        	logManager.getInstance().trace(TAG,"onListItemClick position "+position+" type "+mlist.get(position).type);
        	// Only type 0 rows are searches; the header (type 1) and the empty placeholder (type
        	// 2) ignore clicks.
        	if (mlist.get(position).type==0)
        	{
        		try
				{
					mDataManager.mMainStorageService.mNextSearchRequest=mlist.get(position).name;
					pageManager.getInstance().updateFragmentWithOverloadMenu(pageManager.FRAGMENT_NEW_SEARCH, true);
				}
				catch(NumberFormatException nfe)
				{
				   nfe.printStackTrace();
				}
        	}		
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the player page, but false is still returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
        }
		return false;
	}
	
	public boolean optionsItemSelected(final MenuItem menuItem)
	{
	    switch (menuItem.getItemId())
	    {
		case R.id.new_search:
			// The pending search request is cleared before the new-search page opens.
			mDataManager.mMainStorageService.mNextSearchRequest="";
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_NEW_SEARCH,true);
			break;
			
	    }
		return false;
	}
	
	@Override
	public void onShow() {
		mDataManager = dataManager.getInstance();
		// Work is done only while this fragment is the current page of the page manager.
		if (mDataManager!=null && pageManager.getInstance().mCurrentFragmentId==pageManager.FRAGMENT_FAVORITE_SEARCH)
		{
			if (mDataManager.areAllDatasLoaded())
			{
				logManager.getInstance().trace(TAG,"ON SHOW");
				// The adapter is built once and bound to mlist; later calls only refresh the list
				// contents.
				if (mSearchesAdapter==null)
				{
					mSearchesAdapter= new favoritesAdapter(mDataManager.mApplicationContext,mInflater,R.layout.rowfavoriteslist,mlist); 
					setListAdapter(mSearchesAdapter);	
			    }
				// A removal waiting for its undo time is still in the database: no reread then.
				if (mItemToRemove=="")
					computeList();
			}
		}		
	}

	@Override
	public void onHide() {
		logManager.getInstance().trace(TAG,"ON HIDE");
	}
	
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener()
    {
		public void remove(int which)
        {
			// The name is read before the row is removed, because the index is no longer valid
			// afterwards.
			String itemToRemove=mlist.get(which).name;
			
			mlist.remove(which);
			// Once only the header is left, a type 2 placeholder is put at index 1 so the list
			// does not look empty.
			if (mlist.size()==1)
			{
				favoriteObject o=new favoriteObject();
				o.name=(getString(R.string.no_search));
				o.folder="";
				o.type=2;
				o.removeDisabled=true;
				o.focusDisabled=true;
				mlist.add(1,o);
			}
			
			updateList();
			// Only one deletion can wait for undo, so a previous pending one is written to the
			// database before the new one takes its place.
			if (mItemToRemove!="")
				databaseManager.getInstance().deleteSearch(mItemToRemove);
			
            mItemToRemove=itemToRemove;	
 			undo_ticker_parent.startAnimation(AnimationUtils.loadAnimation(mDataManager.mApplicationContext, R.anim.fadein));
			undo_ticker_parent.setVisibility(View.VISIBLE);
			undo_ticker_label.setText(R.string.cancel);
			// Restarting the 3.5 second timer gives each new removal its own full undo window.
			mHandlerUndo.removeCallbacks(mTaskUndo);
	        mHandlerUndo.postDelayed(mTaskUndo, 3500);
        }
    };
    
    private String mItemToRemove="";
    private Handler mHandlerUndo=new Handler();
    private Runnable mTaskUndo = new Runnable() 
    {
        public void run() 
        {
        	// When the timer runs without a cancel, the pending search is deleted from the
        	// database, and then the ticker is hidden.
        	if (mItemToRemove!="")
        	{
				databaseManager.getInstance().deleteSearch(mItemToRemove);
			}
        	mItemToRemove="";
        	undo_ticker_parent.setVisibility(View.INVISIBLE);
        }
    };
    
	public void onClick(View v) {		
		if (mDataManager.areAllDatasLoaded()) 
        {			
			switch (v.getId()) 
			{
			    // Cancel
			    case R.id.undo_ticker:
			    	// Clearing the pending name and the timer before computeList means the search
			    	// is never deleted, and the reread from the database restores its row.
			    	mItemToRemove="";
	        		mHandlerUndo.removeCallbacks(mTaskUndo);	
	            	computeList();
			    	undo_ticker_parent.setVisibility(View.INVISIBLE);
			    	break;
			}
		}
	}
}
