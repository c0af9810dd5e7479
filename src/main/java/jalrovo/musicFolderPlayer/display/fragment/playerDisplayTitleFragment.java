/*
 * Shows the current song's artist and title in two text views. It registers for media-player
 * events when its view is created and unregisters in onDestroy. Every playback event and each
 * onShow rewrite both texts from the service's current song.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

public class playerDisplayTitleFragment extends Fragment implements mediaPlayerServiceEvents,IFragment {

	private dataManager mDataManager;
	
	private String TAG="player display titles";

	/**
	 * Null until onCreateView runs; updateTitleAndButtons checks both before writing.
	 */
	private TextView artist_tv,title_tv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.getActivity();

		View thisView = inflater.inflate(R.layout.player_fragment_display_titles, container, false);

		//data
		mDataManager = dataManager.getInstance();
		// Registration happens before the text views are looked up, which is why
		// updateTitleAndButtons checks them for null.
		mDataManager.registerMediaPlayerServiceListener(this);

		artist_tv = (TextView) thisView.findViewById(R.id.title1);
		artist_tv.setTypeface(mDataManager.textFontLight);
		title_tv = (TextView) thisView.findViewById(R.id.title2);
		title_tv.setTypeface(mDataManager.textFontLight);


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
		mDataManager = dataManager.getInstance();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}

	@Override
	public void onShow(){
		logManager.getInstance().trace(TAG, "ON SHOW");
		mDataManager = dataManager.getInstance();
		// Before all data is loaded the texts keep their layout values until a later event.
		if ( mDataManager.areAllDatasLoaded() ){
			updateTitleAndButtons();
		}
	}

	/**
	 * Nothing runs periodically here, so hiding needs no cleanup.
	 */
	@Override
	public void onHide() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mDataManager.unregisterMediaPlayerServiceListener(this);
	}

	public void updateTitleAndButtons(){
		if( mDataManager.areAllDatasLoaded() && artist_tv != null && title_tv != null ){
			mediaFileObject mediaFile = mDataManager.mMediaPlayerService.getCurrentSong();
			// With no current song both texts are cleared rather than left showing the previous
			// track.
			if (mediaFile == null){
				artist_tv.setText("");
				title_tv.setText("");

			}else{
				artist_tv.setText(mediaFile.displayArtist);
				title_tv.setText(mediaFile.displayTitle);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/*
	 * 
	 * mediaplayer event listeners 
	 * 
	 * 
	 */
	@Override
	public void onPlaylistChanged() {
		// The playlist event and the song, play, pause and stop events all refresh the same two
		// fields.
		updateTitleAndButtons();
	}

	@Override
	public void onSongChanged() {
		updateTitleAndButtons();
	}

	@Override
	public void onPlayMedia() {
		updateTitleAndButtons();
	}

	@Override
	public void onPauseMedia() {
		updateTitleAndButtons();
	}

	@Override
	public void onStopMedia() {
		updateTitleAndButtons();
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
