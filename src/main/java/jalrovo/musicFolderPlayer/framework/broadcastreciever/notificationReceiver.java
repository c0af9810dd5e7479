/*
 * Handles the buttons of the playback notification and sends each one to the shared media player
 * service. Every broadcast is counted in the statistics before its action is checked, so actions
 * that match no branch are counted too.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerServicePersistant;

public class notificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        final String action = intent.getAction();
        final dataManager dm = dataManager.getInstance();
    	if(dm != null)
    	{
    		statisticsManager.getInstance().incrementNbrClickButtonsOfNotification();
	        // The pause action toggles: it pauses while playing and plays otherwise.
	        if (mediaPlayerServicePersistant.PAUSE_ACTION.equals(action)) 
	        {
	            if (dm.mMediaPlayerService.isPlaying()) {
	            	dm.mMediaPlayerService.pause();
	            } else {
	            	dm.mMediaPlayerService.play();
	            }
	        } 
	        else if (mediaPlayerServicePersistant.PREV_ACTION.equals(action)) 
	        {
	        	dm.mMediaPlayerService.prev();
	        }
	        else if (mediaPlayerServicePersistant.NEXT_ACTION.equals(action)) 
	        {
	        	dm.mMediaPlayerService.next(true);
	        }
	        else if (mediaPlayerServicePersistant.QUIT_ACTION.equals(action)) 
	        {
	        	// The notification is hidden before the application is stopped.
	        	dm.mMediaPlayerService.hideNotifcation();
	        	pageManager.getInstance().stopApplication();
	        }
    	}
    }
}
