/*
 * Shows and edits the sleep timer, using the singleton sleepTimerManager for the duration, the
 * fading flag and the activation state. onCreateView builds the view and registers the fragment as
 * the manager's listener, and onDestroy unregisters it; between those calls the manager pushes
 * changes through onDurationChanged and onTimerStopped. Button clicks write back into the manager,
 * which reports the new value through onDurationChanged. onResume calls onShow, which refreshes
 * the start/stop label and the shown duration only while this page is the current fragment and all
 * data are loaded.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.event.sleepTimerEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.sleepTimerManager;

public class sleepTimerFragment extends Fragment implements  IFragment, View.OnClickListener ,sleepTimerEvents{
	
	private String TAG = "sleepTimer fragment";
	private dataManager mDataManager;
	private sleepTimerManager mSleepTimerManager;
	/**
	 * Whole minutes of the shown duration, filled by onDurationChanged.
	 */
	private TextView mDurationMin;
	/**
	 * Leftover seconds of the shown duration, 0 to 59 for a positive value.
	 */
	private TextView mDurationSecs;
	/**
	 * Toggles the timer; its label is kept in step with getActivated() by onShow, onClick and
	 * onTimerStopped.
	 */
	private Button mStartSleepTimer;
	private CheckBox mFadeSound;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logManager.getInstance().trace(TAG, "ON CREATE");
		super.getActivity();
		View thisView = inflater.inflate(R.layout.sleep_timer_fragment, container,false);
		mDataManager = dataManager.getInstance();
		mSleepTimerManager = sleepTimerManager.getInstance();
		// From here the manager calls back into this fragment, so the view fields must be set
		// before any callback reaches them.
		mSleepTimerManager.registerSleepTimerManagerListener(this);
		TextView fadeSoundDetails = (TextView) thisView.findViewById(R.id.fade_sound_details);
		fadeSoundDetails.setTypeface(mDataManager.textFontRegular);
		
		//------------------ DURATION
		
		Button sleepTimerMinus = (Button) thisView.findViewById(R.id.sleep_timer_moins);
		sleepTimerMinus.setOnClickListener(this);
		
		Button sleepTimerPlus = (Button) thisView.findViewById(R.id.sleep_timer_plus);
		sleepTimerPlus.setOnClickListener(this);
		
		mDurationMin = (TextView) thisView.findViewById(R.id.durationMin);
		mDurationMin.setTypeface(mDataManager.textFontLight);
		
		mDurationSecs = (TextView) thisView.findViewById(R.id.duratioSecs);
        mDurationSecs.setTypeface(mDataManager.textFontLight);
		
		//------------------ START STOP
		mStartSleepTimer = (Button) thisView.findViewById(R.id.start_sleep_timer);
		mStartSleepTimer.setOnClickListener(this);
		
		//------------------ FADE SOUND
		
		mFadeSound = (CheckBox) thisView.findViewById(R.id.fade_sound);
		mFadeSound.setTypeface(mDataManager.textFontRegular);
		// Starts from the manager's stored fading choice, so the box matches it whenever the view
		// is rebuilt.
		mFadeSound.setChecked(mSleepTimerManager.getFading());
		mFadeSound.setOnClickListener(this);
		
		return thisView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mSleepTimerManager != null){
			mSleepTimerManager.unregisterSleepTimerManagerListener();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		logManager.getInstance().trace(TAG , "ON RESUME ");
		onShow();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG , "ON PAUSE");
		onHide();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isBackPressed = false;
		// Back returns to the player page and reports the key as consumed; any other key is left
		// to the caller.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER,false);
			isBackPressed = true;
		} else{
			isBackPressed = false;
		}
		return isBackPressed;
	}
	
	@Override
	public void onShow() 
	{
		// Reads the singleton again before checking whether data are loaded.
		mDataManager = dataManager.getInstance();
		if (pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_SLEEP_TIMER
				&& mDataManager.areAllDatasLoaded())
		{
			logManager.getInstance().trace(TAG , "ON SHOW");
			if(mSleepTimerManager.getActivated())
			{
				mStartSleepTimer.setText(R.string.stop);
			}
			else
			{
				mStartSleepTimer.setText(R.string.start);
			}
			// A running timer shows its live duration; an idle one shows the saved length that the
			// next start will use.
			if(mSleepTimerManager.getActivated())
			{
				onDurationChanged(mSleepTimerManager.getSleepDuration());	
			}
			else
			{
				onDurationChanged(mSleepTimerManager.getSavedSleepDuration());
			}
		}
	}
	
	@Override
	public void onHide()
	{
		logManager.getInstance().trace(TAG ,"ON HIDE");
	}
	
	
	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		// Only the sleep timer and shake items are handled here; any other item returns false for
		// another handler.
		boolean isOptionSelected = true;
		switch (menuItem.getItemId()) {
		case R.id.sleep_timer:
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SLEEP_TIMER,true);
			break;
		case R.id.shake:
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SHAKE,true);
			break;
		default:
			isOptionSelected = false;
			break;
		}
		return isOptionSelected;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
	    case R.id.start_sleep_timer:
	    	// Only the paid build can start or stop the timer; otherwise a premium popup opens on
	    	// the main activity.
	    	if(dataManager.getInstance().isPaidApplication)
	    	{
	    		if(mSleepTimerManager.getActivated())
		    	{
	    			mSleepTimerManager.setActivated(false);
		    		mStartSleepTimer.setText(R.string.start);
		    	}
		    	else
		    	{
		    		mSleepTimerManager.setActivated(true);
		    		mStartSleepTimer.setText(R.string.stop);
		    	}
	    	}
	    	else
	    	{
	    		dataManager.getInstance().showPremiumPopup(pageManager.getInstance().mMainActivity);
	    	}
	        break;
	    case R.id.sleep_timer_moins:
	    	// Steps are 300 seconds (five minutes) applied to the saved length, not the running
	    	// countdown; 1800 becomes 1500.
	    	mSleepTimerManager.setSleepDuration(mSleepTimerManager.getSavedSleepDuration() - 300);
	        break;
	    case R.id.sleep_timer_plus:
	    	mSleepTimerManager.setSleepDuration(mSleepTimerManager.getSavedSleepDuration() + 300);
	        break;
	    case R.id.fade_sound:
	        mSleepTimerManager.setFading(mFadeSound.isChecked());
	        break;
	    default:
	        break;
		};
	}

	@Override
	public void onDurationChanged(int duration) 
	{
		// Splits a count of seconds, e.g. 1530 gives 1530 / 60 = 25 minutes and 1530 - 1500 = 30
		// seconds.
		int mins = (int)Math.floor(duration / 60); 
		int secs = duration - (mins*60);
		mDurationMin.setText("" + mins);
		mDurationSecs.setText("" + secs);
	}

	@Override
	public void onTimerStopped() 
	{
		// Sent by the manager when the countdown ends, so the button offers Start again.
		mStartSleepTimer.setText(R.string.start);
	}
}
