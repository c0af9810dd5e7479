/*
 * Offers two routes toward an unlock: rating the app through the data manager, or composing a
 * pre-filled email request. Both buttons are wired only when the page manager singleton exists;
 * otherwise the activity finishes at once.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;

public class paymentRatingActivity extends Activity implements View.OnClickListener
{
	private static String TAG = "paymentRatingActivity";
	
	private dataManager mDataManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_rating);
		
		mDataManager = dataManager.getInstance();
		if(pageManager.getInstance() == null)
		{
			// app not initialized
			finish();
		}
		else
		{
			((Button)findViewById(R.id.rating_bt)).setOnClickListener(this);
			((Button)findViewById(R.id.email_bt)).setOnClickListener(this);
			
			TextView txt = (TextView)findViewById(R.id.tv_rating1);
			txt.setTypeface(mDataManager.textFontLight);
			TextView txt2 = (TextView)findViewById(R.id.tv_rating2);
			txt2.setTypeface(mDataManager.textFontLight);
		}
	}
	
	/**
	 * Builds a send intent typed message/rfc822 so mail apps are offered to handle it. It has a
	 * single recipient, a subject built from the app name and a fixed body asking for an unlock
	 * code.
	 */
	private void sendEmail()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-contact.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, dataManager.appName + " for free");
		String emailText = "Hello,\n" + 
							"Could I get " + dataManager.appName + " for free with an unlock code ?\n" +
							"I rated the app already !\n" +
							"Regards,\n" + 
							"A friend";
		intent.putExtra(Intent.EXTRA_TEXT, emailText);
		// startActivity throws ActivityNotFoundException when no installed app accepts this
		// intent.
		startActivity(intent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.rating_bt:
				mDataManager.rateTheApp();
				break;
			case R.id.email_bt:
				sendEmail();
				break;
		}
	}
}
