/*
 * Shows the unlock screen. A paid copy sees a done message with the input and buttons hidden; an
 * unpaid copy sees intro text, a code field, a send button and a button that opens
 * paymentChooseActivity. Sending a code longer than two characters switches to a loading view and
 * starts a background thread that sends the device's MAC address and the code to the unlock
 * server. The reply is handled on the UI thread: "ok" marks the app paid, stores that flag, shows
 * a thank-you dialog and closes, and any other reply shows an error dialog and rebuilds the
 * screen.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.framework.tools.htmlTools;

public class unlockActivity extends Activity implements OnClickListener
{

	private dataManager mDataManager;
	/**
	 * Non-null while a request is in flight; further sends are ignored until the UI-thread
	 * callback clears it.
	 */
	private Thread htmlThread;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_unlock_code);

		mDataManager = dataManager.getInstance();

		// Closes at once when the shared data has not been loaded, before any text is set.
		if (mDataManager.areAllDatasLoaded() == false)
		{
			finish();
		}
		else
		{
			setupScreen();
		}
	}

	private void setupScreen()
	{
		String str;
		
		if (mDataManager.isPaidApplication)
		{
			// The string resources use bracket tags, which are turned into HTML before
			// Html.fromHtml renders them; for example, [b]x[/b] becomes a bold x.
			str = getString(R.string.buy_done).replace("[br]", "<br>").replace("[b]", "<b>").replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro_txt)).setText("");
			((TextView) findViewById(R.id.buy_message_txt)).setText(Html.fromHtml(str));
			((EditText) findViewById(R.id.buy_input)).setVisibility(Button.INVISIBLE);
			((Button) findViewById(R.id.buy_send)).setVisibility(Button.INVISIBLE);
			((TextView) findViewById(R.id.buy_intro2_txt)).setVisibility(Button.INVISIBLE);
			((Button) findViewById(R.id.get_unlock)).setVisibility(Button.INVISIBLE);
		}
		else
		{
			str = getString(R.string.buy_intro).replace("[br]", "<br>").replace("[b]", "<b>").replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro_txt)).setText(Html.fromHtml(str));
			((TextView) findViewById(R.id.buy_message_txt)).setText("");

			str = getString(R.string.buy_intro2).replace("[br]", "<br>").replace("[b]", "<b>").replace("[/b]", "</b>");
			((TextView) findViewById(R.id.buy_intro2_txt)).setText(Html.fromHtml(str));
			((EditText) findViewById(R.id.buy_input)).setVisibility(Button.VISIBLE);
			((Button) findViewById(R.id.buy_send)).setVisibility(Button.VISIBLE);
			((Button) findViewById(R.id.buy_send)).setOnClickListener(this);
			((TextView) findViewById(R.id.buy_intro2_txt)).setVisibility(Button.VISIBLE);
			((Button) findViewById(R.id.get_unlock)).setVisibility(Button.VISIBLE);
			((Button) findViewById(R.id.get_unlock)).setOnClickListener(this);
		}
	}

	/**
	 * Hides the input and send button while the request runs; setupScreen shows them again after a
	 * failed reply.
	 */
	private void setupScreenSending()
	{
		((TextView) findViewById(R.id.buy_message_txt)).setText(R.string.loading_content);
		((EditText) findViewById(R.id.buy_input)).setVisibility(Button.INVISIBLE);
		((Button) findViewById(R.id.buy_send)).setVisibility(Button.INVISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buy_send)
		{
			String postValue;
			postValue = ((EditText) findViewById(R.id.buy_input)).getText().toString();
			// Codes of two characters or fewer are ignored without feedback; for example, "ab"
			// sends nothing, while "abc" is sent.
			if (postValue.length() > 2)
			{
				sendUnlockRequest(postValue);
				setupScreenSending();
			}
		}
		else
		{
			// Go to Buy Application
			Intent i = new Intent(this, paymentChooseActivity.class);
			startActivity(i);
			finish();
		}
	}

	private void sendUnlockRequest(String code)
	{
		final String fcode = code;
		// Concatenating with an empty string turns a null address into the text "null"; the colons
		// are then stripped to form the customer id.
		final String id_customer = (htmlTools.getMacAddress(this) + "").replace(":", "");

		// Only one request runs at a time; while a thread exists this call does nothing.
		if (htmlThread == null)
		{
			htmlThread = new Thread("image")
			{
				@Override
				public void run()
				{
					// Both values are URL-encoded, so characters in the code cannot break the
					// query string.
					String url = "https://unlock.example/unlock.php?id_customer=" + Uri.encode(id_customer) + "&unlock_code=" + Uri.encode(fcode);
					// The network call runs on this background thread, and only the UI changes are
					// posted back below.
					final String response = htmlTools.loadHTMLFromNetwork(url);

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The comparison ignores case, so "OK" also unlocks.
							if (response.equalsIgnoreCase("ok"))
							{
								// The paid flag is set in memory and stored under
								// isPaidApplication, so it is still set after a restart.
								dataManager.getInstance().isPaidApplication = true;
								dataManager.getInstance().updateAdd();
								preferenceManager.getInstance().setBooleanPreference("isPaidApplication", true);

								AlertDialog.Builder builder = new AlertDialog.Builder(unlockActivity.this);
								builder.setMessage(R.string.thanks_title).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								
								finish();
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(unlockActivity.this);
								builder.setMessage(R.string.inapp_purchasing_error).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int id)
									{
									}
								});
								AlertDialog alert = builder.create();
								alert.show();

								// Rebuilding the screen restores the input and send button that
								// setupScreenSending hid.
								setupScreen();
							}
							// Cleared on the UI thread after either outcome, which allows the next
							// send.
							htmlThread = null;
						}
					});
				}
			};
			htmlThread.start();
		}
	}
}
