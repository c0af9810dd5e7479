/*
 * Shows the purchase options screen. Six rows each start a purchase with a fixed index through the
 * data manager, and an optional row opens the rating screen. An intro string is revealed two
 * characters at a time, first after 200 ms and then every 20 ms. If the page manager singleton is
 * missing, the activity finishes at once. Results of started activities go to the billing helper
 * first, and to the default handling only when the helper declines them.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class paymentChooseActivity extends Activity implements View.OnClickListener
{
	private static String TAG = "paymentChooseActivity";
	
	private dataManager mDataManager;
	
	private TextView txt;
	
	private String textToDisplay = "";
	private String textDisplayed = "";
	
	private Handler mHandlerUpdate1 = new Handler();
	/**
	 * Reposts itself until textDisplayed is as long as textToDisplay. For a 5-character text it
	 * shows 2, then 4, then 5 characters; the last step adds one because only one is left. Calling
	 * removeCallbacks before postDelayed keeps at most one run pending.
	 */
	private Runnable mTaskUpdate1 = new Runnable()
	{
		@Override
		public void run()
		{
			// reveal the text two characters at a time
			int ltd = textDisplayed.length();
			if(ltd < textToDisplay.length())
			{
				if(ltd + 1 < textToDisplay.length())
					textDisplayed = textToDisplay.substring(0, ltd + 2);
				else
					textDisplayed = textToDisplay.substring(0, ltd + 1);
				
				txt.setText(textDisplayed);
				
				mHandlerUpdate1.removeCallbacks(mTaskUpdate1);
				mHandlerUpdate1.postDelayed(mTaskUpdate1, 20);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_choose);
		
		mDataManager = dataManager.getInstance();
		// A missing page manager means the app was not set up, so the screen closes, and neither
		// the listeners nor the reveal are started.
		if(pageManager.getInstance() == null)
		{
			// app not initialized
			finish();
		}
		else
		{
			// set fonts for all buttons
			txt = (TextView)this.findViewById(R.id.tv_cofe);
			txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)this.findViewById(R.id.tv_pie);
			txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)this.findViewById(R.id.tv_gas);
			txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)this.findViewById(R.id.tv_salad);
			txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)this.findViewById(R.id.tv_beer);
			txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)this.findViewById(R.id.tv_cinema);
			txt.setTypeface(mDataManager.textFontLight);
			
			txt = (TextView)this.findViewById(R.id.tv_text);
			txt.setTypeface(mDataManager.textFontLight);
			
			// set listeners
			((LinearLayout)this.findViewById(R.id.ll_cofe)).setOnClickListener(this);
			((LinearLayout)this.findViewById(R.id.ll_pie)).setOnClickListener(this);
			((LinearLayout)this.findViewById(R.id.ll_gas)).setOnClickListener(this);
			((LinearLayout)this.findViewById(R.id.ll_salad)).setOnClickListener(this);
			((LinearLayout)this.findViewById(R.id.ll_beer)).setOnClickListener(this);
			((LinearLayout)this.findViewById(R.id.ll_cinema)).setOnClickListener(this);
			
			// get text to display
			textToDisplay = getResources().getString(R.string.pay_intro_choose);
			
			// Except for "Rating" button
			preferenceManager mPreferenceManager = preferenceManager.getInstance();
			// The rating row is offered only when the stored flag allows it and the app is not
			// paid. Otherwise it is collapsed to zero height and gets no listener.
			if(mPreferenceManager.getBooleanPreference("unlockForRatingPossible", false) && !mDataManager.isPaidApplication)
			{
				txt = (TextView)this.findViewById(R.id.tv_rating);
				txt.setTypeface(mDataManager.textFontLight);
				((LinearLayout)this.findViewById(R.id.ll_rating)).setOnClickListener(this);
			}
			else
			{
				// hide the rating button
				LinearLayout lla = ((LinearLayout)this.findViewById(R.id.ll_rating));
				ViewGroup.LayoutParams params = lla.getLayoutParams();
				params.height = 0;
		        params.width = 1;
			}
			
			// txt must end on tv_text, because the reveal runnable writes into whatever txt points
			// at.
			txt = (TextView)this.findViewById(R.id.tv_text);
			txt.setTypeface(mDataManager.textFontLight);
			
			// Animate text
			mHandlerUpdate1.removeCallbacks(mTaskUpdate1);
			// The first reveal step runs after 200 ms, and each later step reposts itself at 20
			// ms.
			mHandlerUpdate1.postDelayed(mTaskUpdate1, 200);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Each purchase row passes its own index, 0 to 5, to payTheApp along with this activity.
		// The rating case can only fire when that row was given a listener in onCreate.
		switch(v.getId())
		{
			case R.id.ll_rating:
				logManager.getInstance().trace(TAG, "rating !");
				startActivity(new Intent(this, paymentRatingActivity.class));
				break;
			case R.id.ll_cofe:
				logManager.getInstance().trace(TAG, "cofe !");
				mDataManager.payTheApp(0, this);
				break;
			case R.id.ll_pie:
				logManager.getInstance().trace(TAG, "pie !");
				mDataManager.payTheApp(1, this);
				break;
			case R.id.ll_gas:
				logManager.getInstance().trace(TAG, "gas !");
				mDataManager.payTheApp(2, this);
				break;
			case R.id.ll_salad:
				logManager.getInstance().trace(TAG, "salad !");
				mDataManager.payTheApp(3, this);
				break;
			case R.id.ll_beer:
				logManager.getInstance().trace(TAG, "beer !");
				mDataManager.payTheApp(4, this);
				break;
			case R.id.ll_cinema:
				logManager.getInstance().trace(TAG, "cinema !");
				mDataManager.payTheApp(5, this);
				break;
		}
	}
	
	/**
	 * To manage result after buying
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// handleActivityResult returns true when the billing helper consumed the result. Only
		// otherwise does the default activity handling run.
		if(!mDataManager.mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
