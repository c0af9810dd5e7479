/*
 * Builds an ongoing notification that shows the current title and artist and passes it to the
 * service's startForeground, so showing the notification and promoting the service happen in one
 * step. Hiding it leaves the foreground state and removes the notification. Tapping the body opens
 * mp3PlayerActivity, and each of the four buttons fires a broadcast to notificationReceiver whose
 * action string names the button. The service given to the constructor serves as the context for
 * every intent and string.
 */
package jalrovo.musicFolderPlayer.framework.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.notificationReceiver;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

/**
 * The playback notification: it keeps the player service in the foreground while it shows, and
 * its buttons reach notificationReceiver.
 */
public class mediaPlayerServicePersistant {

	/**
	 * These action strings are what tell the four button intents apart, because all four share the
	 * receiver class and request code 0 and PendingIntent matching compares actions, so each
	 * string must stay distinct.
	 */
	public static final String PAUSE_ACTION = "mfp.NOTIFICATION_PAUSE";
	public static final String PREV_ACTION = "mfp.NOTIFICATION_PREV";
	public static final String NEXT_ACTION = "mfp.NOTIFICATION_NEXT";
	public static final String QUIT_ACTION = "mfp.NOTIFICATION_QUIT";

	/**
	 * Because the id is fixed, a later call to showNotifcation replaces the shown notification in
	 * place rather than adding a second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	private mediaPlayerService mService;

	public mediaPlayerServicePersistant(mediaPlayerService service) {
		mService = service;
	}

	public void showNotifcation(String artist, String title) {
		Intent open = new Intent(mService, mp3PlayerActivity.class);
		// NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP reuses
		// the player screen when it is already on top rather than stacking another.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new NotificationCompat.Builder(mService)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(title)
			.setContentText(artist)
			.setOngoing(true)
			.setContentIntent(PendingIntent.getActivity(mService, 0, open, 0))
			.addAction(android.R.drawable.ic_media_previous, mService.getString(R.string.notification_prev), action(PREV_ACTION))
			.addAction(android.R.drawable.ic_media_pause, mService.getString(R.string.notification_pause), action(PAUSE_ACTION))
			.addAction(android.R.drawable.ic_media_next, mService.getString(R.string.notification_next), action(NEXT_ACTION))
			.addAction(android.R.drawable.ic_menu_close_clear_cancel, mService.getString(R.string.notification_quit), action(QUIT_ACTION))
			.build();
		mService.startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Safe when nothing is shown.
	 */
	public void hideNotifcation() {
		// Passing true removes the notification together with leaving the foreground state.
		mService.stopForeground(true);
	}

	private PendingIntent action(String action) {
		Intent intent = new Intent(mService, notificationReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(mService, 0, intent, 0);
	}
}
