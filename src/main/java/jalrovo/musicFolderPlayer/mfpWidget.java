/*
 * Drives the small home-screen widget like the big one, but with fewer views. updateAppWidget
 * shows the play/pause state, artist and title from the dataManager singleton's media player
 * service, and wires play/pause, next and the two text lines to broadcasts back to this class.
 * onReceive turns NEXT into next(true) and PLAY_PAUSE into a pause or play toggle. When the
 * singleton or service is missing, it opens mp3PlayerActivity with the action instead, and
 * START_SERVICE always opens the activity.
 */
package jalrovo.musicFolderPlayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

public class mfpWidget extends AppWidgetProvider {
	
	/**
	 * The intents in updateAppWidget repeat these literals instead of using the constants, so any
	 * change must be made in both places.
	 */
	public static final String NEXT = "mfp.NEXT_WIDGET";
	public static final String PLAY_PAUSE = "mfp.PLAY_PAUSE_WIDGET";
	public static final String START_SERVICE= "mfp.START_SERVICE";
	public static final String PREV = "mfp.PREV_WIDGET";
	public static final String NEXT_FOLDER = "mfp.NEXT_FOLDER_WIDGET";
	public static final String PREV_FOLDER = "mfp.PREV_FOLDER_WIDGET";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		
		final int count = appWidgetIds.length;
		
		Log.i("widget", "update begin");
		
		for (int i = 0; i < count; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}
	
	/**
	 * Rebuilds widget_layout from scratch for one id. A missing dataManager, service or current
	 * song leaves the play icon and the "not playing" text.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {		
		dataManager mDataManager=dataManager.getInstance();
		
		RemoteViews mview = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		
		//texte next par default a play
		if(mDataManager==null || mDataManager.mMediaPlayerService==null || (!mDataManager.mMediaPlayerService.isPlaying())) mview.setImageViewResource(R.id.play_bt, R.layout.theme_widget_play);
		else mview.setImageViewResource(R.id.play_bt, R.layout.theme_widget_pause);
		
		
		/**
		 * chargement du nom du titre
		 */
		boolean trouve = false;
		
		if (mDataManager!=null && mDataManager.mMediaPlayerService != null) {
			mediaFileObject m = mDataManager.mMediaPlayerService.getCurrentSong();
			if (m != null) {
				mview.setTextViewText(R.id.message, m.displayArtist);
				mview.setTextViewText(R.id.message2, m.displayTitle);
				
				trouve = true;
			}
		}
		
		// Reached both when there is no service and when it has no current song.
		if(trouve==false){
			mview.setTextViewText(R.id.message, "not playing");
			mview.setTextViewText(R.id.message2, " ");
		}
		
		
		/**
		 * LES CLICKS
		 */
		
		Intent intent = new Intent(context, mfpWidget.class);
		// Each PendingIntent uses request code 0 and is told apart only by its action, so each
		// button needs its own action string.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setAction("mfp.PLAY_PAUSE_WIDGET");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0); 
		mview.setOnClickPendingIntent(R.id.play_bt, pendingIntent);
		
		Intent intentNext = new Intent(context, mfpWidget.class);
		intentNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentNext.setAction("mfp.NEXT_WIDGET");
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, 0); 
		mview.setOnClickPendingIntent(R.id.next_bt, pendingIntentNext);
		
		Intent intentLanceApp = new Intent(context, mfpWidget.class);
		intentLanceApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentLanceApp.setAction("mfp.START_SERVICE");
		PendingIntent pendingIntentLanceApp = PendingIntent.getBroadcast(context, 0, intentLanceApp, 0); 
		mview.setOnClickPendingIntent(R.id.message, pendingIntentLanceApp);
		mview.setOnClickPendingIntent(R.id.message2, pendingIntentLanceApp);
		
		appWidgetManager.updateAppWidget(appWidgetId, mview);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive keeps routing the framework's update broadcasts to onUpdate.
		super.onReceive(context, intent);

		Log.i("WIDGET", "onReceive "+intent.getAction());
		
		if (NEXT.equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			// If nothing can be controlled, the app is opened with the action and the method
			// returns before any click is counted.
			if(mDataManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.NEXT_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)statisticsManager.getInstance().incrementNbrClickButtonsOfWidget();
			mDataManager.mMediaPlayerService.next(true);
		}
		
		if (PLAY_PAUSE.equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			statisticsManager mStatisticsManager=statisticsManager.getInstance();
			
			// Play/pause also needs the statisticsManager singleton; if it is absent, the click
			// opens the app instead.
			if(mDataManager==null || mStatisticsManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.PLAY_PAUSE_WIDGET"); return; }
			mStatisticsManager.incrementNbrClickButtonsOfWidget();
			
			// A playing service is paused; any other state is told to play.
			if(mDataManager.mMediaPlayerService.isPlaying())mDataManager.mMediaPlayerService.pause();
			else mDataManager.mMediaPlayerService.play();
		}
		
		//lance l'application si demande
		if (START_SERVICE.equals(intent.getAction())) { launchApp(context, "mfp.START_SERVICE"); }
	}
 	
 	/**
 	 * Starts mp3PlayerActivity in a new task, which a receiver's Context requires, and passes a
 	 * non-null action under the "message" extra.
 	 */
 	private void launchApp(Context c, String action){
 		//requis pour lancer l'app depuis le widget
 		Intent begin=new Intent(c, mp3PlayerActivity.class);
 		begin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		if(action!=null){
 			Bundle bundle = new Bundle();
			bundle.putString("message", action);
			begin.putExtras(bundle);
 		}
 		c.startActivity(begin);
 	}
}
