/*
 * A playback control bar with play/pause, previous and next buttons, plus repeat and shuffle
 * buttons when the layout contains them. It listens to media player service events and redraws the
 * button icons on play, pause, stop and playlist changes. Clicks are ignored until all data is
 * loaded and for 200 ms after each accepted click. When controlsMode is 1, the repeat and shuffle
 * buttons seek 30 seconds back or forward instead of cycling their modes.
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
import android.widget.ImageButton;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

public class playerControlsFragment extends Fragment 
implements mediaPlayerServiceEvents	, android.view.View.OnClickListener, IFragment{

	private dataManager 		mDataManager; 
	
	private String				TAG = "player control";
	
	private ImageButton 		play_bt = null;
	
	private ImageButton 		repeat_bt = null;
	private ImageButton 		shuffle_bt = null;

	/**
	 * Click guard: set by each accepted click and cleared by mTaskBusy 200 ms later.
	 */
	private boolean 			busy = false;

	private Handler 			mHandlerBusy = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.getActivity();
		
		logManager.getInstance().trace(TAG, "ON CREATE");
		
		// allocate manager
		mDataManager = dataManager.getInstance();

        // Subscribes to player events so the icons follow playback; onDestroy unsubscribes.
        mDataManager.registerMediaPlayerServiceListener(this);
		
		View thisView =  inflater.inflate(R.layout.player_fragment_control, container, false);

		play_bt = ((ImageButton)thisView.findViewById(R.id.play_bt));
		play_bt.setOnClickListener(this);
		play_bt.setClickable(true);
		play_bt.setFocusable(true);
		
		ImageButton buttonSet = (ImageButton)thisView.findViewById(R.id.next_bt);
		buttonSet.setOnClickListener(this);
		buttonSet.setClickable(true);
		buttonSet.setFocusable(true);

	
		buttonSet = (ImageButton)thisView.findViewById(R.id.prev_bt);
        buttonSet.setOnClickListener(this);
        buttonSet.setClickable(true);
        buttonSet.setFocusable(true);
        
        repeat_bt = (ImageButton)thisView.findViewById(R.id.repeat_bt);
        // The repeat and shuffle buttons are optional in the layout, so each is wired only when it
        // exists.
        if (repeat_bt != null)
        {
	        repeat_bt.setOnClickListener(this);
	        repeat_bt.setClickable(true);
	        repeat_bt.setFocusable(true);
        }
        
        shuffle_bt = (ImageButton)thisView.findViewById(R.id.shuffle_bt);
        if (shuffle_bt != null)
        {
	        shuffle_bt.setOnClickListener(this);
	        shuffle_bt.setClickable(true);
	        shuffle_bt.setFocusable(true);
        }
		
		return thisView;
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
		logManager.getInstance().trace(TAG, "ON DESTROY");
		
        mDataManager.unregisterMediaPlayerServiceListener(this);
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
	public void onStop()
	{
		logManager.getInstance().trace(TAG, "ON STOP");
		super.onStop();
	}	

	
	@Override
	public boolean optionsItemSelected(MenuItem item)
	{
		return false;
	}

	
	public void onStopMedia() {
		refreshButtons();
	}
	

	public void onPlaylistChanged()
	{
		refreshButtons();
	}

	
	//needed for the interface
	public void onSongChanged()
	{		
	}
	
	public void onPlayMedia()
	{
		refreshButtons();
	}
	
	public void onPauseMedia() 
	{
		refreshButtons();
	}

	
	//buttons
	@Override
	public void onClick(View v) {
		
		
		// Example: a click at 0 ms is handled, a click at 150 ms is dropped, and a click at 250 ms
		// is handled again.
		if ((mDataManager.areAllDatasLoaded()==false)||(busy))
			return;
	
		busy = true;
	    // Cancels any pending reset before posting a new one, so only one release is ever
	    // scheduled.
	    mHandlerBusy.removeCallbacks(mTaskBusy);//relaunch idle task
	    mHandlerBusy.postDelayed(mTaskBusy, 200);
		
		if (mDataManager.areAllDatasLoaded()==false)
		{
			return;
		}

        
		switch (v.getId()) 
		{

		case R.id.play_bt:
			// Play, previous and next do nothing while the queue is empty.
			if (mDataManager.mMediaPlayerService.mQueueList.size() > 0) 
			{
				mDataManager.mMediaPlayerService.togglePlayPause();

			}
			break;


		case R.id.prev_bt:
			if (mDataManager.mMediaPlayerService.mQueueList.size() > 0) 
			{
				mDataManager.mMediaPlayerService.prev();
			}
			break;

			
		case R.id.next_bt:
			if (mDataManager.mMediaPlayerService.mQueueList.size() > 0) 
			{
				mDataManager.mMediaPlayerService.next(false);
			}
			break;

			
		case R.id.repeat_bt:
	        // seek backward or cycle the repeat mode
			if (mDataManager.controlsMode == 1) {

				mDataManager.mMediaPlayerService
						.seekRelative(-30000);
			}
			else if (mDataManager.controlsMode == 0) {
				// Cycles the repeat mode 0→1→2→3→0; any other value also returns to 0.
				int mode = mDataManager.mMediaPlayerService.getRepeatMode();
				Toast toast;
				if (mode==0)
				{
					mDataManager.mMediaPlayerService.setRepeatMode(1);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.repeat_one, Toast.LENGTH_SHORT);						
				}
				else
				if (mode==1)
				{
					mDataManager.mMediaPlayerService.setRepeatMode(2);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.repeat_folder, Toast.LENGTH_SHORT);						
				}
				else
				if (mode==2)
				{
					mDataManager.mMediaPlayerService.setRepeatMode(3);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.repeat_on, Toast.LENGTH_SHORT);						
				}
				else
				{
					mDataManager.mMediaPlayerService.setRepeatMode(0);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.repeat_off, Toast.LENGTH_SHORT);						
				}
				refreshButtons();
				toast.show();

			}
			break;
	
		case R.id.shuffle_bt:
	        // seek forward or cycle the shuffle mode
			if (mDataManager.controlsMode == 1) {

				mDataManager.mMediaPlayerService
						.seekRelative(30000);
			}
			else if (mDataManager.controlsMode == 0) {
				// Cycles the shuffle mode 0→1→2→0; any value other than 0 or 1 returns to 0.
				int mode = mDataManager.mMediaPlayerService.getShuffleMode();
				Toast toast;
				if (mode==0)
				{
					mDataManager.mMediaPlayerService.setShuffleMode(1);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.shuffle_folder, Toast.LENGTH_SHORT);						
				}
				else
				if (mode==1)
				{
					mDataManager.mMediaPlayerService.setShuffleMode(2);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.shuffle_on, Toast.LENGTH_SHORT);						
				}
				else
				{
					mDataManager.mMediaPlayerService.setShuffleMode(0);
					toast = Toast.makeText(mDataManager.mApplicationContext, R.string.shuffle_off, Toast.LENGTH_SHORT);						
				}
				refreshButtons();
				toast.show();

			}
			break;

		}
	}

	
	private void refreshButtons()
	{
		// If either optional button is missing, it returns before the play/pause background is
		// updated as well.
		if ((repeat_bt == null)||(shuffle_bt == null))
			return;
		
        // A controlsMode other than 0 or 1 leaves the repeat and shuffle icons unchanged.
        if (mDataManager.controlsMode == 1) {

        	repeat_bt	.setImageResource(R.drawable.backward_jump);		        
	        shuffle_bt	.setImageResource(R.drawable.forward_jump);
         
        }
        else if (mDataManager.controlsMode == 0) {
	
			// Repeat modes 0, 1 and 2 each have their own icon; every other value shows repeat4.
			int mode = mDataManager.mMediaPlayerService.getRepeatMode();
        	if (mode==0)
        	{
        		repeat_bt	.setImageResource(R.drawable.repeat);		        
        	}
        	else
			if (mode==1)
        	{
        		repeat_bt	.setImageResource(R.drawable.repeat2);		        
        	}
        	else
			if (mode==2)
        	{
        		repeat_bt	.setImageResource(R.drawable.repeat3);		        
        	}
			else
			{
        		repeat_bt	.setImageResource(R.drawable.repeat4);		        
        	}

			// Shuffle modes 0 and 1 have their own icons; every other value shows shuffle3.
			mode = mDataManager.mMediaPlayerService.getShuffleMode();
        	if (mode==0)
        	{
        		shuffle_bt	.setImageResource(R.drawable.shuffle);		        
        	}
			else
        	if (mode==1)
        	{
        		shuffle_bt	.setImageResource(R.drawable.shuffle2);
        	}
			else
			{
        		shuffle_bt	.setImageResource(R.drawable.shuffle3);		        
        	}
        }
        
       		

		// update play/pause button
		if (mDataManager.mMediaPlayerService.isPlaying() == true) 
		{
		   play_bt.setBackgroundResource(R.layout.theme_pause);
		}
		else
		{
			play_bt.setBackgroundResource(R.layout.theme_play);
		}

        

	}

	
	
	@Override //from IFragment
	public void onShow()
	{
		mDataManager = dataManager.getInstance();
		// Before all data is loaded the service state is not read, so the icons keep their layout
		// defaults.
		if (mDataManager.areAllDatasLoaded())
		{
			logManager.getInstance().trace(TAG, "ON SHOW");

			refreshButtons();
		}		
	}
	
	
	@Override //from IFragment
	public void onHide()
	{
		logManager.getInstance().trace(TAG, "ON HIDE");
		
	
	}
	
	private Runnable mTaskBusy = new Runnable() {
		public void run() {
			// release the click guard
			busy = false;			
	   }
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event )
	{
		return false;
	}


}
