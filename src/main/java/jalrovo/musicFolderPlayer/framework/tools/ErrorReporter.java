package jalrovo.musicFolderPlayer.framework.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.activity.sendErrorReportActivity;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Scanner;

/**
 * Records the stack trace of an uncaught exception in the app's files, and offers at the next
 * start to send what was recorded.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static ErrorReporter mInstance;
	private static final String EXTENSION = ".stacktrace";
	private Thread.UncaughtExceptionHandler mPreviousHandler;

	/**
	 * The first call installs the reporter as the process's uncaught-exception handler.
	 */
	public static ErrorReporter getInstance() {
		if (mInstance == null)
			mInstance = new ErrorReporter();
		return mInstance;
	}

	private ErrorReporter() {
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		try {
			FileOutputStream out = new FileOutputStream(new File(filesDir(), System.currentTimeMillis() + EXTENSION));
			out.write(("Thread " + thread.getName() + "\n" + trace).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// nothing more can be done while crashing
		}
		if (mPreviousHandler != null)
			mPreviousHandler.uncaughtException(thread, ex);
	}

	/**
	 * When traces were recorded, asks whether to send them; yes opens the report screen, no
	 * forgets them.
	 */
	public void CheckErrorAndSendMessage(final Activity activity) {
		if (reports().length == 0)
			return;
		new AlertDialog.Builder(activity).setMessage(R.string.error_report_found)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					checkErrors(activity);
					activity.startActivity(new Intent(activity, sendErrorReportActivity.class));
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (File f : reports())
						f.delete();
				}
			}).show();
	}

	/**
	 * Moves the recorded traces into dataManager.errorContentToSend.
	 */
	public void checkErrors(Activity activity) {
		StringBuilder content = new StringBuilder();
		for (File f : reports()) {
			try {
				Scanner scanner = new Scanner(f, "UTF-8").useDelimiter("\\A");
				if (scanner.hasNext())
					content.append(scanner.next()).append('\n');
				scanner.close();
			} catch (IOException e) {
				// an unreadable trace is dropped
			}
			f.delete();
		}
		dataManager.getInstance().errorContentToSend = content.toString();
	}

	private File filesDir() {
		return dataManager.getInstance().mApplicationContext.getFilesDir();
	}

	private File[] reports() {
		File[] files = filesDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(EXTENSION);
			}
		});
		return files == null ? new File[0] : files;
	}
}
