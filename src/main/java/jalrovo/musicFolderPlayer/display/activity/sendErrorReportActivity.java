/*
 * Lets the user send a bug report by email. Tapping the send button gathers any pending errors
 * into the log, writes and moves the log, and hands an ACTION_SEND intent with the log file
 * attached to a mail app. reportSent is set once that intent starts, so the next onResume, reached
 * on returning from the mail app, shows a thank-you alert and closes the screen.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.tools.ErrorReporter;

import java.io.File;

public class sendErrorReportActivity extends Activity implements OnClickListener
{

	private dataManager mDataManager;
	/**
	 * Set only after the mail intent has been started; onResume checks it to close the screen.
	 */
	private boolean reportSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_send_error_report);

		mDataManager = dataManager.getInstance();

		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setTypeface(mDataManager.textFontRegular);

		TextView errorReportTitle = (TextView) findViewById(R.id.ti_error_report);
		errorReportTitle.setTypeface(mDataManager.textFontRegular);

		EditText et_message = (EditText) findViewById(R.id.et_message);
		et_message.setText("You can leave additional message. A debug file will be attached.");

		Button bt_send_report = (Button) findViewById(R.id.bt_send_report);
		bt_send_report.setOnClickListener(this);

		// Reset so that a freshly created screen does not close on its first onResume.
		reportSent = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (reportSent)
		{
			mDataManager.alert(-1, "THANK YOU !!");
			finish();
		}
	}	
	
	@Override
	public void onClick(View v)
	{
		// Collect errors if none are pending
		if (mDataManager.errorContentToSend==null || mDataManager.errorContentToSend.equals(""))
		{
			ErrorReporter.getInstance().checkErrors(this);
		}

		// The errors are traced into the log before it is written, and clearing errorContentToSend
		// afterwards means the next tap collects errors afresh.
		logManager.getInstance().trace("ERROR REPORTER", mDataManager.errorContentToSend);
		logManager.getInstance().writeLog();
		logManager.getInstance().moveLogFileOnSDCARD();

		mDataManager.errorContentToSend ="";

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// The rfc822 type narrows the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "bugreports@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, dataManager.appName + " BUG report");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ((EditText) findViewById(R.id.et_message)).getText());
		
		File log = new File(Environment.getExternalStorageDirectory()+"/"+dataManager.appName+".log");
		// Without a readable log file the intent is never started and reportSent stays false, so
		// the screen stays open after the toast.
		if (log.exists() && log.canRead())
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(log));
			startActivity(emailIntent);
			reportSent = true;
		}
		else
		{
			Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
		}
	}
}
