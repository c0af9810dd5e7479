/*
 * Calibrates shake detection. One seek bar sets the threshold, saved as min_sensitivity, and a
 * second, non-interactive bar shows the g-force from each sensor reading. A reading above the
 * threshold shows a text view, which hides two seconds after the last such reading. The table
 * button stores the latest x, y and z readings, and onPause saves the threshold; both pass their
 * values to the shake detector's setupCalibration, with -1 in the slots they do not set.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.event.sensorEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class sensorCalibrationActivity extends Activity implements sensorEvents, OnSeekBarChangeListener, OnClickListener
{
	dataManager mDataManager;
	
	private SeekBar sensor_progress = null;
	private SeekBar sensor_progress2 = null;
	private TextView next;
	/**
	 * Fallback threshold used when no min_sensitivity preference is stored yet.
	 */
	private float MIN_SENSITIVITY = 250.0f;
	/**
	 * Latest sensor axes, updated by onSensorChanged and saved by the table button; Z starts at 83
	 * until the first reading arrives.
	 */
	private float X_TABLE = 0.0f;
	private float Y_TABLE = 0.0f;
	private float Z_TABLE = 83.0f;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sensor_calibration);

		mDataManager =dataManager.getInstance();

		// Enregistrement des event sensors
		mDataManager.registerSensorEventsListener(this);

		sensor_progress = (SeekBar) findViewById(R.id.sensor_progress);
		sensor_progress.setOnSeekBarChangeListener(this);
		sensor_progress.setClickable(true);
		sensor_progress.setFocusable(true);
		// Both bars share the 0 to 800 range, so the g-force bar and the threshold compare in the
		// same units; the stored float is truncated to an int for the bar.
		sensor_progress.setMax(800);
		sensor_progress.setProgress((int) preferenceManager.getInstance().getFloatPreference("min_sensitivity", MIN_SENSITIVITY) );
		sensor_progress2 = (SeekBar) findViewById(R.id.sensor_progress2);	
		// The second bar only displays readings, so it takes no touch or focus.
		sensor_progress2.setClickable(false);
		sensor_progress2.setFocusable(false);
		sensor_progress2.setMax(800);
		sensor_progress2.setProgress(1);
		
		TextView introText = (TextView) findViewById(R.id.sensorCalibrationIntro);
		introText.setTypeface(mDataManager.textFontRegular);
		
		next = (TextView) findViewById(R.id.next_txt);
		next.setTypeface(mDataManager.textFontRegular);
		next.setVisibility(View.INVISIBLE);
		
		Button tableBt = (Button) findViewById(R.id.sensorCalibrationTableBt);
		tableBt.setOnClickListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mDataManager.registerSensorEventsListener(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is removed while paused, so readings stop updating views that are not on
		// screen.
		mDataManager.unregisterSensorEventsListener(this);
		
		// Sauvegarde des préférences
		preferenceManager.getInstance().setFloatPreference("min_sensitivity", sensor_progress.getProgress());
		// The threshold is both stored and handed straight to the shake detector, so it takes
		// effect without reloading preferences.
		mDataManager.mShakeDetector.setupCalibration(sensor_progress.getProgress(), -1, -1, -1);
	}

	@Override
	public void onShake()
	{
		
	}
	
	/**
	 * Delayed task that hides the indicator; reposting it on every crossing keeps the indicator
	 * visible until two seconds after the last one.
	 */
	private Handler mHandlerBusyAfter = new Handler();
	private Runnable mTaskBusyAfter = new Runnable()
	{
		public void run()
		{
			// Hide the threshold indicator again
			next.setVisibility(View.INVISIBLE);
		}
	};	


	public void onSensorChanged(float x, float y, float z, float gForce)
	{
		// gForce is floored to match the integer bar; for example, 312.7 gives 312, which shows
		// the indicator when the threshold bar is below 312.
		int value = (int) Math.floor(gForce);
		X_TABLE = x;
		Y_TABLE = y;
		Z_TABLE = z;
		sensor_progress2.setProgress(value);
		
		if (value>sensor_progress.getProgress())
		{
			next.setVisibility(View.VISIBLE);
			// Removing the pending hide first restarts the two-second timer instead of stacking
			// several hides.
			mHandlerBusyAfter.removeCallbacks(mTaskBusyAfter);
			mHandlerBusyAfter.postDelayed(mTaskBusyAfter, 2000);
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onClick(View v)
	{
		// Sauvegarde des préférences
		preferenceManager.getInstance().setFloatPreference("x_table", X_TABLE);
		preferenceManager.getInstance().setFloatPreference("y_table", Y_TABLE);
		preferenceManager.getInstance().setFloatPreference("z_table", Z_TABLE);
		
		// Only the three axes are passed here; -1 fills the threshold slot, which onPause sets.
		mDataManager.mShakeDetector.setupCalibration(-1, X_TABLE, Y_TABLE, Z_TABLE);

		Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.ok), Toast.LENGTH_SHORT).show();
	}	
}
