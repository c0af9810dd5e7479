/*
 * Responds to headset plug changes by pausing or playing the shared media player service.
 * Broadcasts are ignored until mTaskBusy clears starting, two seconds after construction. A state
 * of 0 pauses playback once data are loaded; any other state, when the service is bound and the
 * play-on-plug setting is on, first opens mp3PlayerActivity if it is not displayed and then plays.
 */
package jalrovo.musicFolderPlayer.framework.broadcastreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

public class headsetPlugReceiver extends BroadcastReceiver {
	
	private String TAG = "headsetPlugReceiver";
     private boolean starting = true;
     
     /**
      * mHandlerBusy and mTaskBusy are declared below but are set before this body runs, since
      * field initializers come first.
      */
     public headsetPlugReceiver()
     {
     	mHandlerBusy.removeCallbacks(mTaskBusy);
 		mHandlerBusy.postDelayed(mTaskBusy, 2000);
     }
     
  @Override
  public void onReceive(Context context, Intent intent) 
  {
  	 if(starting == false)
  	 {
  		 // The plug broadcast carries the state as an int extra; 0 means unplugged.
  		 int state = intent.getExtras().getInt("state");
  	 
  		 if (state == 0) 
  		 {
  			 if(dataManager.getInstance().areAllDatasLoaded())
  			 {
  				 logManager.getInstance().trace(TAG, "HEADSET IS OR HAS BEEN DISCONNECTED");
  				 dataManager.getInstance().mMediaPlayerService.pause();
  			 }
  		 } 
  		 else 
  		 {
  			 // The connected branch checks only that the service is bound, not that all data are
  			 // loaded.
  			 if(dataManager.getInstance().mMediaPlayerServiceBinded)
  			 {
  				 logManager.getInstance().trace(TAG, "HEADSET IS OR HAS BEEN CONNECTED");
  				 if(dataManager.getInstance().isMusicPlayedWhenPlugHeadset)
  				 {
  					 if(pageManager.getInstance().mMainActivityDisplayed == false)
  					 {
  						 logManager.getInstance().trace(TAG, "HEADSET LISTENER START ACTIVITY");
  						 Intent i = new Intent(context, mp3PlayerActivity.class);
  						 // NEW_TASK is required to start an activity from a receiver's
  						 // non-activity context.
  						 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  						 context.startActivity(i);
  					 }
  					 dataManager.getInstance().mMediaPlayerService.play();
  				 }
  			 }
  		 }
  	 }
   }
  
  private Handler mHandlerBusy = new Handler();
  
  private Runnable mTaskBusy = new Runnable() {
         @Override
         public void run() {
		    mHandlerBusy.removeCallbacks(mTaskBusy);
			starting = false;	
         }
     };
 }
