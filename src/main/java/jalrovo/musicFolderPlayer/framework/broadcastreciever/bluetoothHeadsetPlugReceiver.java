package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;

/**
 * Maps media-button key presses from a headset onto mMediaPlayerService commands.
 */
public class bluetoothHeadsetPlugReceiver extends BroadcastReceiver {
		
	private String TAG = "bluetoothHeadsetPlugReceiver";
    private boolean starting = true;
    private Handler mHandlerBusy = new Handler();
    
    public bluetoothHeadsetPlugReceiver()
    {
    	// Broadcasts in the first 2000 ms after construction are ignored until mTaskBusy clears
    	// starting. The handler posts to the looper of the constructing thread.
    	mHandlerBusy.removeCallbacks(mTaskBusy);
		mHandlerBusy.postDelayed(mTaskBusy, 2000);
    }
    
 @Override
 public void onReceive(Context context, Intent intent) 
 {
	Log.i("RECIEVER","BleutoothHedset onReceive");
	 if (starting == false && dataManager.getInstance().areAllDatasLoaded())
	 {
		    String intentAction = intent.getAction();
		    if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) 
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
		    // Only ACTION_DOWN acts, so one press and release pair gives one command.
		    if (action == KeyEvent.ACTION_DOWN) 
		    {
		        switch (event.getKeyCode()) 
		        {
		        case KeyEvent.KEYCODE_MEDIA_PLAY:
		        	mDataManager.mMediaPlayerService.play();
		        	return;
		        case KeyEvent.KEYCODE_MEDIA_NEXT:
		        	mDataManager.mMediaPlayerService.next(true);
		        	return;
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        	mDataManager.mMediaPlayerService.prev();
		        	return;
		        case KeyEvent.KEYCODE_MEDIA_PAUSE:
		        case KeyEvent.KEYCODE_MEDIA_STOP:
		        	mDataManager.mMediaPlayerService.pause();
		        	return;
		        case KeyEvent.KEYCODE_HEADSETHOOK:
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        	mDataManager.mMediaPlayerService.togglePlayPause();
		        	return;
		        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		        	// Each fast-forward or rewind press seeks by 5000 ms.
		        	mDataManager.mMediaPlayerService.seekRelative(5*1000);
		        	return;
		        case KeyEvent.KEYCODE_MEDIA_REWIND:
		        	mDataManager.mMediaPlayerService.seekRelative(-(5*1000));
		        	return;
		        default:
		        	break;
		        }
		    }
	  	   // Handled down keys return before this line, so only up events and unmatched keys abort
	  	   // the broadcast.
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
