/*
 * Builds the about screen from a string resource: it fills in the version, turns bracket markers
 * into HTML links, line breaks and bold, and shows the result with tappable links. A promotional
 * block below the text is either made clickable or collapsed, depending on the paid flag and a
 * stored preference. Tapping that block opens a store page through a view intent.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class aboutActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
		String text = getString(R.string.about_screen);
		dataManager mDataManager = dataManager.getInstance();
		// The version is read from a static field, but the placeholder is only replaced when the
		// singleton exists.
		if(dataManager.getInstance() != null)
			text = text.replace("_version_", dataManager.version);
		// turn [link]host[/link] markers into html links
		while(text.indexOf("[link]") != -1)
		{
			int beg = text.indexOf("[link]");
			int end = text.indexOf("[/link]");
			if(beg == -1 || end == -1)
				break;
			String link = text.substring(beg + 6, end);
			text = text.substring(0, beg) + "<a href=\"http://" + link + "\">" + link + "</a>" + text.substring(end + 7);
		}
		
		// The remaining markers map one-to-one onto HTML tags before Html.fromHtml parses the
		// string.
		text = text.replace("[br]", "<br>").replace("[b]", "<b>").replace("[/b]", "</b>");
		
		TextView tv = (TextView)this.findViewById(R.id.about_txt);
		tv.setText(Html.fromHtml(text));
		// This movement method is what makes the anchors built above respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		if(mDataManager != null)
			tv.setTypeface(mDataManager.textFontLight);
		
		// show the AppGratis block only for unlocked paid versions
		String bastion = preferenceManager.getInstance().getPreference("bastion", "");
		
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.appgratis);
		// The block is only clickable when the app is paid and the preference is "unlocked" or
		// "done". The empty default matches neither.
		if(mDataManager != null && mDataManager.isPaidApplication && (bastion.equals("unlocked") || bastion.equals("done")))
		{
			ll.setOnClickListener(this);
			
			TextView tv1 = (TextView)this.findViewById(R.id.appgratis_txt);
			tv1.setTypeface(mDataManager.textFontLight);
		}
		else
		{
			// hide the block
			ViewGroup.LayoutParams params = ll.getLayoutParams();
			// A zero height collapses the block while leaving it in the layout. Its click listener
			// is never set in this branch.
			params.height = 0;
	        params.width = 1;
		}
	}

	@Override
	public void onClick(View v)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.imediapp.appgratisv3"));
		// NO_HISTORY keeps the opened screen out of the back stack, and CLEAR_WHEN_TASK_RESET
		// drops it when the task is reset.
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		startActivity(marketIntent);
	}
}
