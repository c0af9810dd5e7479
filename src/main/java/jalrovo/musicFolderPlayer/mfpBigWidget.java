/*
 * Drives the large home-screen widget. onUpdate redraws every widget id through updateAppWidget,
 * which reads playback state from the dataManager singleton's media player service and sets the
 * play/pause icon, picture, artist, title and a shortened folder name. Each button sends a
 * broadcast back to this same class with its own action string, and onReceive maps those actions
 * onto the service's next, prev, nextFolder, prevFolder, play and pause. When the singleton or its
 * service is missing, a click opens mp3PlayerActivity with the action instead, and the two text
 * lines only ever open the activity.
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

public class mfpBigWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		
		final int count = appWidgetIds.length;
		
		Log.i("widget", "update begin");
		
		for (int i = 0; i < count; i++) {
			updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}
	
	/**
	 * Builds a fresh RemoteViews from widget_big_layout and pushes it for one id, so every view
	 * and click handler must be set on each call. A null dataManager or service is treated as
	 * idle: play icon, transparent picture and the "not playing" texts.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {		
		dataManager mDataManager=dataManager.getInstance();

		RemoteViews mview = new RemoteViews(context.getPackageName(), R.layout.widget_big_layout);
		
		//texte next par default a play
		if(mDataManager==null || mDataManager.mMediaPlayerService==null || (!mDataManager.mMediaPlayerService.isPlaying())) mview.setImageViewResource(R.id.play_bt, R.layout.theme_widget_play);
		else mview.setImageViewResource(R.id.play_bt, R.layout.theme_widget_pause);
		
		//update de limage;
		if(mDataManager!=null && mDataManager.mGoogleImages!=null && mDataManager.mGoogleImages.mCurrentImage!=null){
			mview.setImageViewBitmap(R.id.picture, mDataManager.mGoogleImages.mCurrentImage);
		}
		else mview.setImageViewResource(R.id.picture, android.R.color.transparent);
		
		
		/**
		 * chargement du nom du titre
		 */
		boolean trouve = false;
		
		if (mDataManager!=null && mDataManager.mMediaPlayerService != null) {
			mediaFileObject m = mDataManager.mMediaPlayerService.getCurrentSong();
			if (m != null) {
				mview.setTextViewText(R.id.message, m.displayArtist);
				mview.setTextViewText(R.id.message2, m.displayTitle);
				
				//update folder name (afficher car trop grand)
				String dossier=m.folder.substring(0, m.folder.length()-1);
				// dossier has already lost the last character of folder (a trailing separator) on
				// the line above, and this keeps only what follows the final "/". For example,
				// "/sdcard/Music/Rock/" becomes "/sdcard/Music/Rock", the last slash is at index
				// 13, so "Rock" is shown.
				int position=dossier.lastIndexOf("/");
				if(position!=-1 && position<dossier.length()-1)dossier=dossier.substring(position+1);
				// Names longer than 25 characters are cut to their first 25 plus "...", so a
				// 30-character name shows as 28 characters.
				if(dossier.length()>25)dossier=dossier.substring(0, 25)+"...";
				mview.setTextViewText(R.id.current_folder, dossier);
				
				trouve = true;
			}
		}
		
		// Reached both when there is no service and when the service has no current song; the
		// blank strings replace whatever text the layout holds.
		if(trouve==false){
			mview.setTextViewText(R.id.message, "not playing");
			mview.setTextViewText(R.id.message2, " ");
			mview.setTextViewText(R.id.current_folder, " ");
		}
		
		
		/**
		 * LES CLICKS
		 */
		
		Intent intentPrev = new Intent(context, mfpBigWidget.class);
		// Every button gets a broadcast to this class with request code 0, and the PendingIntents
		// stay distinct only because each one uses a different action string.
		intentPrev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentPrev.setAction("mfp.PREV_WIDGET");
		PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(context, 0, intentPrev, 0); 
		mview.setOnClickPendingIntent(R.id.prev_bt, pendingIntentPrev);
		
		Intent intent = new Intent(context, mfpBigWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setAction("mfp.PLAY_PAUSE_WIDGET");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0); 
		mview.setOnClickPendingIntent(R.id.play_bt, pendingIntent);
		
		Intent intentNext = new Intent(context, mfpBigWidget.class);
		intentNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentNext.setAction("mfp.NEXT_WIDGET");
		PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, 0); 
		mview.setOnClickPendingIntent(R.id.next_bt, pendingIntentNext);
		
		Intent intentPrevFolder = new Intent(context, mfpBigWidget.class);
		intentPrevFolder.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentPrevFolder.setAction("mfp.PREV_FOLDER_WIDGET");
		PendingIntent pendingIntentPrevFolder = PendingIntent.getBroadcast(context, 0, intentPrevFolder, 0); 
		mview.setOnClickPendingIntent(R.id.prev_folder_bt, pendingIntentPrevFolder);
		
		Intent intentNextFolder = new Intent(context, mfpBigWidget.class);
		intentNextFolder.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentNextFolder.setAction("mfp.NEXT_FOLDER_WIDGET");
		PendingIntent pendingIntentNextFolder = PendingIntent.getBroadcast(context, 0, intentNextFolder, 0); 
		mview.setOnClickPendingIntent(R.id.next_folder_bt, pendingIntentNextFolder);
		
		// Tapping either text line sends mfp.START_SERVICE, which onReceive answers by opening the
		// activity.
		Intent intentLanceApp = new Intent(context, mfpBigWidget.class);
		intentLanceApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intentLanceApp.setAction("mfp.START_SERVICE");
		PendingIntent pendingIntentLanceApp = PendingIntent.getBroadcast(context, 0, intentLanceApp, 0); 
		mview.setOnClickPendingIntent(R.id.message, pendingIntentLanceApp);
		mview.setOnClickPendingIntent(R.id.message2, pendingIntentLanceApp);
		
		appWidgetManager.updateAppWidget(appWidgetId, mview);
	}
	
	
 	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive runs first so the framework's widget update broadcasts still reach
		// onUpdate; it does not act on the custom actions below.
		super.onReceive(context, intent);

		Log.i("WIDGET BIG", "onReceive "+intent.getAction());
		
		if ("mfp.NEXT_WIDGET".equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			// Without the singleton or its service there is nothing to control, so the app is
			// opened with the action and the method returns. The click is counted only when the
			// command goes to the service.
			if(mDataManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.NEXT_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)statisticsManager.getInstance().incrementNbrClickButtonsOfWidget();
			mDataManager.mMediaPlayerService.next(true);
		}
		
		if ("mfp.PREV_WIDGET".equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			if(mDataManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.PREV_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)statisticsManager.getInstance().incrementNbrClickButtonsOfWidget();
			mDataManager.mMediaPlayerService.prev();
		}
		
		if ("mfp.NEXT_FOLDER_WIDGET".equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			if(mDataManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.NEXT_FOLDER_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)statisticsManager.getInstance().incrementNbrClickButtonsOfWidget();
			mDataManager.mMediaPlayerService.nextFolder();
		}
		
		if ("mfp.PREV_FOLDER_WIDGET".equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			if(mDataManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.PREV_FOLDER_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)statisticsManager.getInstance().incrementNbrClickButtonsOfWidget();
			mDataManager.mMediaPlayerService.prevFolder();
		}
		
		if ("mfp.PLAY_PAUSE_WIDGET".equals(intent.getAction())) {
			dataManager mDataManager=dataManager.getInstance();
			statisticsManager mStatisticsManager=statisticsManager.getInstance();
			
			// Unlike the other buttons, play/pause also falls back to opening the app when the
			// statisticsManager singleton is absent.
			if(mDataManager==null || mStatisticsManager==null || mDataManager.mMediaPlayerService==null){ launchApp(context, "mfp.PLAY_PAUSE_WIDGET"); return; }
			if(statisticsManager.getInstance()!=null)mStatisticsManager.incrementNbrClickButtonsOfWidget();
			
			// Toggles by current state: a playing service is paused, and any other state is told
			// to play.
			if(mDataManager.mMediaPlayerService.isPlaying())mDataManager.mMediaPlayerService.pause();
			else mDataManager.mMediaPlayerService.play();
		}
		
		//lance l'application si demande
		if ("mfp.START_SERVICE".equals(intent.getAction())) { launchApp(context, "mfp.START_SERVICE"); }
	}
 	
 	/**
 	 * Opens mp3PlayerActivity and, for a non-null action, passes it under the "message" extra.
 	 */
 	private void launchApp(Context c, String action){
 		//requis pour lancer l'app depuis le widget
 		Intent begin=new Intent(c, mp3PlayerActivity.class);
 		// A receiver's Context is not an Activity, so startActivity needs the new-task flag.
 		begin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		if(action!=null){
 			Bundle bundle = new Bundle();
			bundle.putString("message", action);
			begin.putExtras(bundle);
 		}
 		c.startActivity(begin);
 	}
}
