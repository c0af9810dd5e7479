/*
 * Introduces the paid version. It sets the app font on the benefit labels, reveals an intro string
 * two characters every 20 ms after a 200 ms delay, and lets either of two buttons move on to the
 * purchase options screen. It finishes at once when the page manager singleton is missing.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;

public class paymentIntroduceActivity extends Activity implements View.OnClickListener
{
	private static String TAG = "paymentIntroduceActivity";
	
	private dataManager mDataManager;
	
	private TextView txt;
	
	private String textToDisplay = "";
	private String textDisplayed = "";
	
	private Handler mHandlerUpdate1 = new Handler();
	/**
	 * This is the same reveal as on the options screen. It grows textDisplayed by two characters,
	 * or by one when a single character remains, and reposts itself every 20 ms until the whole
	 * string is shown.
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
		setContentView(R.layout.activity_payment_introduce);
		
		mDataManager = dataManager.getInstance();
		if(pageManager.getInstance() == null)
		{
			// app not initialized
			finish();
		}
		else
		{
			// set listener to button (="go to payment choose") and fonts
			((Button)findViewById(R.id.next_bt)).setOnClickListener(this);
			((Button)findViewById(R.id.next_bt2)).setOnClickListener(this);
				
			// set fonts
			txt = (TextView)findViewById(R.id.tv_pay_benefits);
			// The null checks let these benefit labels be absent from the layout without a crash.
			// tv_text below has no such check, so it has to be present.
			if(txt != null)
				txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)findViewById(R.id.tv_pay_remove_add);
			if(txt != null)
				txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)findViewById(R.id.tv_pay_save_playlist);
			if(txt != null)
				txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)findViewById(R.id.tv_pay_equalizer);
			if(txt != null)
				txt.setTypeface(mDataManager.textFontLight);
			txt = (TextView)findViewById(R.id.tv_pay_favorites);
			if(txt != null)
				txt.setTypeface(mDataManager.textFontLight);
			
			// txt must end on tv_text, because the reveal runnable writes the growing text there.
			txt = (TextView)findViewById(R.id.tv_text);
			txt.setTypeface(mDataManager.textFontLight);
			
			// get text to display
			textToDisplay = getResources().getString(R.string.pay_intro);
			
			// Animate text
			mHandlerUpdate1.removeCallbacks(mTaskUpdate1);
			mHandlerUpdate1.postDelayed(mTaskUpdate1, 200);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Both buttons lead to the same screen. finish() removes this one, so going back skips
			// it.
			case R.id.next_bt:
			case R.id.next_bt2:
				startActivity(new Intent(this, paymentChooseActivity.class));
	    		finish();
				break;
		}
	}
}
