/*
 * Settings page for shake detection with three controls: an on/off button, a "only when the screen
 * is off" checkbox, and a button that opens sensorCalibrationActivity. The current values live in
 * fields of the shared dataManager, which the controls read at view creation and write back on
 * click. Each change is saved through preferenceManager under a key matching the field name. In
 * the free build every control shows the premium popup instead, and the two settings are forced
 * off and saved that way.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.activity.sensorCalibrationActivity;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class shakeFragment extends Fragment implements IFragment, View.OnClickListener {

	/**
	 * Log tag passed to every trace call in this fragment.
	 */
	private String TAG = "shake fragment";

	private dataManager mDataManager;

	private Button shakeDetectionActivate;
	private CheckBox shakeDetectionOnlyScreenOff;

	/****************************************************************************************************************************************
	 * 
	 * INHERITED METHODS
	 ****************************************************************************************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logManager.getInstance().trace(TAG, "ON CREATE");
		// Data
		super.getActivity();
		// view
		View thisView = inflater
				.inflate(R.layout.shake_fragment, container, false);
		mDataManager = dataManager.getInstance();

		// activate shake detection
		shakeDetectionActivate = (Button) thisView
				.findViewById(R.id.shakeDetectionActivate);
		shakeDetectionActivate.setOnClickListener(this);

		// activate shake detection only screen off
		shakeDetectionOnlyScreenOff = (CheckBox) thisView
				.findViewById(R.id.shakeDetectionOnlyScreenOff);
		shakeDetectionOnlyScreenOff.setTypeface(mDataManager.textFontRegular);
		shakeDetectionOnlyScreenOff.setOnClickListener(this);

		// calibrate
		Button bt = (Button) thisView
				.findViewById(R.id.shakeDetectionCalibrate);
		bt.setOnClickListener(this);

		// init values
		if (mDataManager.isShakeDetectionEnabled) {
			shakeDetectionActivate.setText(R.string.deactivate);
		} else {
			shakeDetectionActivate.setText(R.string.activate);
		}
		// The checkbox is only ever checked here and never unchecked by this code.
		if (mDataManager.isShakeDetectionOnlyScreenOff) {
			shakeDetectionOnlyScreenOff.setChecked(true);
		}

		return thisView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		logManager.getInstance().trace(TAG, "ON RESUME ");
		onShow();
	}

	@Override
	public void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG, "ON PAUSE");
		onHide();
	}

	/****************************************************************************************************************************************
	 * 
	 * HELPERS
	 ****************************************************************************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the back key is consumed, and it leads to the player page; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
			handled = true;
		}
		return handled;
	}

	@Override
	public void onShow() {
		mDataManager = dataManager.getInstance();
		// This only logs when the fragment is the current page and the data is loaded.
		if (pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_SHAKE
				&& mDataManager.areAllDatasLoaded()) {
			logManager.getInstance().trace(TAG, "ON SHOW");

		}
	}

	@Override
	public void onHide() {
		logManager.getInstance().trace(TAG, "ON HIDE");
	}

	@Override
	public boolean optionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {
		case R.id.sleep_timer:
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SLEEP_TIMER, true);
			break;
		case R.id.shake:
			// Selecting the shake entry while on this page asks the page manager for the same
			// fragment again.
			pageManager.getInstance().updateFragment(pageManager.FRAGMENT_SHAKE, true);
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		boolean noToggle = false;
		switch (v.getId()) {
		case R.id.shakeDetectionActivate:
			if (!mDataManager.isPaidApplication) {
				mDataManager.isShakeDetectionEnabled = false;
				mDataManager.showPremiumPopup(pageManager.getInstance().mMainActivity);
			} else {
				// The ternary flips the flag: false becomes true, and true becomes noToggle, which
				// is false.
				mDataManager.isShakeDetectionEnabled = (!mDataManager.isShakeDetectionEnabled) ?
						true : noToggle;
			}
			// This runs after either branch, so a free-build tap also refreshes the label and
			// saves false.
			if (mDataManager.isShakeDetectionEnabled) {
				shakeDetectionActivate.setText(R.string.deactivate);
			} else {
				shakeDetectionActivate.setText(R.string.activate);
			}

			// save value
			preferenceManager.getInstance().setBooleanPreference("isShakeDetectionEnabled",
					mDataManager.isShakeDetectionEnabled);
			break;
		case R.id.shakeDetectionOnlyScreenOff:
			// The checkbox has already toggled by the time onClick runs, so the free build
			// unchecks it before its state is read; otherwise the new state is stored as is.
			if (!mDataManager.isPaidApplication) {
				shakeDetectionOnlyScreenOff.setChecked(false);
				mDataManager.showPremiumPopup(pageManager.getInstance().mMainActivity);
			}
			mDataManager.isShakeDetectionOnlyScreenOff = shakeDetectionOnlyScreenOff
					.isChecked();

			// save value
			preferenceManager.getInstance().setBooleanPreference("isShakeDetectionOnlyScreenOff",
					mDataManager.isShakeDetectionOnlyScreenOff);
			break;
		case R.id.shakeDetectionCalibrate:
			// Calibration needs the paid build; otherwise it opens sensorCalibrationActivity from
			// the main activity's context.
			if (!mDataManager.isPaidApplication) {
				mDataManager.showPremiumPopup(pageManager.getInstance().mMainActivity);
			} else {
				Intent i = new Intent(pageManager.getInstance().mMainActivity,
						sensorCalibrationActivity.class);
				startActivity(i);
			}
			break;
		default:
		}
	}

}
