/*
 * Treats any outgoing-call broadcast that carries extras as the start of a call and calls
 * phoneCallBegin on the media player service when one is set. This receiver never calls
 * phoneCallEnd; in the shown code only phoneIncomingCallReceiver does so, on the idle state.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

/**
 * Reciever of outging call
 */
public class phoneOutgoingCallReceiver extends BroadcastReceiver 
{
	
	private String TAG = "phoneOutgoingCallReceiver";
	@Override
    public void onReceive(Context context, Intent intent) 
	{
		Bundle bundle = intent.getExtras();
	    if (bundle != null) 
	    {
	     	dataManager dm = dataManager.getInstance();
        	if(dm != null)
        	{
        		logManager.getInstance().trace(TAG, "OUTGOING CALL BEGINS");
	        	if(dm.mMediaPlayerService != null)
	        	{
	        		dm.mMediaPlayerService.phoneCallBegin();
	        	}
        	}
	    }
   }
}
