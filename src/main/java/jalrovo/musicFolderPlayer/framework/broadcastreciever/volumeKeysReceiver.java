/*
 * Logs volume broadcasts and does nothing else: no service or manager is called. As in the other
 * receivers, a starting flag cleared by mTaskBusy two seconds after construction silences
 * onReceive until then.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class volumeKeysReceiver extends BroadcastReceiver {
		
	private String TAG = "volumeKeysReceiver";
    /**
     * Set to false only by mTaskBusy.
     */
    private boolean starting = true;
    private Handler mHandlerBusy = new Handler();
    
    public volumeKeysReceiver()
    {
    	mHandlerBusy.removeCallbacks(mTaskBusy);
		mHandlerBusy.postDelayed(mTaskBusy, 2000);
		
    }
    
 @Override
 public void onReceive(Context context, Intent intent) 
 {
	 
	 if (starting == false)
	 {
	 	if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION"))
	 	{
	 		Log.i("RECIEVER","android.media.VOLUME_CHANGED_ACTION OK");
	
	 	}
	
	 	intent.getAction();
	 	// The action and the state extra read here are not used; the log lines below read them
	 	// again.
	 	intent.getExtras().getInt("state");
	 	Log.i("RECIEVER"," intent.getAction() "+intent.getAction());
	 	Log.i("RECIEVER"," intent.getExtras().getInt(state) "+intent.getExtras().getInt("state"));
	
	 	// Shows any key event extra as text, for the log only.
	 	Log.i("RECIEVER"," "+intent.getExtras().get("android.intent.extra.KEY_EVENT"));
	 }
	
	}
	 private Runnable mTaskBusy = new Runnable() {
	        @Override
	        public void run() {
			    mHandlerBusy.removeCallbacks(mTaskBusy);
				starting = false;	
	        }
	    };
}
