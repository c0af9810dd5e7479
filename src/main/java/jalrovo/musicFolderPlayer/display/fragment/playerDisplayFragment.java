/*
 * Shows playback progress as a seek bar plus elapsed-time text, and a background image from the
 * shared googleImages helper. onCreateView registers the fragment with dataManager for screen and
 * media-player events and with the image helper, and onDestroy unregisters all three.
 * onResume/onShow start a Handler loop that refreshes the progress, but only once all data is
 * loaded and the screen is on. onPause/onHide stop that loop, pause the image helper and clear the
 * image. Image callbacks change the ImageView only inside runOnUiThread.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.event.googleImagesEvents;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.event.screenEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.tools.googleImages;
import jalrovo.musicFolderPlayer.framework.tools.tools;

public class playerDisplayFragment extends Fragment implements mediaPlayerServiceEvents,screenEvents,googleImagesEvents,SeekBar.OnSeekBarChangeListener,IFragment{

	private dataManager mDataManager;
	/**
	 * True only from the end of onCreateView until onDestroy, so onHide does no work before the
	 * views and listeners exist.
	 */
	private boolean screenConfigured=false;

	private String TAG="player display";
	/**
	 * Static, so it is shared by every instance: each onCreateView appends the current value to
	 * TAG and then increments it, giving log tags such as "player display1" and then "player
	 * display2".
	 */
	private static int nbr=1;
	private TextView time_tv=null;
	private SeekBar song_progress=null;
	/**
	 * Replaced by the seek bar's own max in onCreateView; used to convert between playback
	 * milliseconds and bar positions in both directions.
	 */
	int song_progress_max=100;
	private ImageView googleImage_iv=null;

    private Handler mHandlerUpdateDisplay = new Handler(); 
	/**
	 * Reschedules itself every 200 ms; removing callbacks first keeps at most one copy pending.
	 * doOnResume and onPlayMedia post the first run with a 1000 ms delay.
	 */
	private Runnable mTaskUpdateDisplay = new Runnable() {
		public void run() {
			updateProgress();
			mHandlerUpdateDisplay.removeCallbacks(this);
			mHandlerUpdateDisplay.postDelayed(this, 200); 
		} 
	};

	/**
	 * Set by the screen events; while false, doOnResume neither starts the refresh loop nor
	 * resumes the image.
	 */
	private boolean screenOn=true;

	/*
	 *
	 * Creation initialization screen and services
	 *
	 */	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.getActivity();
		logManager.getInstance().trace(TAG, "ON CREATE");

		screenConfigured=false;
		View thisView = inflater.inflate(R.layout.player_fragment_display, container, false);

		mDataManager = dataManager.getInstance();
		

		time_tv = (TextView) thisView.findViewById(R.id.time_tv);
		time_tv.setTypeface(mDataManager.textFontThin);
		song_progress = (SeekBar) thisView.findViewById(R.id.song_progress);
		// Reading the max from the inflated layout keeps the conversions correct whatever range
		// the layout sets.
		song_progress_max=song_progress.getMax(); 
		song_progress.setOnSeekBarChangeListener(this);
		song_progress.setClickable(true);
		song_progress.setFocusable(true);
		song_progress.setProgress(1);
		
		
		googleImage_iv = (ImageView) thisView.findViewById(R.id.googleImage_iv);
		googleImage_iv.setVisibility(View.INVISIBLE);
		googleImage_iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		

		// Created lazily and stored on dataManager, so every fragment instance shares one image
		// helper.
		if (mDataManager.mGoogleImages==null){
			mDataManager.mGoogleImages=new googleImages();
		}
		
		// Each registration is undone in onDestroy.
		mDataManager.registerScreenEventsListener(this);
		mDataManager.registerMediaPlayerServiceListener(this);
		mDataManager.mGoogleImages.registerListener(this);

		screenConfigured=true;
		TAG+=nbr;
		nbr++;

		return thisView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		mDataManager = dataManager.getInstance();
		logManager.getInstance().trace(TAG, "ON RESUME " );
		onShow();
	}

	@Override
	public void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}
	
	public void onShow(){
		mDataManager = dataManager.getInstance();
		// Before all data is loaded nothing starts; the loop only begins on a later onShow or
		// onScreenOnLock.
		if ( mDataManager != null && mDataManager.areAllDatasLoaded() ){
			logManager.getInstance().trace(TAG, "ON SHOW");
			doOnResume();
		}
	}

	public void onHide(){
		mDataManager = dataManager.getInstance();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		if(screenConfigured){
			
			// Records the current song so that doOnResume can later tell, through
			// isSameAsCurrentSongWhenScreenPaused, whether the song changed while hidden.
			if (mDataManager.mMediaPlayerServiceBinded && mDataManager.mMediaPlayerService.getCurrentSong() != null){
				mDataManager.mMediaPlayerService.saveCurrentSongWhenScreenPaused();
			}
			// false selects googleImages.onPause, the hide path, instead of pauseLoop, which is
			// used for media pause and stop.
			pauseAutoUpdateDisplay(false);
			
			onReleaseLastImage();
		}
	}
		

	@Override
	public void onStop() {
		super.onStop();
		logManager.getInstance().trace(TAG, "ON STOP");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		screenConfigured=false;
		logManager.getInstance().trace(TAG, "ON DESTROY");
		
		// Drops any pending refresh so the loop does not keep running after the fragment is
		// destroyed.
		mHandlerUpdateDisplay.removeCallbacks(mTaskUpdateDisplay);
		googleImage_iv=null;
		if (mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.unregisterListener(this);
		}
		mDataManager.unregisterScreenEventsListener(this);
		mDataManager.unregisterMediaPlayerServiceListener(this);
	}

	/*
	 *
	 * helpers
	 *
	 */
	private void doOnResume() {
		if ( screenOn==true && mDataManager.areAllDatasLoaded() ){

			updateProgress();
			mHandlerUpdateDisplay.removeCallbacks(mTaskUpdateDisplay);
			mHandlerUpdateDisplay.postDelayed(mTaskUpdateDisplay, 1000);
			
			if(mDataManager.mMediaPlayerService.isPlaying() && mDataManager.mGoogleImages != null){
				
				mDataManager.mGoogleImages.onResume();
				
				// If the song changed while hidden, the helper is given the new song; otherwise an
				// image already loaded is put back and shown.
				if (mDataManager.mMediaPlayerService.isSameAsCurrentSongWhenScreenPaused() == false){
					mDataManager.mGoogleImages.setCurrentSong(mDataManager.mMediaPlayerService.getCurrentSong());
					
				}else if (mDataManager.mGoogleImages.mCurrentImage != null){
					onNewImageAvailable();
					onShowImage();
				}
			}
		}
	}

	public void updateProgress(){
		if(mDataManager.areAllDatasLoaded() && song_progress != null && time_tv != null ){
			long position = mDataManager.mMediaPlayerService.getPosition();
			long duration = mDataManager.mMediaPlayerService.getDuration();

			// A duration below 1 ms resets the bar to 1 and blanks the time.
			if ( duration < 1 ) { // no valid duration
				song_progress.setProgress(1);
				time_tv.setText("");
			}else{
				// Multiplying before dividing keeps precision: with max 100, position 30000 and
				// duration 120000 this gives 3000000/120000 = 25.
				long seekPosition=song_progress_max*position/duration;
				// Values beyond int range reset the display instead of being converted.
				if (position > Integer.MAX_VALUE || duration > Integer.MAX_VALUE || seekPosition > Integer.MAX_VALUE){
					song_progress.setProgress(1);
					time_tv.setText("");
				}else {
					song_progress.setProgress(tools.convertLongToInt(seekPosition));
					time_tv.setText(tools.getPrettyTimeFromMillis(position));
				}
			}
		}
	}

	private void pauseAutoUpdateDisplay(boolean pauseFromUser) { 
		mHandlerUpdateDisplay.removeCallbacks(mTaskUpdateDisplay);
		if (pauseFromUser == true){
			mDataManager.mGoogleImages.pauseLoop();
		}else{
			mDataManager.mGoogleImages.onPause();
		}
	}



	//seekbar event
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; updateProgress calls setProgress, which reports fromUser false, so
		// the refresh loop does not trigger seeks. Example: duration 200000, progress 40 and max
		// 100 seek to 80000 ms.
		if (fromUser && mDataManager.areAllDatasLoaded()){
			long duration = mDataManager.mMediaPlayerService.getDuration();
			long position = duration * song_progress.getProgress() / song_progress_max;

			mDataManager.mMediaPlayerService.seekAbsolute(tools.convertLongToInt(position));
		}
	}




	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}



	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/*
	 * 
	 * Screen events listeners
	 * 
	 */
	@Override
	public void onScreenOff() {
		if(mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.onPause();
		}
		screenOn=false;
	}



	@Override
	public void onScreenOnLock() {
		if(mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.onResume();
		}
		screenOn=true;
		// Unlike onScreenOnUnlock, this also restarts the refresh loop and the image logic.
		doOnResume();
	}

	@Override
	public void onScreenOnUnlock() {
		if(mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.onResume();
		}
		screenOn=true;
	}


	/*
	 * 
	 * mediaplayer event listeners 
	 * 
	 * 
	 */
	@Override
	public void onPlaylistChanged() {
		updateProgress();
		if (mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.setCurrentSong(mDataManager.mMediaPlayerService.getCurrentSong());
		}
	}

	@Override
	public void onSongChanged() {
		if (mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.setCurrentSong(mDataManager.mMediaPlayerService.getCurrentSong());
		}
	}

	@Override
	public void onPlayMedia() {
		// Playback start restarts the refresh loop with a one-second delay and resumes the image
		// loop.
		mHandlerUpdateDisplay.removeCallbacks(mTaskUpdateDisplay);
		mHandlerUpdateDisplay.postDelayed(mTaskUpdateDisplay, 1000); 
		if (mDataManager.mGoogleImages != null){
			mDataManager.mGoogleImages.resumeLoop();
		}
	}

	@Override
	public void onPauseMedia() {
		// The true argument calls pauseLoop on the image helper; stop, below, does the same.
		pauseAutoUpdateDisplay(true);
	}

	@Override
	public void onStopMedia() {
		pauseAutoUpdateDisplay(true);
	}


	/*
	 *
	 * google images events
	 *
	 */
	@Override
	public void onReleaseLastImage() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (googleImage_iv != null){
					// Replaces the bitmap with a transparent resource, then requests garbage
					// collection so the old bitmap can be reclaimed.
					googleImage_iv.setImageResource(android.R.color.transparent);
					System.gc();
				}
			}
		});	
		
	}

	@Override
	public void onNewImageAvailable() {
		// getActivity() is null while the fragment is detached; then the new image is not applied.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (googleImage_iv != null) {
						try {
							// Any exception from setting the bitmap is printed and the view keeps
							// its previous content.
							googleImage_iv.setImageBitmap(mDataManager.mGoogleImages.mCurrentImage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	@Override
	public void onHideImage() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(googleImage_iv != null){
					googleImage_iv.setVisibility(View.INVISIBLE);
				}
			}
		});	
	}

	@Override
	public void onShowImage() {
		// The activity is read once, so the null check and the runOnUiThread call use the same
		// reference.
		Activity thisact=getActivity();
		if(thisact!=null){
			thisact.runOnUiThread(new Runnable() {
				public void run() {
					if(googleImage_iv != null){
						googleImage_iv.setVisibility(View.VISIBLE);
						googleImage_iv.invalidate();
					}
				}
			});
		}

	}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
