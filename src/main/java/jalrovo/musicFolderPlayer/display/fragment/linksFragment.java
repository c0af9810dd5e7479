/*
 * Menu page of five buttons, each of which switches the page manager to another fragment. Clicks
 * are ignored until all data is loaded, and are debounced by the busy flag, which mTaskBusy clears
 * 400 ms after each accepted click. The equalizer page opens only when the media player service
 * and all four of its audio effects exist; otherwise an alert is shown.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;

//////////////////////////////////////////////////
// Menu links
//////////////////////////////////////////////////
public class linksFragment extends Fragment implements View.OnClickListener,IFragment {

	private dataManager mDataManager;
	private String TAG="links";	
	/**
	 * Set on each accepted click and cleared by mTaskBusy; while it is true, further clicks are
	 * dropped.
	 */
	private boolean busy = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.getActivity();
		return inflater.inflate(R.layout.links, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        View thisView = getView();
        mDataManager = dataManager.getInstance();	
        Button bt=(Button)thisView.findViewById(R.id.player_bt);
        bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);	
		bt=(Button)thisView.findViewById(R.id.browser_bt);
        bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);
		bt=(Button)thisView.findViewById(R.id.search_bt);
        bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);
		bt=(Button)thisView.findViewById(R.id.playlists_bt);
        bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);
		bt=(Button)thisView.findViewById(R.id.equalizer_bt);
        bt.setOnClickListener(this);
		bt.setClickable(true);
		bt.setFocusable(true);
    }
	
	public void onClick(View v) {
		if (!busy)
		{
			busy=true;	
	    	// The busy timer starts even if the data is not loaded yet, so a click made during
	    	// loading still blocks clicks for 400 ms.
	    	mHandlerBusy.removeCallbacks(mTaskBusy);
	        mHandlerBusy.postDelayed(mTaskBusy, 400);
	        
		    if (mDataManager.areAllDatasLoaded())
			{
				switch (v.getId()) 
				{
				    case R.id.player_bt:
				    	pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,false);
						break;
					case R.id.browser_bt:
						pageManager.getInstance().updateFragment(pageManager.FRAGMENT_FAVORITE_FOLDERS,false);
						break;
					case R.id.search_bt:
						pageManager.getInstance().updateFragment(pageManager.FRAGMENT_FAVORITE_SEARCH,false);
						break;
					  case R.id.playlists_bt:
						  pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYLISTS,false);
						  break;
					case R.id.equalizer_bt:
						// If the service or any one of the four effects is missing, an error alert
						// is shown instead of the equalizer page.
						if (mDataManager.mMediaPlayerService==null ||
							mDataManager.mMediaPlayerService.mEqualizer==null || 
								mDataManager.mMediaPlayerService.mBassBoost==null ||
									mDataManager.mMediaPlayerService.mVirtualizer==null ||
										mDataManager.mMediaPlayerService.mPresetReverb==null)
									mDataManager.alert(R.string.equalizer_error,"");
						else
							pageManager.getInstance().updateFragment(pageManager.FRAGMENT_EQUALIZER,false);
						break;
				}
			}
		}
	}
	
    private Handler mHandlerBusy=new Handler();
    private Runnable mTaskBusy = new Runnable() 
    {
        public void run() 
        {
        	busy=false;
        }
    };
    
	/**
	 * No key is handled here; false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
    
    ///////////// Call back
	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		return false;
	}

	@Override
	public void onShow() {
		// The singleton reference is fetched again each time the page is shown.
		mDataManager = dataManager.getInstance();
	}

	@Override
	public void onHide() {
	}
}
