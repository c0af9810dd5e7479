/*
 * Counts a sleep timer down once per second on a Handler. When the count runs out, it stops the
 * media player service; when fading is on, it lowers the volume over the final 300 seconds.
 * Duration, fading and the activation flag are saved through preferenceManager, whose instance
 * must already exist when getInstance first builds this one. A single registered listener hears
 * each duration change and the stop.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import android.os.Handler;

import jalrovo.musicFolderPlayer.framework.event.sleepTimerEvents;

public class sleepTimerManager {
	private static String TAG = "sleepTimerManager";
	
	private static sleepTimerManager mInstanceOfSleepTimerManager;
	
	/**
	 * Counted in seconds, and ticks down by one each second; setSleepDuration accepts 300 up to
	 * 5399.
	 */
	private int mDuration = 5*60; 		// value can range from 5 to 90 minutes
	private boolean mActivated = false;
	private boolean mFading = false; 
	private sleepTimerEvents mListener;
	
	private Handler mHandlerTime=new Handler();
	private Runnable mTaskTime=new Runnable() {
		@Override
		public void run() {
			mDuration--;
			// Cleared before reposting so at most one tick stays queued.
			mHandlerTime.removeCallbacks(mTaskTime);
			
			logManager.getInstance().trace(TAG, "sleep duration="+mDuration);
			// The stop happens on the tick that takes the count below zero, which is one second
			// after it reaches 0.
			if (mDuration<0) {
				stopTimer();
				dataManager.getInstance().mMediaPlayerService.stop();
			} else {
				if (mListener!=null) mListener.onDurationChanged(mDuration);
				manageFading();
				mHandlerTime.postDelayed(mTaskTime,1000);
			}
			

		}};
	
	// Methodes static
	public static sleepTimerManager getInstance() {
		if (mInstanceOfSleepTimerManager==null)
			mInstanceOfSleepTimerManager = new sleepTimerManager();
		return mInstanceOfSleepTimerManager;
	}
	
	// Constructeurs (no new or public constructor)
	private sleepTimerManager() {
		mDuration = preferenceManager.getInstance().getIntPreference("sleepDuration", 5*60);
		mActivated = false;
		mFading = preferenceManager.getInstance().getBooleanPreference("sleepFading", false);
	}
	
	// Methodes of sleepTimerManager
	public void registerSleepTimerManagerListener(sleepTimerEvents listener) {
		mListener = listener;
	}
	
	public void unregisterSleepTimerManagerListener() {
		mListener = null;
	}
	
	private void stopTimer() {
		logManager.getInstance().trace(TAG, "stop timer");
		// Restores the saved duration for the next run. When the timer was running,
		// setActivated(false) enters stopTimer once more, and that inner call stops there because
		// the flag is already false.
		setSleepDuration(preferenceManager.getInstance().getIntPreference("sleepDuration", 5*60));
		setActivated(false);
		manageFading();
		if (mListener!=null) {
			mListener.onTimerStopped();
			mListener.onDurationChanged(mDuration);
		}
		
	}
	
	public int getSleepDuration() {
		return mDuration;
	}
	public int getSavedSleepDuration() {
		return preferenceManager.getInstance().getIntPreference("sleepDuration", 5*60);
	}
	
	public void setSleepDuration(int value) {
		// A value outside the range, or equal to the current one, is ignored with no save and no
		// event.
		if (value>=5*60 && value<90*60 && value!=mDuration) {
			mDuration = value;
			preferenceManager.getInstance().setIntPreference("sleepDuration", mDuration);
			
			// fire event
			if (mListener!=null) mListener.onDurationChanged(mDuration);
		}
	}
	public boolean getActivated() {
		return mActivated;
	}
	
	public void setActivated(boolean value) {
		if (value!=mActivated) {
			mActivated = value;
			preferenceManager.getInstance().setBooleanPreference("sleepActivated",mActivated);
			
			mHandlerTime.removeCallbacks(mTaskTime);
			
			if (mActivated) {
				// The first tick runs one second after activation.
				mHandlerTime.postDelayed(mTaskTime, 1000);		
			} else {
				stopTimer();
			}
		}
	}
	public boolean getFading() {
		return mFading;
	}
	
	public void setFading(boolean value) {
		if (mFading!=value) {
			mFading = value;
			preferenceManager.getInstance().setBooleanPreference("sleepFading",mFading);
			
			manageFading();
		}
	}
	
	// Volume fades out linearly during the last 5 minutes
	private void manageFading() {
		// Volume is the remaining fraction of 300 seconds, so 150 seconds left gives 0.5; outside
		// the last 300 seconds, or without fading, the volume is full.
		if (mFading && mDuration<5*60) {
			dataManager.getInstance().mMediaPlayerService.setVolume(mDuration*1.0f/(5*60));
		} else {
			dataManager.getInstance().mMediaPlayerService.setVolume(1.0f);
		}
	}
	
	
}
