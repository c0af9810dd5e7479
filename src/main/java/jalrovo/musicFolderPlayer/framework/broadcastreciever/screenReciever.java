/*
 * Passes screen-off, screen-on and unlock broadcasts to the data manager, which gets onScreenOff,
 * onScreenOnLock and onScreenOnUnlock. Nothing is forwarded until the media player service exists.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

/**
 * Reciever of screen state
 */
public class screenReciever extends BroadcastReceiver {
	
	private static String TAG = "screenReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction() != null)
		{
			dataManager dm = dataManager.getInstance();
			if(dm != null && dm.mMediaPlayerService != null)
			{
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
				{
					logManager.getInstance().trace(TAG, "SCREEN IS OFF");
					if(dm.mMediaPlayerService != null)
					{
						dm.onScreenOff();
					}
				}
				// Screen-on may still be behind the lock screen; unlocking arrives later as
				// ACTION_USER_PRESENT.
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
				{
					logManager.getInstance().trace(TAG, "SCREEN IS ON BUT MAY BE LOCKED");
					if(dm.mMediaPlayerService != null)
					{
						dm.onScreenOnLock();
					}
				}
				// The three checks are separate ifs, but one action matches at most one of them.
				if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
				{
					logManager.getInstance().trace(TAG, "SCREEN IS UNLOCKED");
					if(dm.mMediaPlayerService != null)
					{
						dm.onScreenOnUnlock();
					}
				}
			}
		}
	}
}
