/*
 * A container fragment for the player screen: it inflates a layout that differs between phones and
 * tablets and adds display, list and controls child fragments into whichever containers that
 * layout holds. Options-menu items go to the media service, new activities or pageManager page
 * switches. Two back presses less than one second apart finish the main activity. onShow and
 * onHide pass through pageManager to the child containers named in the id arrays.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.activity.aboutActivity;
import jalrovo.musicFolderPlayer.display.activity.preferencesActivity;
import jalrovo.musicFolderPlayer.display.activity.sendErrorReportActivity;
import jalrovo.musicFolderPlayer.display.activity.unlockActivity;
import jalrovo.musicFolderPlayer.display.activity.whatsNewActivity;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.Date;

public class playerGroupFragment extends Fragment implements IFragment {

	/**
	 * A previous view of this fragment is detached from its old parent below before a new one is
	 * inflated.
	 */
	private View view;
	private String TAG = "player fragment group";

	//child fragment containers for phones and tablets
	private int[] tabFragments_for_phones = { R.id.fragment_playerDisplayFragment, R.id.fragment_playerListFragment, R.id.fragment_playerControlsFragment};
	/**
	 * Used only as a list of ids in this file; onShow and onHide pass the show-hide array or the
	 * phone array, not this one.
	 */
	private int[] tabFragments_for_tablet = { R.id.fragment_linksFragment, R.id.fragment_playerControlsFragment , R.id.fragment_playerDisplayFragment, R.id.fragment_playerDisplayTitleFragment};
	private int[] tabFragments_for_tablet_show_hide = { R.id.fragment_playerListFragment };//shown and hidden with this group on tablets

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A View can have only one parent, so a leftover view is removed from its old container.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.player_fragment_group, container,
				false);


		// Child fragments are looked up by tag first, so recreating the view does not add a second
		// copy of a child the manager still holds.
		FragmentManager fragMgr = getChildFragmentManager();
		FragmentTransaction tr = getChildFragmentManager().beginTransaction();

		////////playerDisplayFragment////////////////////
		int resId = R.id.fragment_playerDisplayFragment;
		String tag = "playerDisplayFragment";
		View containerView = view.findViewById(resId);
		Fragment frag = null;
		// Containers missing from the current layout are only logged; that child is skipped.
		if (containerView != null) {

			frag = fragMgr.findFragmentByTag(tag);
			if (frag == null) {
				frag = new playerDisplayFragment();
				tr.add(resId, frag, tag);
			}
		} else logManager.getInstance().trace(TAG,"playerDisplayFragment couldn't be attached to the scene !!");
		/////////////////////////////////////////////////

		////////playerListFragment////////////////
		resId = R.id.fragment_playerListFragment;
		tag = "playerListFragment";
		if (view.findViewById(resId) != null) {

			frag = fragMgr.findFragmentByTag(tag);
			if (frag == null) {
				frag = new playerListFragment();
				tr.add(resId, frag, tag);
			}
		} else logManager.getInstance().trace(TAG,"playerListFragment couldn't be attached to the scene !!");
		/////////////////////////////////////////////////


		////////playerControlsFragment////////////////
		resId = R.id.fragment_playerControlsFragment;
		tag = "playerControlsFragment";
		if (view.findViewById(resId) != null) {

			frag = fragMgr.findFragmentByTag(tag);
			if (frag == null) {
				frag = new playerControlsFragment();
				tr.add(resId, frag, tag);
			}
		} else logManager.getInstance().trace(TAG, "playerControlsFragment couldn't be attached to the scene !!");
		/////////////////////////////////////////////////


		tr.commit();		
		
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/* Resume */
	@Override
	public void onResume() {
		super.onResume();
		logManager.getInstance().trace(TAG, "ON RESUME ");
		onShow();
	}

	/* Pause */
	@Override
	public void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		dataManager mDataManager = dataManager.getInstance();
		// Items are handled only once data is loaded and the main activity is known; otherwise
		// false is returned and the item stays unhandled.
		if ( mDataManager.areAllDatasLoaded() == true ){

			if (pageManager.getInstance() == null ){
				return false;
			}

			mp3PlayerActivity act = pageManager.getInstance().mMainActivity;

			if (act != null){
				switch (menuItem.getItemId()){
				case R.id.files_folder:
					mDataManager.mMediaPlayerService.toggleDisplayFolders();
					return true;
				case R.id.clear_playlist:
					mDataManager.mMediaPlayerService.clearPlaylist(true);
					return true;
				case R.id.preferences:
					// The Intent variable declared here is reused by the later cases, because all
					// cases share one switch scope.
					Intent i = new Intent(act, preferencesActivity.class);
					act.startActivity(i);
					return true;
				case R.id.about:
					i = new Intent(act, aboutActivity.class);
					act.startActivity(i);
					return true;
				case R.id.the_developer:
					mDataManager.aboutTheDevelopper();
					return true;
				case R.id.unlock_code:
					i = new Intent(act, unlockActivity.class);
					act.startActivity(i);
					return true;
				case R.id.rate_app:
					mDataManager.rateTheApp();
					return true;
				case R.id.translate_app:
					mDataManager.askTranslation();
					return true;
				case R.id.bug_report:
					i = new Intent(act, sendErrorReportActivity.class);
					act.startActivity(i);
					return true;
				case R.id.quit:
					// Playback is stopped before the application is shut down.
					mDataManager.mMediaPlayerService.stop();
					pageManager.getInstance().stopApplication();
					return true;
				case R.id.whats_new:
					i = new Intent(act, whatsNewActivity.class);
					startActivity(i);
					return true;
				case R.id.sleep_timer:
					// Sleep timer and shake switch to other pages through pageManager.
					pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SLEEP_TIMER, true);
					return true;
				case R.id.shake:
					pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SHAKE, true);
					return true;
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Time of the previous back press, or null before the first one.
	 */
	private Date lastBack=null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && pageManager.getInstance().mMainActivity != null){
			// The first press only records the time. Presses at 0 and 600 ms finish the activity;
			// presses at 0 and 1500 ms store 1500 ms, so the next press before 2500 ms finishes
			// it. Every path returns false, so the back key is never consumed.
			if (lastBack == null){
				lastBack = new Date();
			}else{
				Date now=new Date();
				if (now.getTime()-lastBack.getTime() < 1000 ){
					pageManager.getInstance().mMainActivity.finish();
				}else{
					lastBack=null;
					lastBack=now;
				}
			}
		}
		return false;
	}

	@Override
	public void onShow(){
		// Nothing happens unless the player page is the current page in pageManager.
		if ( pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_PLAYER){
			logManager.getInstance().trace(TAG, "ON SHOW");
			dataManager mDataManager = dataManager.getInstance();
			if ( mDataManager != null){
				
				// The player-list help appears only when the queue is not empty.
				if (mDataManager.mMediaPlayerService != null && mDataManager.mMediaPlayerService.mQueueList != null && mDataManager.mMediaPlayerService.mQueueList.size() != 0){
					mDataManager.showFirstTimeHelp("playerlist",R.layout.help_player_list);
				}
				
				// Phones pass the show to all three child containers; tablets pass it only to the
				// list container.
				if ( mDataManager.isTablet==false){
					pageManager.getInstance().callOnShowInFragments(tabFragments_for_phones,this);
				}else{
					pageManager.getInstance().callOnShowInFragments(tabFragments_for_tablet_show_hide,this);
				}
			}
		}
	}

	@Override
	public void onHide(){
		logManager.getInstance().trace(TAG, "ON HIDE");
		dataManager mDataManager = dataManager.getInstance();
		// The same phone and tablet split as onShow, but without the current-page check.
		if ( mDataManager.isTablet==false){
			pageManager.getInstance().callOnHideInFragments(tabFragments_for_phones);
		}else{
			pageManager.getInstance().callOnHideInFragments(tabFragments_for_tablet_show_hide);
		}
	}

}
