/*
 * Turns accelerometer samples into shake events. Each sample's axes are squared and summed, and a
 * jump in that sum larger than MIN_SENSITIVITY between consecutive samples opens a 1.2 s window.
 * When the window closes, onShake fires unless the last squared sum reached MIN_SENSITIVITY or the
 * device lies on a table, and a 600 ms quiet period follows. Table detection counts consecutive
 * samples matching the calibrated resting position. Its Handlers are created with the object, so
 * it must be built on a thread with a Looper.
 */
package jalrovo.musicFolderPlayer.framework.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class shakeDetector implements SensorEventListener {

	private String TAG = "shakeDetector";
	private float MIN_SENSITIVITY 			= 250f;
	private float X_TABLE					= 0f;
	private float Y_TABLE 					= 0f;
	/**
	 * Calibrated squared axis readings for the resting position; a sample counts as on table when
	 * each squared axis is below its value plus TOLERANCE_TABLE.
	 */
	private float Z_TABLE					= 83f;
	private float TOLERANCE_TABLE 			= 2f;
	/**
	 * Count of consecutive on-table samples that must be exceeded before isOnTable is set; any
	 * other sample resets the count to 0.
	 */
	private int TABLE_DELAY					= 25;

	private OnShakeListener mListener;
	private float lastFinalG = -1;

	private int mIsOnTableCount = 0;
	private boolean isOnTable = false;
	private int countShakes = 0;


	private boolean busyBefore = false;
	private Handler mHandlerBusyBefore = new Handler();
	/**
	 * Runs 1.2 s after a shake opened the window, decides whether to report it, then blocks new
	 * detection for 600 ms through busyAfter.
	 */
	private Runnable mTaskBusyBefore = new Runnable() {
		@Override
		public void run() {
			busyBefore = false;
			// mIsOnTableCount<3 also rejects the shake when the latest samples already match the
			// table position, even before isOnTable is set.
			if(mListener != null && lastFinalG < MIN_SENSITIVITY && !isOnTable && mIsOnTableCount<3 && countShakes>=1){
				mListener.onShake();
			}
			else{
				logManager.getInstance().trace(TAG, "DIDN T CALL  onShake  G = "+lastFinalG+"  isOnTable = "+isOnTable+"  mIsOnTableCount= "+mIsOnTableCount+" countShakes "+countShakes);
			}

			busyAfter = true;
			mHandlerBusyAfter.removeCallbacks(mTaskBusyAfter);
			mHandlerBusyAfter.postDelayed(mTaskBusyAfter,600);
		}
	};

	private boolean busyAfter = false;
	private Handler mHandlerBusyAfter = new Handler();
	private Runnable mTaskBusyAfter = new Runnable() {
		@Override
		public void run() {
			busyAfter = false;
		}
	};

	private boolean busyTable = false;
	private Handler mHandlerBusyTable = new Handler();
	/**
	 * Runs 3 s after the device left the table: if more than TABLE_DELAY on-table samples have
	 * built up again, it keeps busyTable and checks again in 3 s, otherwise isOnTable clears.
	 */
	private Runnable mTaskBusyTable = new Runnable() {
		@Override
		public void run() {
			if(mIsOnTableCount>TABLE_DELAY){
				busyTable = true;
				mHandlerBusyTable.removeCallbacks(mTaskBusyTable);
				mHandlerBusyTable.postDelayed(mTaskBusyTable,3000);
			}
			else{
				busyTable = false;
				isOnTable = false;
			}
		}
	};

	/**
	 * Each stored preference falls back to the current field value; a stored -1 leaves that field
	 * unchanged.
	 */
	public shakeDetector() {
		// load the calibration values stored in the preferences
		setupCalibration(preferenceManager.getInstance().getFloatPreference("min_sensitivity",MIN_SENSITIVITY),
				preferenceManager.getInstance().getFloatPreference("x_table",X_TABLE),
				preferenceManager.getInstance().getFloatPreference("y_table",Y_TABLE),
				preferenceManager.getInstance().getFloatPreference("z_table",Z_TABLE));  
	}

	public void setOnShakeListener(OnShakeListener pListener) {
		this.mListener = pListener;
	}

	public interface OnShakeListener {
		public void onShake();
		public void onSensorChanged(float x, float y, float z, float sq_finalG);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * -1 for any argument keeps that field's current value, so callers can update only some of
	 * them.
	 */
	public void setupCalibration(float min_sensitivity, float x_table, float y_table, float z_table){
		if(min_sensitivity != -1){
			MIN_SENSITIVITY = min_sensitivity;
		}
		if(x_table != -1){
			X_TABLE = x_table;
		}
		if(y_table != -1){
			Y_TABLE = y_table;
		}
		if(z_table != -1){
			Z_TABLE = z_table;
		}
	}
	@Override
	public void onSensorChanged(SensorEvent event) {

		float sq_x = 0, sq_y = 0, sq_z = 0, sq_finalG = 0;

		sq_x = event.values[0]*event.values[0];
		sq_y = event.values[1]*event.values[1];
		sq_z = event.values[2]*event.values[2];
		// sq_finalG is the squared magnitude, with no square root taken; the listener also gets
		// squared values.
		sq_finalG = (sq_x)+(sq_y)+(sq_z);
		if(mListener != null){
			mListener.onSensorChanged(sq_x, sq_y, sq_z, sq_finalG);
		}
		//*******************************************************
		// detect table inactivity
		boolean isReallyOnTable = isReallyOnTable(sq_x, sq_y, sq_z);
		if(isReallyOnTable){
			mIsOnTableCount++;
			if(mIsOnTableCount>TABLE_DELAY){
				isOnTable = true;
			}
		}
		else{
			// busyTable allows only one pending re-check at a time.
			if(isOnTable && !busyTable){
				busyTable = true;
				mHandlerBusyTable.removeCallbacks(mTaskBusyTable);
				mHandlerBusyTable.postDelayed(mTaskBusyTable,3000);
			}
			if(mIsOnTableCount != 0){
				mIsOnTableCount = 0;
			}
		}
		//*******************************************************
		//shake detection

		if(lastFinalG != -1 && MIN_SENSITIVITY < Math.abs(sq_finalG-lastFinalG) && mListener != null && !busyAfter && !busyBefore){
			countShakes = 1;
			busyBefore = true;
			mHandlerBusyBefore.removeCallbacks(mTaskBusyBefore);
			mHandlerBusyBefore.postDelayed(mTaskBusyBefore,1200);
		}
		else{
			// Inside the window, jumps above two thirds of the sensitivity, about 166.7 for 250,
			// increment countShakes.
			if(((MIN_SENSITIVITY*2f/3f) < Math.abs(sq_finalG-lastFinalG)) && busyBefore  ){
				countShakes++;
			}
		}
		// Stored after both tests so each sample is compared with the one before it.
		lastFinalG = sq_finalG;
	}

	private boolean isReallyOnTable(float sq_x, float sq_y, float sq_z){
		boolean retBool = false;

		if(  (sq_x-X_TABLE) < TOLERANCE_TABLE && (sq_y-Y_TABLE) < TOLERANCE_TABLE && (sq_z-Z_TABLE) < TOLERANCE_TABLE ){
			retBool = true;
		}

		return retBool;
	}
}
