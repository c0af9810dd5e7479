/*
 * Forwards media-scanner start and finish and storage mount and unmount broadcasts to the main
 * storage service, each with a log of the path from the intent data. Any other action is ignored.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

/**
 * Reciever of sdcard mounted state 
 */
public class mainStorageReciever extends BroadcastReceiver {
	
	private String TAG = "mainStorageReciever";
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		// The branches are exclusive; the first matching action is the only one handled.
		if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED))
		{
			logManager.getInstance().trace(TAG, "MEDIA SCANNER STARTING SCANNING " + intent.getData().getPath());
			dataManager.getInstance().mMainStorageService.onMemoryScannStarted();
		}
		else if(intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
		{
			logManager.getInstance().trace(TAG, "MEDIA SCANNER FINISHED SCANNING " + intent.getData().getPath());
			dataManager.getInstance().mMainStorageService.onMemoryScannFinished();
		}
		
		else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
		{
			logManager.getInstance().trace(TAG, "MEDIA MOUNTED " + intent.getData().getPath());
			dataManager.getInstance().mMainStorageService.onMemoryMounted();
		}
		else if(intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
		{
			// Unmounting is logged as removal, but the unmount handler is what gets called.
			logManager.getInstance().trace(TAG, "MEDIA REMOVED " + intent.getData().getPath());
			dataManager.getInstance().mMainStorageService.onMemoryUnmounted();
		}
   }
}
