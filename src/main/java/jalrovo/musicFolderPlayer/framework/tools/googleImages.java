/*
 * Cycles through pictures found by an image search for the current song's artist and title. A
 * background thread downloads one picture every few seconds and announces each to registered
 * listeners. Lifecycle calls set two flags, one for the user loop and one for the screen. When
 * both are set and downloads are allowed, a task debounced by 1.5 s starts the worker thread if
 * none exists. The worker rebuilds the search address from currArtist and currTitle on each pass,
 * fetches the result list again only when that address changes, and stores each decoded bitmap in
 * mCurrentImage. It stops once downloads are disallowed, either flag drops, data is not loaded or
 * playback stops, then clears imageThread so a later launch can start a fresh one.
 */
package jalrovo.musicFolderPlayer.framework.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.event.googleImagesEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class googleImages {

	/**
	 * Pause in milliseconds between two pictures; the loop waits the longer 30 s value instead
	 * while playingAndWidget is set.
	 */
	private int IMAGE_INTERVAL				= 10000;
	private int IMAGE_INTERVAL_WHEN_WIDGET	= 30000;
	private Thread imageThread;
	private String TAG = "googleImages";

	private mediaFileObject	currentSong = null;
	/**
	 * Image addresses parsed from the last fetched result page; currGoogleImage is the index of
	 * the next one to download and wraps to 0 after the last.
	 */
	private ArrayList<String> googleImageList = null;
	private int currGoogleImage = 0;
	/**
	 * Names the worker queries with; launchImageLoopThread overwrites them, and a worker that is
	 * already running picks up the change on its next pass.
	 */
	private String currArtist = "";
	private String currTitle = "";
	/**
	 * runningUser follows resumeLoop/pauseLoop and runningScreen follows onResume/onPause; both
	 * must be true for a loop to start or to keep running.
	 */
	private boolean runningUser = false;
	private boolean runningScreen = true;
	private String imageFormat = "m";
	/**
	 * While true, onPause is ignored so pictures keep cycling for the widget; set by
	 * onResumeFromWidget, cleared by onPauseFromWidget.
	 */
	private boolean playingAndWidget = false;
	//------------------------------------------------------------------------------------
	private Handler mHandlerGetGoogleThread = new Handler();
	/**
	 * Debounced launcher: each launchImageLoopThreadIfNeeded call cancels the pending run and
	 * reposts it 1.5 s later, so quick song changes lead to one launch. If downloads are not
	 * allowed when it fires, it reposts itself, polling every 1.5 s until they are.
	 */
	private Runnable mTaskGetGoogleThread = new Runnable() {
		@Override
		public void run() {
			if(mDataManager.isImageDownloadAllowed){
				launchImageLoopThread();
			}
			else{
				launchImageLoopThreadIfNeeded();
			}
		}
	};

	//------------------------------------------------------------------------------------
	private static int CACHE_GOOGLEIMAGE_STP = 42;
	/**
	 * Bound to the constructing thread's looper, so the worker hands it the clear-and-hide step as
	 * a message tagged CACHE_GOOGLEIMAGE_STP rather than running that step itself.
	 */
	private Handler mHandlerThread = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.arg1 == CACHE_GOOGLEIMAGE_STP){
				mCurrentImage = null;
				sendHideImage();
			}
		};
	};

	//--- observer -------------------------------------------
	private static ArrayList<googleImagesEvents> mListeners;
	public void registerListener(googleImagesEvents listener) {
		if (mListeners == null){
			mListeners = new ArrayList<googleImagesEvents>();
		}
		mListeners.add(listener);
	}

	public void unregisterListener(googleImagesEvents listener) {
		mListeners.remove(listener);
	}


	public googleImages(){
		imageFormat = "m,iar:w";
	}
	/**
	 * When either flag is off the song is only stored; a later doResume then launches with it.
	 */
	public void setCurrentSong(mediaFileObject song){
		currentSong = song;
		logManager.getInstance().trace(TAG, "song changed, running="+runningUser+"  "+runningScreen);
		if(runningUser && runningScreen){
			if(!mDataManager.isImageDownloadAllowed){
				sendHideImage();
			}
			else{
				launchImageLoopThreadIfNeeded();
			}
		}
	}
	public void onResume(){
		logManager.getInstance().trace(TAG, "on resume");
		runningScreen = true;
		doResume();
	}
	public void onPause(){
		// With playingAndWidget set, leaving the screen neither hides the image nor clears
		// runningScreen, so the loop survives.
		if(!playingAndWidget){
			logManager.getInstance().trace(TAG, "on pause");
			runningScreen = false;
			doPause();
		}
	}
	public void onResumeFromWidget(){
		playingAndWidget = true;
		onResume();
	}
	/**
	 * Only clears the flag; runningScreen keeps its value until the next onPause or onResume.
	 */
	public void onPauseFromWidget(){
		playingAndWidget = false;
	}
	public void resumeLoop(){
		logManager.getInstance().trace(TAG, "resume loop");
		runningUser = true;
		doResume();
	}
	public void pauseLoop(){
		logManager.getInstance().trace(TAG, "pause loop");
		runningUser = false;
		doPause();
	}


	/**
	 * Only hides the image; the worker notices the cleared flag at its next loop test and exits.
	 */
	private void doPause(){
		sendHideImage();
	}
	private void doResume(){
		logManager.getInstance().trace(TAG, "doResume "+runningUser+"  "+runningScreen+"  "+mDataManager.isImageDownloadAllowed);
		if(runningUser && runningScreen){
			if(!mDataManager.isImageDownloadAllowed){
				sendHideImage();
			}
			else{
				launchImageLoopThreadIfNeeded();
			}
		}
	}
	private void launchImageLoopThreadIfNeeded(){
		logManager.getInstance().trace(TAG, "launchImageLoopThreadIfNeeded ");
		mHandlerGetGoogleThread.removeCallbacks(mTaskGetGoogleThread);
		mHandlerGetGoogleThread.postDelayed(mTaskGetGoogleThread, 1500);
	}

	/**
	 * Resets the picture index, then leaves an existing worker alone when the song is unchanged;
	 * otherwise it records the new artist and title, which a running worker simply adopts, and
	 * creates a thread only when imageThread is null.
	 */
	private void launchImageLoopThread(){
		currGoogleImage = 0;

		if(mDataManager.isImageDownloadAllowed && currentSong != null){
			if(imageThread!= null && currentSong.artist.equals(currArtist) && currentSong.title.equals(currTitle)){
				logManager.getInstance().trace(TAG, "launchImageLoopThread not needed. a thread is already running with this curr artist and curr title");
			}
			else{
				logManager.getInstance().trace(TAG, "launchImageLoopThread !!!");
				currArtist = currentSong.artist;
				currTitle = currentSong.title;

				if (currArtist != "") {
					if (imageThread == null) {
						imageThread = new Thread("image") {
							public void run() {
								logManager.getInstance().trace(TAG, "launchImageLoopThread creation of the thread");
								String googleUrl = "";
								String newGoogleUrl = "";
								Bitmap newBmp = null;

								// Each pass tests every condition again, so pausing, stopping
								// playback or disallowing downloads ends the thread after its
								// current wait.
								while (mDataManager.isImageDownloadAllowed && runningUser && runningScreen && mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.isPlaying()) {

									logManager.getInstance().trace(TAG, "IMAGE THREAD ALIVE !!");
									// Recomputed each pass; a changed address means the song
									// changed, so the result list is fetched again.
									newGoogleUrl = getGoogleUrl(currArtist, currTitle);

									if (!newGoogleUrl.equals(googleUrl)) {
										googleUrl = newGoogleUrl;
										googleImageList = loadHTMLFromNetwork(googleUrl);
										// An empty result hides and forgets the image at once,
										// but the loop still waits and retries.
										if (googleImageList.size() == 0) {
											Message mess = new Message();
											mess.arg1 = CACHE_GOOGLEIMAGE_STP;
											mHandlerThread.sendMessage(mess);
										}
									}


									newBmp = null;
									// Example with 3 addresses: successive passes use indices 0, 1
									// and 2, then the index wraps and 0 comes next.
									if (googleImageList != null && googleImageList.size() > currGoogleImage) {
										logManager.getInstance().trace(TAG, "get a new Google Image");
										String imgUrl = googleImageList.get(currGoogleImage);
										currGoogleImage++;

										if (currGoogleImage == googleImageList.size()) {
											currGoogleImage = 0;
										}
										// An empty address ends the loop, which then clears
										// imageThread like any other stop.
										if (imgUrl == "") {
											break;
										}
										newBmp = loadImageFromNetwork(imgUrl);
									}

									// wait needs the lock on the thread object itself; wait
									// releases it for the interval.
									synchronized (this) {
										if (newBmp != null) {
											// mCurrentImage is nulled before onReleaseLastImage so
											// listeners drop the old bitmap, then the new one is
											// set before onNewImageAvailable and onShowImage;
											// these callbacks run on the worker thread, not the
											// handler's.
											mCurrentImage = null;
											sendReleaseLastImage();
											mCurrentImage = newBmp;
											sendNewImageAvailable();
											sendShowImage();
										}

										try {
											if(playingAndWidget){
												wait(IMAGE_INTERVAL_WHEN_WIDGET);
											}
											else{
												wait(IMAGE_INTERVAL);
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
								logManager.getInstance().trace(TAG, "IMAGE THEAD STOPPING !!");
								// Clearing imageThread lets the next launchImageLoopThread create
								// a new worker.
								synchronized (this) {
									imageThread = null;
								}
							}
						};
						imageThread.start();
					} 
				}
			}
		}
		else{
			logManager.getInstance().trace(TAG, "launchImageLoopThread not needed. isImageDownloadAllowed is false or currensong is null");
		}
	}

	/**
	 * Removes the first two parenthesised groups and the first two bracketed groups, then joins
	 * the remaining non-empty words with "+". A group goes only when its first opening sign comes
	 * before its first closing sign. Example: "My Song (Live) [Edit]" becomes "My Song  " and then
	 * "My+Song".
	 */
	private String simplyfyForQerry(String str){
		String retstr = str;

		int ind1 = str.indexOf("(");
		int ind2 = str.indexOf(")");
		if(ind1 != -1 && ind2!= -1 && ind1<ind2){
			retstr= str.substring(0, ind1)+str.substring(ind2+1);
		}
		ind1 = retstr.indexOf("(");
		ind2 = retstr.indexOf(")");
		if(ind1 != -1 && ind2!= -1 && ind1<ind2){
			retstr= retstr.substring(0, ind1)+retstr.substring(ind2+1);
		}


		ind1 = retstr.indexOf("[");
		ind2 = retstr.indexOf("]");
		if(ind1 != -1 && ind2!= -1 && ind1<ind2){
			retstr= retstr.substring(0, ind1)+retstr.substring(ind2+1);
		}
		ind1 = retstr.indexOf("[");
		ind2 = retstr.indexOf("]");
		if(ind1 != -1 && ind2!= -1 && ind1<ind2){
			retstr= retstr.substring(0, ind1)+retstr.substring(ind2+1);
		}

		String[] tab = retstr.split(" ");
		retstr = "";
		for(int n=0; n<tab.length; n++){
			if(tab[n].length() != 0){
				if(retstr.length()>0){
					retstr+="+";
				}
				retstr+=tab[n];
			}
		}


		return retstr;
	}

	/**
	 * A name counts only if it is longer than 2 characters after simplification. Both names give
	 * artist face pictures OR artist with title, the artist alone gives face pictures, and the
	 * title alone gives the quoted title. Example: artist "AB" with title "Blue Sky" yields the
	 * title-only query. With neither name, the result is empty and no request is made.
	 */
	private String getGoogleUrl(String newArtist, String newTitle){
		String querry = "";

		String simplyArtist = simplyfyForQerry(newArtist) ;
		String simplyTitle = simplyfyForQerry(newTitle);

		if(simplyArtist.length()>2 && simplyTitle.length()>2){
			querry ="(\""+simplyArtist+"\"+artist+face)+OR+(\""+simplyArtist+"\"+\""+simplyTitle+"\")";
		}
		else{
			if(simplyArtist.length()>2 && simplyTitle.length()<=2){
				querry ="(\""+simplyArtist+"\"+artist+face)";
			}
			else{
				if(simplyArtist.length()<=2 && simplyTitle.length()>2){
					querry ="(\""+simplyTitle+"\")";
				}
			}
		}

		if(querry == ""){
			querry = "";
		}
		else{
			// Words are already joined by "+"; the other characters of the names are encoded, so
			// "&", "#" or accented letters stay inside q=.
			querry = "http://www.google.fr/search?q="+Uri.encode(querry, "+\"")+"&safe=on&sa=X&tbm=isch&prmd=imvns&biw=989&bih=456&tbs=isz:"+imageFormat;
		}

		return querry;
	}

	/**
	 * Fetches the page with a desktop browser User-Agent and a 5 s connect timeout, joining its
	 * lines without separators. After a failure, whatever text was read (possibly none) is still
	 * parsed. A skipped or empty fetch gives an empty list, never null.
	 */
	private ArrayList<String> loadHTMLFromNetwork(String querry){
		logManager.getInstance().trace(TAG, "loadHTMLFromNetwork   "+querry);
		ArrayList<String> retList = new ArrayList<String>();

		if(querry == ""){
			logManager.getInstance().trace(TAG, "loadHTMLFromNetwork   return because querry empty");
		}
		else{
			String stream = "";
			try {
				URL url = new URL(querry);
				URLConnection urlConn = url.openConnection( ); 
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false); 
				urlConn.setConnectTimeout(5000);
				urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.34 Safari/534.24");
				BufferedReader  dis = new BufferedReader (new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
				try {
					while(true){
						String s = dis.readLine();
						if(s == null){
							break;
						}
						stream += s;
					}
				} finally {
					dis.close();
				}
			} catch (MalformedURLException mue) {
				logManager.getInstance().trace(TAG, "MalformedURLException   "+mue.getMessage());
			} catch (IOException ioe) {
				logManager.getInstance().trace(TAG, "IOException   "+ioe.getMessage());
			}

			// collect the imgurl= parameter of every <img tag of the page
			if(stream != ""){
				String[] tabImgStream = stream.split("<img");
				for(int n=1; tabImgStream != null && n<tabImgStream.length; n++){
					// Starting at indexBeg+7 skips the 7 characters of "imgurl="; the value is
					// kept as written in the page, undecoded, and a piece missing either marker is
					// skipped.
					int indexBeg = tabImgStream[n].indexOf("imgurl=");
					int indexEnd = tabImgStream[n].indexOf("&", indexBeg+7);
					if(indexBeg!= -1 && indexEnd!= -1){
						retList.add(tabImgStream[n].substring(indexBeg+7, indexEnd));
					}
				}
			}
			logManager.getInstance().trace(TAG, "loadHTMLFromNetwork   finished");
		}

		return retList;
	}
	/**
	 * Returns null for an unparsable address, a connection or read failure, a NullPointerException
	 * or an OutOfMemoryError; BitmapFactory also returns null when the data cannot be decoded as
	 * an image.
	 */
	private Bitmap loadImageFromNetwork(String imgUrl) {
		logManager.getInstance().trace(TAG, "loadImageFromNetwork "+imgUrl);

		URL myFileUrl = null ;
		try {
			myFileUrl= new URL(imgUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			logManager.getInstance().trace(TAG, "loadImageFromNetwork returns null");
			return null;
		}

		try {
			HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			logManager.getInstance().trace(TAG, "loadImageFromNetwork finished");
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// The connection is closed only after decoding has consumed the stream.
				conn.disconnect();
			}
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e2) {
			e2.printStackTrace();
		}
		catch (OutOfMemoryError e3) {
			e3.printStackTrace();
		}
		logManager.getInstance().trace(TAG, "loadImageFromNetwork null because error");
		return null;
	}

	/**
	 * Latest shown picture, read by listeners after onNewImageAvailable; null between pictures and
	 * after an empty search result.
	 */
	public Bitmap mCurrentImage;



	private dataManager mDataManager = dataManager.getInstance();


	/**
	 * Releasing and announcing also refresh the widget, while the hide and show signals only reach
	 * listeners.
	 */
	private void sendReleaseLastImage(){
		mDataManager.updateWidget();
		if (mListeners != null) {
			for(int n=0; n<mListeners.size(); n++){
				mListeners.get(n).onReleaseLastImage();
			}
		}
	}
	private void sendNewImageAvailable(){
		mDataManager.updateWidget();
		if (mListeners != null) {
			for(int n=0; n<mListeners.size(); n++){
				mListeners.get(n).onNewImageAvailable();
			}
		}
	}
	private void sendHideImage(){
		if (mListeners != null) {
			for(int n=0; n<mListeners.size(); n++){
				mListeners.get(n).onHideImage();
			}
		}
	}
	private void sendShowImage(){
		if (mListeners != null) {
			for(int n=0; n<mListeners.size(); n++){
				mListeners.get(n).onShowImage();
			}
		}
	}
}
