/*
 * Shows a one-screen notice with a hide checkbox and three tappable views, and closes itself
 * straight away if pageManager has no instance. onCreate applies the app-wide fullscreen setting
 * from dataManager and routes all three taps to onClick. onClick opens either a web page or an
 * app-store listing and then finishes. onPause stores the checkbox state under the "hidewhatsnew"
 * preference, so the choice is saved whenever the screen leaves the foreground, including after a
 * tap.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class whatsNewActivity extends Activity implements View.OnClickListener{

	private dataManager mDataManager;
	private CheckBox hide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning right after finish() skips all layout and manager setup.
		if(pageManager.getInstance() == null){
			finish();
			return;
		}
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_whats_new);

		mDataManager = dataManager.getInstance();
		// Both branches set the window state explicitly, so fullscreen always follows the current
		// dataManager flag.
		if(mDataManager.fullscreenmode){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		hide = (CheckBox)findViewById(R.id.hide_checkbox);
		
		// The text view and the image view share one onClick case, so either one opens the same
		// page.
		View bt = findViewById(R.id.more_infos_txt);
		bt.setOnClickListener(this);
		
		findViewById(R.id.more_infos_img).setOnClickListener(this);

		findViewById(R.id.glimmer_promo).setOnClickListener(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		//Save the checkbox state into the preferences
		if(preferenceManager.getInstance() != null){
			// Writing false as well as true lets unticking the box undo an earlier choice to hide.
			if(hide.isChecked()){
				preferenceManager.getInstance().setBooleanPreference("hidewhatsnew", true);
			}else{
				preferenceManager.getInstance().setBooleanPreference("hidewhatsnew", false);
			}
		}
	}
	
	public void onClick(View v) {
        switch (v.getId()) {
        case R.id.more_infos_txt:
        case R.id.more_infos_img:
    		// Any app that handles ACTION_VIEW for this URI opens it, and this screen then closes.
    		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://profile.example/posts")));
    		finish();
    		break;
        case R.id.glimmer_promo:
        	String appPackageName = "com.example.glimmer";
        	Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));
        	// NO_HISTORY keeps the store screen off the back stack once the user leaves it.
        	// CLEAR_WHEN_TASK_RESET drops it when the task is relaunched from home.
        	marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_HISTORY);
        	startActivity(marketIntent);
        	finish();
        	break;
        }
    }
}
