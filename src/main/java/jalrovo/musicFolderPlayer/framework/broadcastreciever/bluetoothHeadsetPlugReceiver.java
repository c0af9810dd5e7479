/*
 * Turns media-button broadcasts into commands on the shared media player service. The receiver
 * ignores every broadcast until two seconds after it is built, when mTaskBusy clears the starting
 * flag, and until all app data are loaded. Commands run only on key press, but the broadcast is
 * aborted for both press and release of any handled key.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;

public class bluetoothHeadsetPlugReceiver extends BroadcastReceiver {
		
	private String TAG = "bluetoothHeadsetPlugReceiver";
    /**
     * Cleared only by mTaskBusy; while true, onReceive does nothing.
     */
    private boolean starting = true;
    /**
     * A Handler built without a Looper uses the looper of the thread that creates the receiver, so
     * mTaskBusy runs there.
     */
    private Handler mHandlerBusy = new Handler();
    
    /**
     * Field initializers run before this body, so mTaskBusy exists here although it is declared
     * below; any earlier pending run is dropped before the 2000 ms delay is posted.
     */
    public bluetoothHeadsetPlugReceiver()
    {
    	mHandlerBusy.removeCallbacks(mTaskBusy);
		mHandlerBusy.postDelayed(mTaskBusy, 2000);
    }
    
 @Override
 public void onReceive(Context context, Intent intent) 
 {
	Log.i("RECIEVER","BleutoothHedset onReceive");
	 if (starting == false && dataManager.getInstance().areAllDatasLoaded())
	 {
		    if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
		 	{
		        return;
		    }
		    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		    if (event == null) 
		    {
		        return;
		    }
		    int action = event.getAction();
		    int keyCode =  event.getKeyCode();
		    dataManager mDataManager = dataManager.getInstance(); 
		    Log.i("RECIEVER","KEYCODE="+keyCode+" ACTION ="+action);
		    // A press and a release arrive as separate events; acting only on ACTION_DOWN keeps
		    // one button push from firing twice.
		    final boolean down = (action == KeyEvent.ACTION_DOWN);
		        switch (event.getKeyCode()) 
		        {
		        case KeyEvent.KEYCODE_MEDIA_PLAY:
		        	if (down) mDataManager.mMediaPlayerService.play();
		        	break;
		        case KeyEvent.KEYCODE_MEDIA_NEXT:
		        	if (down) mDataManager.mMediaPlayerService.next(true);
		        	break;
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        	if (down) mDataManager.mMediaPlayerService.prev();
		        	break;
		        case KeyEvent.KEYCODE_MEDIA_PAUSE:
		        case KeyEvent.KEYCODE_MEDIA_STOP:
		        	if (down) mDataManager.mMediaPlayerService.pause();
		        	break;
		        // The headset hook button is treated the same as play/pause.
		        case KeyEvent.KEYCODE_HEADSETHOOK:
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        	if (down) mDataManager.mMediaPlayerService.togglePlayPause();
		        	break;
		        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		        	// Seeks by 5 * 1000 = 5000 forward; rewind passes the same amount negated.
		        	if (down) mDataManager.mMediaPlayerService.seekRelative(5*1000);
		        	break;
		        case KeyEvent.KEYCODE_MEDIA_REWIND:
		        	if (down) mDataManager.mMediaPlayerService.seekRelative(-(5*1000));
		        	break;
		        default:
		        	// Keys not handled here go on to other apps.
		        	return;
		        }
	  	   // Both the press and the release of a handled key stop here, so other players do not
	  	   // act on them too.
	  	   abortBroadcast();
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
