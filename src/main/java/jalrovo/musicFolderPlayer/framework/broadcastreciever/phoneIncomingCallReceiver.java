/*
 * Pauses and resumes playback around incoming calls once all app data are loaded. A ringing state
 * calls phoneCallBegin and an idle state calls phoneCallEnd; other states, such as off-hook,
 * change nothing.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

/**
 * Reciever of incoming call
 */
public class phoneIncomingCallReceiver extends BroadcastReceiver 
{
	
	private String TAG = "phoneIncomingCallReceiver";
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		if(dataManager.getInstance().areAllDatasLoaded())
		{
			Bundle bundle = intent.getExtras();
		    if (bundle != null) 
		    {
		        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
		        // The states are compared without regard to case.
		        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
		        {		        	
		        	logManager.getInstance().trace(TAG, "INCOMING CALL BEGINS");
		        	// Each call into the service is skipped if the service is not yet set.
		        	if(dataManager.getInstance().mMediaPlayerService != null)
		        	{
		        		dataManager.getInstance().mMediaPlayerService.phoneCallBegin();
		        	}
		        }
		        if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
		        {
		        	logManager.getInstance().trace(TAG, "INCOMING CALL ENDS");
		        	if(dataManager.getInstance().mMediaPlayerService != null)
		        	{
		        		dataManager.getInstance().mMediaPlayerService.phoneCallEnd();
		        	}
		        }
		    }
		}
   }
}
