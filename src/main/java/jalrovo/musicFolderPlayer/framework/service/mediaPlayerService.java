package jalrovo.musicFolderPlayer.framework.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;
import jalrovo.musicFolderPlayer.framework.tools.compatibilityCheck;
import jalrovo.musicFolderPlayer.framework.tools.folderBackgroundColors;
import jalrovo.musicFolderPlayer.framework.tools.shakeDetector;

import java.io.IOException;
import java.util.ArrayList;

public class mediaPlayerService extends Service
{
	private static String TAG = "mediaPlayerService";

	private final IBinder mBinder = new MyBinderPlayer();
	mediaPlayerServicePersistant mMediaPlayerService_persistant;
	private mediaPlayerServiceEvents listenerMediaplayer;

	// how does playlist works :
	// mQueueFiles is the list of all songs. It contains all songs, in the right order, and nothing else.
	// mQueueList is the list of folder-only or songs, deponding on if we display folder or not. It is updated when mQueueFiles is modified (song(s) added or removed)
	//			and when setDisplayFolders is called 
	// mQueueFilesFocusedSongPosition : the position of the current song, inside mQueueFiles (absolute position in the list). If there is no song, this is -1
	// mQueueFilesFocusedSong : the SONG object where song is, inside mQueueFiles (absolute position in the list). If there is no song, this is null
	// mQueueListOfFolder : the folder where the current song is (if repeat/shuffle-inside-folder is on). Empty list if no repeat	
	
	/* 
	 * This is the array of all files in the playlist, including songs in same folder. It is different from the mQueueList if displayFolders is on : the list will have only one item/folder, but this list will 
	 * contain all files from any folder in the playlist. This is a mirror of what is on the db.
	 * Use : 
	 * - Used to save the playlist to db
	 */
	private ArrayList<mediaFileObject> mQueueFiles;
	
	/* 
	 * This is the array of all files that is to be displayed on the list. If "displayFolder" is ON, then the array contains one item/folder. 
	 * If "displayFolder" is OFF, then the array will contains all songs individually
	 */
	public ArrayList<mediaFileObject> mQueueList;
	
	
	/*
	 * This is the instance of the object being played
	 */
	public mediaFileObject mQueueFilesFocusedSong;
	
	/*
	 * The index of the object being played, in mQueueFiles
	 */
	private int mQueueFilesFocusedSongPosition = -1;
	
	
	/*
	 * The songs removed last, so that the removal can be undone.
	 */
	private ArrayList<mediaFileObject> mLastRemovedItems;
	/**
	 * Position in mQueueFiles where the last removed block started; undoRemove inserts it back
	 * there.
	 */
	private int mLastRemovedIndex;
	
	
	/*
	 * Whether we want to display folders (true) or not (false)
	 */
	private boolean mDisplayFolders = false;

	
	// replay options
	private ArrayList<mediaFileObject> mQueueListOfFolder;
	/**
	 * Index in mQueueFiles of the first song of mQueueListOfFolder; turns folder-relative indices
	 * into absolute ones.
	 */
	private int mQueueListOfFolderBeginPosition = 0;

	
	// raw player
	public MediaPlayer mMediaPlayer;
	public Equalizer mEqualizer;
	public BassBoost mBassBoost;
	public Virtualizer mVirtualizer;
	public PresetReverb mPresetReverb;

	public boolean doNotUpdatePlaylist = false;
	
	// This represents radio button repeat and shuffle for better code readability
	private int repeatMode = 0; // 0 play once, 1 repeat current song, 2 repeat inside folder, 3 repeat all
	private int shuffleMode = 0; // 0 no shuffle, 1 shuffle inside folder, 2 shuffle on all
	private boolean isInShuffle = false;
	private boolean isInRepeat = false;
	private boolean isShuffleOrRepeatInsideFolder = false;
	/**
	 * Data of songs played in the current shuffle round, in play order; the last entry is the
	 * current song.
	 */
	private ArrayList<String> shufflePlayed;

	// avoid multiple saving at the same time (postpone is the next save is also in progress)
	private volatile boolean isSaving = false;
	private Handler mHandlerDoSave = new Handler();
	private Runnable mTaskDoSave = new Runnable() // never reinstanciate a new runnable for removeCallback to work
	{
		public void run()
		{
			// Drops any other pending copy before saving; savePlaylist may post this task again if
			// a save is still running, so it retries every second until the thread finishes.
			mHandlerDoSave.removeCallbacks(mTaskDoSave);
			savePlaylist();
		};
	};
	
	// to resume after a phone call
	private boolean resumeAfterPhoneCall = false;
	
	// Increment song listened counter after 20 secondes of play
	private Handler mHandlerDelayIncrementNbrListenedSongs = new Handler();
	private Runnable mTaskDelayIncrementNbrListenedSongs = new Runnable()
	{
		public void run()
		{
			mHandlerDelayIncrementNbrListenedSongs.removeCallbacks(mTaskDelayIncrementNbrListenedSongs);
			statisticsManager.getInstance().incrementNbrListenedSongs();
			// Counts the song focused when the 20 s timer fires; startPlayback restarts the timer
			// each time playback starts.
			databaseManager.getInstance().incrementListenedSong(mQueueFilesFocusedSong);
		};
	};	

	// shakeDetector Sensor
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	
	private String mCurrentSongWhenScreenPaused;
	
	
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    }       

    @Override
    public void onDestroy() 
    {
    	// The effects stay null when createService could not build them.
    	if ( mEqualizer != null ) mEqualizer.release();
    	if ( mBassBoost != null ) mBassBoost.release();
    	if ( mVirtualizer != null ) mVirtualizer.release();
    	if ( mPresetReverb != null ) mPresetReverb.release();
    	mMediaPlayer.release();
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	/**
	 * Must run before any playlist or playback call: the lists and the player are created here,
	 * not in onCreate.
	 */
	public void createService()
	{
		//create simple list as a placeholder for files that will be added or are added to the queue from folder browser
		mQueueFiles = new ArrayList<mediaFileObject>();
		mQueueList = new ArrayList<mediaFileObject>();
						
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.reset();
				
		//event to move to next track
		mMediaPlayer.setOnCompletionListener(
			new MediaPlayer.OnCompletionListener() 
			{
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					onSongCompletion();
				}
		    });		
		
		// A failing effect is logged and createService goes on; effects built before it stay set,
		// later ones stay null.
		try
		{
			// Effects exist only when this check passes; otherwise they stay null, which is why
			// getFXToString and setFXFromString test the same condition first.
			if ( compatibilityCheck.SDKMoreThanAndroid23() )
			{
				mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());	
				mBassBoost = new BassBoost(0, mMediaPlayer.getAudioSessionId());	
				// 1000 is the top of the 0..1000 strength range of BassBoost and Virtualizer.
				short strength = 1000;
				mBassBoost.setStrength(strength);				
				mVirtualizer = new Virtualizer(0, mMediaPlayer.getAudioSessionId());			
				mVirtualizer.setStrength(strength);				
				mPresetReverb = new PresetReverb(0, mMediaPlayer.getAudioSessionId());				
				mPresetReverb.setPreset(PresetReverb.PRESET_SMALLROOM);
	
				// 1.0 is the maximum auxiliary effect send level.
				mMediaPlayer.setAuxEffectSendLevel(1.0f);
			}
		}
		catch (UnsupportedOperationException err)
		{
			logManager.getInstance().trace("EEEE", err.getMessage() + "");
		}
		catch (IllegalArgumentException err)
		{
			logManager.getInstance().trace("EEEE", err.getMessage() + "");
		}
		catch (RuntimeException err)
		{
			logManager.getInstance().trace("EEEE", err.getMessage() + "");
		}

		// Both setters recompute the derived shuffle and repeat flags from the saved modes.
		setShuffleMode(preferenceManager.getInstance().getIntPreference("ShuffleMode", 0));
		setRepeatMode(preferenceManager.getInstance().getIntPreference("RepeatMode", 0));
	}
	
	
	/**
	 * Format is the four enabled flags then the band levels:
	 * "eq;bass;virtualizer;reverb;l0,l1,...". Example with five bands:
	 * "true;false;false;true;300,0,-200,0,500". Returns an empty string when effects are
	 * unavailable.
	 */
	public String getFXToString()
	{
		String ret = "";
		
		if ( !compatibilityCheck.SDKMoreThanAndroid23() )
			return ret;
		
		ret += mEqualizer.getEnabled() + ";";
		ret += mBassBoost.getEnabled() + ";";
		ret += mVirtualizer.getEnabled() + ";";
		ret += mPresetReverb.getEnabled() + ";";
		final short bands = mEqualizer.getNumberOfBands();
		for ( short i = 0 ; i < bands ; i ++ )
		{
			ret += mEqualizer.getBandLevel(i);
			// No trailing comma, so splitting on "," in setFXFromString yields exactly one value
			// per band.
			if ( i < bands -1 )
				ret += ",";
		}

		return ret;	
	}
	
	public void setFXFromString( final String str )
	{
		if ( !compatibilityCheck.SDKMoreThanAndroid23() )
			return;
		
		final String[] fields = str.split(";");			
		// Any string that does not split into exactly five fields is ignored and nothing changes.
		if ( fields.length != 5 ) return;
		
		try 
		{
			mEqualizer.setEnabled(Boolean.parseBoolean(fields[0]));
			mBassBoost.setEnabled(Boolean.parseBoolean(fields[1]));
			mVirtualizer.setEnabled(Boolean.parseBoolean(fields[2]));
			mPresetReverb.setEnabled(Boolean.parseBoolean(fields[3]));
			
			final String[] bandLevels = fields[4].split(",");
			// Indices come from the stored string; if it has more bands than the device,
			// setBandLevel throws, the rest are skipped and the flags set above stay.
			for ( short n = 0 ; n < bandLevels.length; n ++ )
			{
				mEqualizer.setBandLevel(n, (short)Integer.parseInt(bandLevels[n]));
			}
		}
		catch (UnsupportedOperationException e)
		{
			
		}
		catch (IllegalArgumentException e)
		{
			
		}
	    catch (RuntimeException err)
	    {
	    	
	    } 

	}

	/**
	 * Registers the listener notified of playback and playlist changes
	 * 
	 * ------------------------------------------------------------------------------------------------------------------------------------------------
	 */	
	public void registerMediaPlayerServiceListenerForDataManager(mediaPlayerServiceEvents listener)
	{ 
		// A single listener: registering replaces the previous one.
		listenerMediaplayer = listener;
	} 
	public void unregisterMediaPlayerServiceListenerForDataManager(mediaPlayerServiceEvents listener)
	{ 
		// Only the matching listener is cleared, so a late unregister from an old client does not
		// detach a newer one.
		if ( listenerMediaplayer == listener )
			listenerMediaplayer = null;
	} 
	
	/**
	 * 
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * PLAYLIST
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	public void savePlaylist()
	{
		logManager.getInstance().trace(TAG, "Save playlist isSaving="+isSaving );
		// While a save thread is running, the save is postponed by one second, and the pending one
		// is replaced so a burst of changes gives one retry.
		if ( isSaving )
		{
			mHandlerDoSave.removeCallbacks(mTaskDoSave);
			mHandlerDoSave.postDelayed(mTaskDoSave , 1000);
		}
		else
		{
			isSaving = true;
			// The database write runs off the calling thread and writes a copy of mQueueFiles taken
			// here, so later changes to the queue do not reach it; isSaving is reset from that thread.
			final ArrayList<mediaFileObject> songs = new ArrayList<mediaFileObject>(mQueueFiles);
			new Thread(new Runnable()
			{
			    public void run()
			    {
					databaseManager.getInstance().savePlaylist(databaseManager.DEFAULT_PLAYLIST, songs);
					isSaving = false;

			    }
			}).start();	
			
		}
	}
	
	/**
	 * @brief loads the saved playlist and restores the saved position
	 * @param list the songs of the saved playlist
	 */	
	public void enqueueDefaultPlaylist(ArrayList<mediaFileObject> list) 
	{
		// These must be read before clearing and enqueueing, because focusing a song overwrites
		// them with 0.
		int pos =  preferenceManager.getInstance().getIntPreference("currentPosition", 0);
		int dur =  preferenceManager.getInstance().getIntPreference("currentDuration", 0);
		int qpos =  preferenceManager.getInstance().getIntPreference("currentQueuePosition", 0);
		// clearPlaylist(false) leaves the stored playlist in the database untouched.
		clearPlaylist(false);
		enqueueInPlaylist(list, false);
		// Clamps a stored index past the end. Example: 3 songs and qpos 5 give 2; qpos equal to
		// the size is clamped later in setQueuePosition.
		if ( mQueueFiles.size() < qpos ) qpos = mQueueFiles.size()-1; 
		setQueuePosition(qpos, false);
		// The saved seek point is used only when the loaded song has the saved duration, which
		// checks that the song at that index is the one that was playing.
		if ( getDuration() == dur )
			seekAbsolute(pos);
		
		setDisplayFolders(preferenceManager.getInstance().getBooleanPreference("DisplayFolders", false));
	}		
	
	/**
	 * @brief when a song is added by the user
	 * @param list the songs to add at the end of the playlist
	 */	
	public void enqueueInPlaylist(ArrayList<mediaFileObject> list, boolean launchPlay)
	{
		enqueueInPlaylist(mQueueFiles.size(), list, true, launchPlay);
	}
	
	/**
	 * @brief when a song is added by the user
	 * @param index the position where the songs are inserted
	 * @param list the songs to add
	 */	
	public void enqueueInPlaylist(int index, ArrayList<mediaFileObject> list, boolean refreshFolderIcon, boolean launchPlay) 
	{		
		logManager.getInstance().trace(TAG, "Enqueue playlist "+list.size()+" files");
		
		int previousLength = mQueueFiles.size();
		int songAdded = 0;
		
		/*
		 * First, go through all the songs in the list
		 */
		for ( int n = 0 ; n < list.size() ; n ++ )
		{
			
			/*
			 * Check if this media is already in the playlist
			 */
			boolean trouve = false;
			mediaFileObject fileToAdd = list.get(n);
			for ( int k = 0 ; k < mQueueFiles.size() ; k ++ )
			{
				// Duplicates are detected by data against mQueueFiles, which already holds songs
				// added earlier in this call, so repeats inside list are dropped as well.
				if ( mQueueFiles.get(k).data.equals(fileToAdd.data)  )
				{
					trouve = true;
					break;
				}
			}
			
			/*
			 * Not found in current playlist, add it
			 */
			if ( !trouve )
			{
				fileToAdd.isPlaying = false;
				
				if ( refreshFolderIcon )
					fileToAdd.folderBackgroundId = 0; // to avoid having multiples folder with the same colorID
				
				// Added songs go in consecutively from index and keep their order; skipped
				// duplicates leave no gaps.
				mQueueFiles.add(index+songAdded, fileToAdd);
				songAdded ++;
			}
		}
		
		// after insertion, fix the current position
		if ( index <= mQueueFilesFocusedSongPosition ) 
			mQueueFilesFocusedSongPosition += songAdded;
		
		// reset the shuffle list so the newly added item can be played
		if ( shufflePlayed != null )
			shufflePlayed.clear();
		
		// Tested on list.size() rather than songAdded, so a call adding only duplicates still
		// refreshes and saves; the statistics get the count actually added.
		if ( list.size() > 0 )
		{
			// Update stats
			statisticsManager.getInstance().setNbrSongsInPlaylist(mQueueFiles.size()-previousLength);
			
			// Update UI
			updateDisplayedQueueList();
					
			// All of this is to avoid playlist with no current index (using a small icon next to song) 
			if ( mQueueFilesFocusedSongPosition < 0 )
			{
				// An unfocused playlist gets its first song focused.
				setQueuePosition(0, launchPlay);
				focusSong(mQueueFiles.get(0));
			}
			
			savePlaylist();
		}		
	}		
			
	// removes the songs marked as selected
	public void removeSelectedFromPlaylist_depreciated() 
	{
		logManager.getInstance().trace(TAG, "remove selected songs from playlist");
		boolean isPLaying = isPlaying();
		int currentSongPosition = -1;
		for ( int n = 0 ; n < mQueueFiles.size() ; n ++ )
		{
			if ( mQueueFiles.get(n).selection != 0 )
			{
				if ( mQueueFiles.get(n).isPlaying )
				{
					currentSongPosition = n;
					stop();
				}
				mQueueFiles.remove(n);
				// Steps back because removal shifts the next song into index n.
				n--;
			}
		}
		if ( currentSongPosition != -1 )
		{
			// Clamps to the last index; with an empty list this is -1 and setQueuePosition focuses
			// nothing.
			if ( currentSongPosition >= mQueueFiles.size()-1 )
				currentSongPosition = mQueueFiles.size()-1;
			setQueuePosition(currentSongPosition, isPLaying);
		}
		updateDisplayedQueueList();
		savePlaylist();
	}

	
	/**
	 * @brief remove a set of files from the playlist. If any of them was in the playlist, playback stops and no song is focused anymore.
	 * @param datas the data of the files to remove
	 */
	public void removeFromPlaylist(ArrayList<String> datas) 
	{		
		logManager.getInstance().trace(TAG, "remove "+datas.size()+" songs from playlist");
		boolean isInPlaylist = false;
		
		for ( int n = 0 ; n < datas.size() ; n ++ )
		{
			String dataToDelete = datas.get(n);
			for ( int index = 0 ; index < mQueueFiles.size() ; index ++ )
			{
				final mediaFileObject mediaFile = mQueueFiles.get(index);
				if ( dataToDelete.equals(mediaFile.data) )
				{
					mQueueFiles.remove(index);
					isInPlaylist = true;
				}
			}
		}
		// Then, stop playback and reset the focused song
		if ( isInPlaylist )
		{
			stop();
			mQueueFilesFocusedSongPosition = -1;
			mQueueFilesFocusedSong = null;
			saveCurrentSongInPreferences(0,0);
			updateDisplayedQueueList();
			savePlaylist();
		}
	}

	/**
	 * @brief removes a file (or a whole folder, if folders are displayed) from playlist
	 * @param index the index of the item in mQueueList
	 */	
	public void removeFromPlaylist(int index) 
	{			
		logManager.getInstance().trace(TAG, "remove song "+index+" from playlist");
		boolean wasPLaying = isPlaying();
		boolean deleteCurrentSong = false;
		
		/*
		 * This handles when playlist is displayed as folders
		 */
		if ( mDisplayFolders )
		{
			final int firstSongPositionInFolder = findFirstSongPositionInFolder(index);
			final int nbrFilesToDelete = mQueueList.get(index).subMediaFiles.size();
			
			if (  		firstSongPositionInFolder <= mQueueFilesFocusedSongPosition 
					&& mQueueFilesFocusedSongPosition < firstSongPositionInFolder + nbrFilesToDelete )
			{
				deleteCurrentSong = true;
			}
				
			// Stop current song if we remove current file
			if ( isPlaying() && deleteCurrentSong )
				stop();
			
			// Remove all files from the folder
			undoBegin(firstSongPositionInFolder);		
			for ( int n = nbrFilesToDelete ; n > 0 ; n -- )
			{
				undoAddInList(mQueueFiles.get(firstSongPositionInFolder));
				// Always removes at the same index, because the following songs shift down after
				// each removal.
				mQueueFiles.remove(firstSongPositionInFolder);
			}

			// Has to do this after the mQueueFiles.remove() as the focused song still points to the index that is being deleted (so, has to be updated before)
			// Compute next song or previous song if we have focused position
			if ( firstSongPositionInFolder < mQueueFilesFocusedSongPosition ) 
				mQueueFilesFocusedSongPosition -= nbrFilesToDelete;		
			
			// playlist is empty : no focused song anymore
			if ( mQueueFiles.size() == 0 )
			{
				mQueueFilesFocusedSongPosition = -1;		
				mQueueFilesFocusedSong = null;
				saveCurrentSongInPreferences(0,0);
			}
			else if ( deleteCurrentSong )
			{
				// The folder list is rebuilt before setQueuePosition, because index is a
				// mQueueList position and now names the folder that followed the removed one, or
				// is clamped to the last folder.
				computeQueueFolderListIfNeeded();
				setQueuePosition(index, wasPLaying);
				sendOnPlaylistChanged();
				savePlaylist();
				// The early return skips updateDisplayedQueueList; in folder mode it would only
				// repeat the rebuild and the change notice done here.
				return;
			}
		}
		else
		{
			if ( index == mQueueFilesFocusedSongPosition )
				deleteCurrentSong = true;
				
			// Stop current song if we remove current file
			if ( isPlaying() && deleteCurrentSong )
				stop();
			
			// Remove the file
			undoBegin(index);		
			undoAddInList(mQueueFiles.get(index));
			mQueueFiles.remove(index);
			
			// Has to do this after the mQueueFiles.remove() as the focused song still points to the index that is being deleted (so, has to be updated before)
			// Compute next song or previous song if we have focused position
			if ( index < mQueueFilesFocusedSongPosition ) 
				mQueueFilesFocusedSongPosition --;		
			
			// playlist is empty : no focused song anymore
			if ( mQueueFiles.size() == 0 )
			{
				mQueueFilesFocusedSongPosition = -1;		
				mQueueFilesFocusedSong = null;
				saveCurrentSongInPreferences(0,0);
			}
			else if ( deleteCurrentSong )
			{
				// The focus index now points at the song after the removed one; when the last song
				// was removed it is past the end and setQueuePosition clamps it.
				setQueuePosition(mQueueFilesFocusedSongPosition, wasPLaying);
			}
		}
		
		updateDisplayedQueueList();
		savePlaylist();
	}
	
	private void undoBegin(int ind)
	{
		if ( mLastRemovedItems == null )
			mLastRemovedItems = new ArrayList<mediaFileObject>();
		mLastRemovedItems.clear();
		mLastRemovedIndex = ind;
	}
	private void undoAddInList(mediaFileObject mo)
	{
		if ( mLastRemovedItems == null )
			mLastRemovedItems = new ArrayList<mediaFileObject>();
		mLastRemovedItems.add(mo);
	}
	public void undoRemove()
	{
		if ( mLastRemovedItems == null || mLastRemovedItems.size() == 0 || mLastRemovedIndex < 0 ) return;
		// refreshFolderIcon false keeps the songs' previous colours; songs present again are
		// skipped as duplicates.
		// The queue may have shrunk since the removal: past its end the songs go back at the end.
		enqueueInPlaylist(Math.min(mLastRemovedIndex, mQueueFiles.size()), mLastRemovedItems, false, false);
		mLastRemovedIndex = 0;
		// After an undo getUndoCount returns 0.
		mLastRemovedItems.clear();
	}
	public int getUndoCount()
	{
		return (mLastRemovedItems == null)?0:mLastRemovedItems.size();
	}
	
	/**
	 * @brief when a song is moved inside the list 
	 * @param indexFrom the current position of the song
	 * @param indexTo the desired destination of the song
	 */	
	public void moveInsidePlaylist(int indexFrom, int indexTo) 
	{	
		logManager.getInstance().trace(TAG, "Move inside playlist from "+indexFrom+"  to  "+indexTo+"  playingSongPosition = "+mQueueFilesFocusedSongPosition);
		if ( mDisplayFolders )
		{
			// All these vars are here to manage correctly to moves : 
			// 1) We move an entire folder (X songs), and it is placed to the top of the list -> we need to increment indexdestination to avoid deleting one song from folder before
			// 2) We move an entire folder (X songs), and it is placed to the bottom of the list -> we need to increment indexdestination to avoid deleting one song from folder before
			final int nbrItemsToMove = mQueueList.get(indexFrom).subMediaFiles.size();
			int realIndexFrom = 0;
			int realIndexTo = 0;
			int n;
			for ( n = 0 ; n < indexFrom ; n ++ ) 
				realIndexFrom += mQueueList.get(n).subMediaFiles.size();
			for ( n = 0 ; n < indexTo ; n ++ ) 
				realIndexTo += mQueueList.get(n).subMediaFiles.size();

			// If we move down (case 2)			
			if ( realIndexFrom < realIndexTo )
				realIndexTo += mQueueList.get(n).subMediaFiles.size()-1;
			
			for ( n = 0 ; n < nbrItemsToMove ; n ++ )
			{
				final mediaFileObject item = mQueueFiles.get(realIndexFrom);
				mQueueFiles.remove(realIndexFrom);
				mQueueFiles.add(realIndexTo, item);
				
				// Moving up, each item is inserted after the previous one, so both indices advance
				// to keep the folder's songs in their order; moving down, removal at realIndexFrom
				// shifts the list so both stay fixed.
				if ( realIndexTo < realIndexFrom ) 
				{	
					realIndexFrom ++;
					realIndexTo ++;
				}
				
			}
		}
		else
		{
			final mediaFileObject item = mQueueFiles.get(indexFrom);
			mQueueFiles.remove(indexFrom);
			mQueueFiles.add(indexTo, item);
		}
		
		// Indices have shifted, so the focus is found again from the isPlaying flag; this relies
		// on only the focused song carrying that flag, and leaves the position unchanged if none
		// does.
		computeQueueFilesFocusedSongPosition();
		updateDisplayedQueueList();
		savePlaylist();
	}
	
	
	/**
	 * @brief remove all files from the playlist 
	 */
	public void clearPlaylist(boolean save)
	{		
		logManager.getInstance().trace(TAG, "Clear playlist");

		if ( mQueueFiles != null )
		{
			stop();
			// Init shuffle after stop event
			if ( shufflePlayed != null )
				shufflePlayed.clear();
	
			mQueueFiles.clear();
			mQueueFilesFocusedSong = null;
			mQueueFilesFocusedSongPosition = -1;
			computeQueueFolderListIfNeeded();
		}
		
		if ( save )
		{
			saveCurrentSongInPreferences(0,0);
			savePlaylist();
		}
		updateDisplayedQueueList();
	}
	
	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * PLAYBACK CONTROL
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */
	public void phoneCallBegin()
	{
		// Playback resumes after the call only if music was playing when it began.
		resumeAfterPhoneCall = isPlaying();
		pause();
	}	
	public void phoneCallEnd()
	{
		if ( resumeAfterPhoneCall )
			play();
		resumeAfterPhoneCall = false;
	}
	
	public void play()
	{
		logManager.getInstance().trace(TAG, "Play");
		
		// An invalid focus falls back to the first song and prepares it; otherwise the prepared
		// player is started.
		if ( isPlaylistBroken() ) 
		{
			focusDefaultSong();
			prepareMediaPlayer(true);
		}
		else
		{
			startPlayback();
		}
	}

	public void pause()
	{
		logManager.getInstance().trace(TAG, "Pause");
		if( mMediaPlayer != null && mMediaPlayer.isPlaying() ) 
			pausePlayback();
	}

	public void togglePlayPause() 
	{
		if ( isPlaying() ) pause();
		else play();
	}
	
	public void stop()
	{ 
		logManager.getInstance().trace(TAG, "Stop");
	    if( mMediaPlayer != null && mMediaPlayer.isPlaying()) 
			stopPlayback();
	}

	public boolean isPlaying()
	{
		return (mMediaPlayer == null )?false:mMediaPlayer.isPlaying();
	}

	/**
	 * 
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    * NAVIGATION
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    */

	private void onSongCompletion()
	{		
		if ( mQueueFiles.size() == 0 )
			return;
		
		logManager.getInstance().trace(TAG, "song completion");

		// Repeat one restarts the same song; next() and prev() treat it as play once.
		if ( repeatMode == 1 ) 
		{
			seekAbsolute(0);
			play();
		}	
		else
		{
			next(true);
		}
	}
	
	// next track
	public void next(boolean forcePlay) 
	{		
		logManager.getInstance().trace(TAG, "next  mQueueFiles = null ? : "+(mQueueFiles==null)+" playlist size = "+mQueueFiles.size() + " forcePlay ="+forcePlay);
		if ( mQueueFiles == null || mQueueFiles.size() == 0 ) // check if there is any song
		{
			if (mMediaPlayer != null) 
				stopPlayback();
			
			return;
		}

		// On completion the player has already stopped, so forcePlay makes the next song start
		// anyway.
		final boolean isplaying = (forcePlay)?true:isPlaying();
		
		if ( isPlaylistBroken() ) 
		{
			logManager.getInstance().trace(TAG, "playlist broken isplaying="+isplaying);
			focusDefaultSong();
		} 
		else
		{
			logManager.getInstance().trace(TAG, "playlist ok "+mQueueFilesFocusedSongPosition+"  "+mQueueFiles.size()+" isplaying="+isplaying);
			// preferences are ... next song
			// consider "repeat 1" as "next song" to avoid problem when user decides to change song while in repeat1
			if ( !isInShuffle && !isInRepeat ) 
			{
				// Play once at the last song stops and keeps the focus on it.
				if ( mQueueFilesFocusedSongPosition == mQueueFiles.size()-1 ) // means there is no next one and we're playing "once"
				{
					stopPlayback();
					return;
				}
				else
					mQueueFilesFocusedSongPosition ++;				
			} 
			
			if ( isInShuffle ) 
			{
				mQueueFilesFocusedSongPosition = nextShuffleSong();
				if ( mQueueFilesFocusedSongPosition == -1 ) // playlist is finished
				{
					// A finished shuffle round: inside a folder without repeat, playback continues
					// with the first song after the folder range; with repeat inside a folder it
					// restarts at the folder's first song; otherwise it stops at 0, or restarts at
					// 0 for repeat all.
					if ( isShuffleOrRepeatInsideFolder && !isInRepeat && mQueueFiles.size() > mQueueListOfFolderBeginPosition+mQueueListOfFolder.size() ) // more file to play after current folder, then go to the next folder
					{
						mQueueFilesFocusedSongPosition = mQueueListOfFolderBeginPosition+mQueueListOfFolder.size();
					} 
					else if ( isInRepeat && isShuffleOrRepeatInsideFolder ) 
					{
						mQueueFilesFocusedSongPosition = mQueueListOfFolderBeginPosition;
					}
					else
					{
						if ( !isInRepeat || isShuffleOrRepeatInsideFolder )
						{
							mQueueFilesFocusedSongPosition = 0;
							stopPlayback();
							return;
						}
						else
						{
							mQueueFilesFocusedSongPosition = 0;
						}
					}
				}
			}
			else if ( isInRepeat )
			{
				if ( isShuffleOrRepeatInsideFolder ) // Repeat folder
				{
					// Wraps inside the folder. Example: a folder of 4 starting at 10 covers
					// 10..13, so 12 goes to 13 and 13 goes back to 10.
					if ( mQueueFilesFocusedSongPosition <= mQueueListOfFolderBeginPosition + mQueueListOfFolder.size() - 2 )
						mQueueFilesFocusedSongPosition ++;
					else
						mQueueFilesFocusedSongPosition = mQueueListOfFolderBeginPosition;
				}
				else // Repeat all songs
				{				
					if ( mQueueFilesFocusedSongPosition <= mQueueFiles.size() - 2 )
						mQueueFilesFocusedSongPosition ++;
					else
						mQueueFilesFocusedSongPosition = 0;
				}
			}		
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
		}
		prepareMediaPlayer(isplaying);
	}
	
	// next folder
	public void nextFolder()
	{ 			
		logManager.getInstance().trace(TAG, "next folder");
		if ( mQueueFiles == null || mQueueFiles.size() == 0 ) 
		{
			if (mMediaPlayer != null) 
				stopPlayback();
			return;
		}
		
		if ( isPlaylistBroken() ) 
		{
			logManager.getInstance().trace(TAG, "playlist broken");
			focusDefaultSong();
		} 
		else
		{
			logManager.getInstance().trace(TAG, "playlist ok "+mQueueFilesFocusedSongPosition+"  "+mQueueFiles.size());
			if ( mQueueFilesFocusedSongPosition == mQueueFiles.size()-1 ) 
			{
				stopPlayback();
				return;
			}
			
			final String currentFolder = mQueueFiles.get(mQueueFilesFocusedSongPosition).folder;
			int n;
			// Scans forward to the first song of another folder, stopping at the last index.
			// Example: folders A A B from 0 give 2.
			for ( n = mQueueFilesFocusedSongPosition ; n < mQueueFiles.size()-1 && mQueueFiles.get(n).folder.equals(currentFolder) ; n ++ );
			// Already at the target song: no change and no new prepare.
			if ( mQueueFilesFocusedSongPosition == n )
				return;
			mQueueFilesFocusedSongPosition = n;
						
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
		}
		prepareMediaPlayer(true);
	}
		
	// prev track
	public void prev()
	{		
		logManager.getInstance().trace(TAG, "prev");
		final boolean isplaying = isPlaying();
		if ( isPlaylistBroken() ) 
		{
			focusDefaultSong();
		} 
		else
		{
			// preferences are ... prev song
			// consider "repeat 1" as "next song" to avoid problem when user decides to change song while in repeat1
			if ( !isInShuffle && !isInRepeat ) 
			{
				// Play once at the first song stops and keeps the focus.
				if ( mQueueFilesFocusedSongPosition == 0 ) // means there is no previous one and we're playing "once"
				{
					stopPlayback();
					return;
				}
				else 
					mQueueFilesFocusedSongPosition --;
			}
			
			if ( isInShuffle ) 
			{
				mQueueFilesFocusedSongPosition = prevShuffleSong();
			}

			else if ( isInRepeat )
			{
				// Backward wrap, mirroring next(). Example: a folder of 4 starting at 10 goes from
				// 10 to 13.
				if ( isShuffleOrRepeatInsideFolder && mQueueFilesFocusedSongPosition == mQueueListOfFolderBeginPosition )
					mQueueFilesFocusedSongPosition += mQueueListOfFolder.size()-1;
				else if ( !isShuffleOrRepeatInsideFolder && mQueueFilesFocusedSongPosition == 0 )
					mQueueFilesFocusedSongPosition = mQueueFiles.size()-1;
				else
					mQueueFilesFocusedSongPosition --;
			}
			
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
		}
		prepareMediaPlayer(isplaying);
	}

	// prev folder
	public void prevFolder()
	{ 			
		logManager.getInstance().trace(TAG, "prev folder");
		if ( !isPlaylistBroken() )
		{
			final String currentFolder = mQueueFiles.get(mQueueFilesFocusedSongPosition).folder;
			int n;
			String prevFolder = "";
			// Walks back to the last song of the preceding folder; prevFolder stays unset if there
			// is none.
			for ( n = mQueueFilesFocusedSongPosition ; n >= 0 ; n -- )
			{
				if ( !mQueueFiles.get(n).folder.equals(currentFolder))
				{
					prevFolder = mQueueFiles.get(n).folder;
					break;
				}
			}
			if ( currentFolder.equals(prevFolder))
				return;		
			for ( ; n >= 0 ; n -- )
			{
				if ( !mQueueFiles.get(n).folder.equals(prevFolder))
				{
					// Steps back onto the first song of the previous folder. Example: folders A B
					// B C with focus 3 give 1.
					n++;
					break;
				}
			}
			
			// With no earlier folder, n runs down to -1 and is clamped, so this jumps to the first
			// song.
			if ( n == -1 ) n = 0;
			
			if ( mQueueFilesFocusedSongPosition == n )
				return;
			
			mQueueFilesFocusedSongPosition = n;
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
		}
		else
		{
			focusDefaultSong();
		}
		prepareMediaPlayer(true);
	}

	/**
	 * MediaPlayer needs reset, setDataSource and prepare in that order; prepare() is synchronous
	 * and blocks the calling thread. On error the player stays unprepared and nothing plays. Does
	 * nothing with no focused song.
	 */
	private void prepareMediaPlayer(boolean launchPlay)
	{
		if ( mQueueFilesFocusedSong != null )
		{
			try 
			{
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mQueueFilesFocusedSong.data);
				mMediaPlayer.prepare();
				if ( launchPlay )
					startPlayback();
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	private boolean isPlaylistBroken() 
	{
		return  	mQueueFilesFocusedSong == null 
				|| 	mQueueFilesFocusedSongPosition < 0 
				|| 	mQueueFilesFocusedSongPosition >= mQueueFiles.size();
	}

	private void focusDefaultSong()
	{
		// Picks the first song when the list has any; with an empty list the position stays -1 and
		// the focused song is left as it was.
		mQueueFilesFocusedSongPosition = -1;
		if ( mQueueFiles.size() != 0 && mQueueFilesFocusedSongPosition < 0 ) 
			mQueueFilesFocusedSongPosition = 0;
		else if ( mQueueFiles.size() != 0 && mQueueFilesFocusedSongPosition >= mQueueFiles.size() ) 
			mQueueFilesFocusedSongPosition = mQueueFiles.size()-1;
		if ( mQueueFilesFocusedSongPosition != -1 )
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
	}

	/**
	 * @brief to set a playlist position. It can be called either with index on mQueueFiles or on mQueueList. If we have mDisplayFolder enabled, the index on mQueueFiles will be 
	 * computed from the folder index
	 * @param position the index of the song in mQueueFiles OR the index of the folder in mQueueList (depending on mDisplayFolder state)
	 * @param launchPlay
	 */
	public void setQueuePosition(int position, boolean launchPlay)
	{
		logManager.getInstance().trace(TAG, "set queue position "+position);
		// Clamps to the last valid index of both lists; with empty lists position becomes -1 and
		// nothing is focused, but prepareMediaPlayer still runs on the current focus.
		if ( mQueueFiles.size() >= 0 && position >= mQueueFiles.size() )
			position = mQueueFiles.size()-1;
		if ( mQueueList.size() >= 0 && position >= mQueueList.size() )
			position = mQueueList.size()-1;
		
		if ( position >= 0 && position < mQueueList.size() )
		{			
			if ( !mDisplayFolders )
			{
				mQueueFilesFocusedSongPosition = position;				
			}
			else if ( mQueueList.get(position).isPlaying )
			{
				// if the folder is already playing...
				final int firstSongPosition = findFirstSongPositionInFolder(position);
				
				// Selecting the folder that is already playing steps to its next song and wraps
				// after the last. Example: a folder of 3 starting at 5 goes from 7 to 5 and from 5
				// to 6.
				if ( this.mQueueFilesFocusedSongPosition == firstSongPosition + mQueueList.get(position).subMediaFiles.size() - 1)
					this.mQueueFilesFocusedSongPosition = firstSongPosition;
				else
					this.mQueueFilesFocusedSongPosition ++;
			}
			else 
				this.mQueueFilesFocusedSongPosition = findFirstSongPositionInFolder(position);
			
			focusSong(mQueueFiles.get(mQueueFilesFocusedSongPosition));
			// The chosen song is recorded as played so the shuffle does not pick it again this
			// round; a song played before is moved to the end, so it is listed once.
			if ( shuffleMode != 0 )
			{
				shufflePlayed.remove(mQueueFilesFocusedSong.data);
				shufflePlayed.add(mQueueFilesFocusedSong.data);
			}
		}		
		prepareMediaPlayer(launchPlay);
	}
	
	/**
	 * @brief get the position of the currently playing song, either indesx on mQueueFiles or on mQueueList 
	 * @return the index on mQueueFiles OR the index of the folder in mQueueList (depending on mDisplayFolder state)
	 */
	public int getQueuePosition()
	{ 
		return (mDisplayFolders)?findFocusedFolderPosition():mQueueFilesFocusedSongPosition;
	}

	public mediaFileObject getCurrentSong() 
	{
		return mQueueFilesFocusedSong;
	}
	
	public void saveCurrentSongWhenScreenPaused() 
	{
		if ( mQueueFilesFocusedSong == null )
			mCurrentSongWhenScreenPaused = "";
		else
			mCurrentSongWhenScreenPaused = mQueueFilesFocusedSong.data;
	}
	public boolean isSameAsCurrentSongWhenScreenPaused() 
	{
		String newData = "";
		if ( mQueueFilesFocusedSong != null )
			newData = mQueueFilesFocusedSong.data;
		// False when nothing was ever saved.
		return (mCurrentSongWhenScreenPaused == null )?false:mCurrentSongWhenScreenPaused.equals(newData);
	}

	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * CURRENT PLAYING INFO
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	private void focusSong(mediaFileObject song)
	{
		// The old flags are cleared before the focus changes, because findFocusedFolderPosition
		// looks for the folder still marked as playing.
		if ( mQueueFilesFocusedSong != null )
			mQueueFilesFocusedSong.isPlaying = false;
		if ( mDisplayFolders && mQueueFilesFocusedSong != null )  					// when playing the next track across 2 folders, the previous folder must lose its playing state
			mQueueList.get(findFocusedFolderPosition()).isPlaying = false;
		
		mQueueFilesFocusedSong = song;
		if ( mQueueFilesFocusedSong != null )
			mQueueFilesFocusedSong.isPlaying = true;		
		// The folder flag is derived from mQueueFilesFocusedSongPosition, so callers must update
		// the position before calling focusSong.
		updatePlayingItemInFolderList();
		
		// A song change stores position 0 and duration 0, so no seek point survives it.
		saveCurrentSongInPreferences(0,0);
		if ( isShuffleOrRepeatInsideFolder )
			computeRepeatAndShuffleVars(); // since we changed context, recompute folder
		
		if ( listenerMediaplayer != null )
			listenerMediaplayer.onSongChanged();
	}
	
	
	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * SHUFFLE
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	
	//shuffle  0 no shuffle, 1 shuffle inside folder, 2 shuffle on all
	public int getShuffleMode() { return shuffleMode; } 
	public void setShuffleMode(int mode)
	{ 
		shuffleMode = mode;
		computeRepeatAndShuffleVars();
		preferenceManager.getInstance().setIntPreference("ShuffleMode", mode);
	}
	
	private int nextShuffleSong()
	{	
		ArrayList<mediaFileObject> list = mQueueFiles;
		if ( isShuffleOrRepeatInsideFolder )
			list = mQueueListOfFolder;
					
		if ( list.size() >= shufflePlayed.size() )
		{
			// Picks uniformly among songs not yet played this round, by their data. Example: 5
			// songs with 2 played gives notPlayedNum in 0..2, and the loop returns that unplayed
			// song.
			int notPlayedNum = (int) (Math.random() * (list.size()-shufflePlayed.size()));
			int notPlayedIndex = 0;
			for ( int n = 0 ; n < list.size() ; n ++ )
			{
				if ( !shufflePlayed.contains(list.get(n).data) )
				{
					if ( notPlayedIndex == notPlayedNum )
					{
						shufflePlayed.add(list.get(n).data);
						// Indices into mQueueListOfFolder are folder-relative, so the folder's
						// start is added to return an index into mQueueFiles.
						if ( isShuffleOrRepeatInsideFolder )
							n += mQueueListOfFolderBeginPosition;

						return n;
					}
					else
						notPlayedIndex ++;
				}				
			}
		}
		// Every song has been played (or the history outgrew a shrunk list): the history is
		// cleared and -1 tells next() that the round is over.
		shufflePlayed.clear(); // all songs were played

		return -1;
	}
		
	private int prevShuffleSong()
	{
		if( shufflePlayed.size() >= 2 )
		{
			// The last entry is the current song, so the previous one is second to last; dropping
			// the last entry lets repeated prev() calls walk back through the history.
			String prevShuffleSong = shufflePlayed.get(shufflePlayed.size() - 2);
			ArrayList<mediaFileObject> list = mQueueFiles;
			if ( isShuffleOrRepeatInsideFolder )
				list = mQueueListOfFolder;
			
			for ( int n = 0 ; n < list.size() ; n ++ )
			{
				if ( list.get(n).data.contains(prevShuffleSong) )
				{
					shufflePlayed.remove(shufflePlayed.size() - 1);
					if ( isShuffleOrRepeatInsideFolder )
						n += mQueueListOfFolderBeginPosition;
					return n;
				}
			}
			// With no match or less than two entries in the history, the first song is returned.
			return 0;
		}
		return 0;
	}


	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * REPEAT
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	//repeat 0 nothing, 1 repeat current song, 2 repeat inside folder, 3 repeat all 
	public int getRepeatMode() 
	{
		return repeatMode;
	}
	public void setRepeatMode(int mode) 
	{
		repeatMode = mode;
		computeRepeatAndShuffleVars(); 
		preferenceManager.getInstance().setIntPreference("RepeatMode", mode);
	}

	private void computeRepeatAndShuffleVars()
	{
		isShuffleOrRepeatInsideFolder = false;
		isInShuffle = false;
		isInRepeat = false;
		// Modes map to flags: shuffle 1 or 2 and repeat 2 or 3 set the shuffle and repeat flags;
		// shuffle 1 or repeat 2 restrict them to the current folder. Repeat 1 sets none and is
		// handled only on song completion.
		if ( shuffleMode == 1 || shuffleMode == 2 ) isInShuffle = true;
		if ( shuffleMode == 1 ) isShuffleOrRepeatInsideFolder = true;
		if ( repeatMode == 2 || repeatMode == 3 ) isInRepeat = true;
		if ( repeatMode == 2 ) isShuffleOrRepeatInsideFolder = true;
		
		if ( mQueueListOfFolder == null ) mQueueListOfFolder = new ArrayList<mediaFileObject>();	
		if ( isInShuffle && shufflePlayed == null ) shufflePlayed = new ArrayList<String>();
		// Leaving shuffle forgets the songs already played.
		if ( !isInShuffle && shufflePlayed != null ) shufflePlayed.clear();
		
		logManager.getInstance().trace(TAG, "computeRepeatAndShuffleVars shuffle "+isInShuffle+" repeat "+isInRepeat+" infolder "+isShuffleOrRepeatInsideFolder);
		if ( isShuffleOrRepeatInsideFolder && (isInShuffle || isInRepeat) )
		{
			String currentFolder = "";
			if ( mQueueFilesFocusedSong != null )
				currentFolder = mQueueFilesFocusedSong.folder;
			
			// The folder list is rebuilt only when it is empty or belongs to another folder;
			// rebuilding also clears the shuffle history, so a new folder starts a fresh shuffle
			// round.
			if (		mQueueFilesFocusedSong == null
					|| 	mQueueListOfFolder.size() == 0
					|| 	(mQueueListOfFolder.size() > 0 && !mQueueListOfFolder.get(0).folder.equals(currentFolder))  ) // need to recompute
			{
				int n;
				mQueueListOfFolder.clear();
				if ( shufflePlayed != null )
					shufflePlayed.clear();

				// find the first song of the current folder
				for ( n = mQueueFilesFocusedSongPosition-1 ; n >= 0 && mQueueFiles.get(n).folder.equals(currentFolder) ; n -- );
				// With no focused song (position -1) there is no folder: the list stays empty.
				mQueueListOfFolderBeginPosition = Math.max(n+1, 0);
				
				for ( n = mQueueListOfFolderBeginPosition ; n < mQueueFiles.size()  && mQueueFiles.get(n).folder.equals(currentFolder) ; n ++ )
					mQueueListOfFolder.add(mQueueFiles.get(n));
			}
		}
		else 
			mQueueListOfFolder.clear();
		
	}

	
	
	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * MediaPlayer methods
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	
	public int getDuration()
	{
		return (mQueueFilesFocusedSong == null)?0:mMediaPlayer.getDuration();
	}	

	public int getPosition()
	{
		int pos = 0;
		if ( mQueueFilesFocusedSong != null )
		{
			pos = mMediaPlayer.getCurrentPosition();
			if ( pos == mMediaPlayer.getDuration() ) 
				// in case this function is called on completion, return 0 to avoid seekTo() (on notification) to automatically launch another song (since seek = duration seems to change to playing)
				pos = 0;
		}
		return pos;
	}

	public void seekAbsolute(long pos)
	{ 
		if ( mQueueFilesFocusedSong != null )
		{
			try
			{
				mMediaPlayer.seekTo((int)pos);
			}
			catch (IllegalStateException e)
			{
				logManager.getInstance().trace(TAG, e.getMessage());
			}
		}
	}

	public void seekRelative(int n)
	{ 
		if ( mQueueFilesFocusedSong != null )
		{
			try
			{
				n += getPosition();
				// n is an offset in milliseconds, may be negative; going past the end skips to the
				// next song.
				if (n > mMediaPlayer.getDuration())
					next(true);
				else
					mMediaPlayer.seekTo(n);
			}
			catch (IllegalStateException e)
			{
				logManager.getInstance().trace(TAG, e.getMessage());
			}
		}
	}
	
	private void startPlayback()
	{
		if( !mMediaPlayer.isPlaying() ) 
		{
			mHandlerDelayHideNotification.removeCallbacks(mTaskDelayHideNotification);
			showNotifcation(mQueueFilesFocusedSong.displayArtist, mQueueFilesFocusedSong.displayTitle);
			mMediaPlayer.start();
			
			// consider that the song is listened only after 20 seconds 
			mHandlerDelayIncrementNbrListenedSongs.removeCallbacks(mTaskDelayIncrementNbrListenedSongs);
			// 20000 ms is 20 s; a pause and resume inside that time restarts the count.
			mHandlerDelayIncrementNbrListenedSongs.postDelayed(mTaskDelayIncrementNbrListenedSongs , 20000);
		}
		if ( listenerMediaplayer != null )
			listenerMediaplayer.onPlayMedia();
	}
	
	private void pausePlayback()
	{ 
		if ( mMediaPlayer.isPlaying() ) 
		{
			mMediaPlayer.pause(); 
			mHandlerDelayIncrementNbrListenedSongs.removeCallbacks(mTaskDelayIncrementNbrListenedSongs);
			// The real position and duration are stored so a restart can seek back to the same
			// point.
			saveCurrentSongInPreferences(getPosition(), getDuration());
			afterPausePlayback();

		}
		if ( listenerMediaplayer != null )
			listenerMediaplayer.onPauseMedia();
	}
		
	private void stopPlayback()
	{ 
		if ( mMediaPlayer.isPlaying() ) 
		{
			// After stop() the player must be prepared again before it can start;
			// prepareMediaPlayer does this, so a later play() starts the focused song.
			mMediaPlayer.stop(); 
			prepareMediaPlayer(false);
			mHandlerDelayIncrementNbrListenedSongs.removeCallbacks(mTaskDelayIncrementNbrListenedSongs);
			saveCurrentSongInPreferences(0,0);
			afterPausePlayback();
		}
		hideNotifcation();
		if ( listenerMediaplayer != null )
			listenerMediaplayer.onStopMedia();
	}
	
	private void afterPausePlayback()
	{		
		if ( !dataManager.getInstance().isKeepNotification )
		{
			hideNotifcation();
		}
		else // remove notification only after 5 minutes
		{
			// 1000*60*5 = 300000 ms, five minutes; startPlayback cancels it, so a hide left from an
			// earlier pause does not remove the notification of a song playing again.
			mHandlerDelayHideNotification.postDelayed(mTaskDelayHideNotification, 1000*60*5);
		}
	}
	
	private Handler mHandlerDelayHideNotification = new Handler();
	private Runnable mTaskDelayHideNotification = new Runnable()
	{
		public void run()
		{
			hideNotifcation();
		}
	};
	

	/**
	 * 
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    * NOTIFICATION
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    */	

	public void showNotifcation(String artist, String title)
	{
		statisticsManager.getInstance().playBegin();
		// Created on first use; the statistics count a play begin on every show.
		if ( mMediaPlayerService_persistant == null )
			mMediaPlayerService_persistant = new mediaPlayerServicePersistant(this);
		
		mMediaPlayerService_persistant.showNotifcation(artist, title);
	}

	public void hideNotifcation()
	{	
		final statisticsManager mStatisticsManager = statisticsManager.getInstance();
		if ( mStatisticsManager != null )
			mStatisticsManager.playEnd();
		
		if ( mMediaPlayerService_persistant != null )
			mMediaPlayerService_persistant.hideNotifcation();
	}
	
	private void saveCurrentSongInPreferences(int positionInSong, int durationOfSong)
	{
		logManager.getInstance().trace(TAG, "saveCurrentSongInPreferences "+mQueueFilesFocusedSongPosition+"  "+positionInSong+"/"+durationOfSong);
		preferenceManager.getInstance().setIntPreference("currentPosition", positionInSong);
		preferenceManager.getInstance().setIntPreference("currentDuration", durationOfSong);
		preferenceManager.getInstance().setIntPreference("currentQueuePosition", mQueueFilesFocusedSongPosition);
	}
	

	/**
	 * 
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    * VOLUME
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    */	
	public void setVolume(float volume)
	{
		// The same level for left and right, linear 0.0 to 1.0.
		if ( mMediaPlayer != null )
			mMediaPlayer.setVolume(volume, volume);
	}

	
	
	/**
	 * 
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    * DISPLAY FOLDERS
	    ****************************************************************************************************
	    * ****************************************************************************************************
	    * ****************************************************************************************************
	    */	

	/**
	 * @brief toggle mDisplayFolders and updates mQueueList which is used to display the list of queues
	 */
	public void toggleDisplayFolders()
	{
		setDisplayFolders(!mDisplayFolders);
	}
	public void setDisplayFolders(boolean value)
	{		
		// Only a real change is stored and rebuilds the list.
		if ( value != mDisplayFolders )
		{
			mDisplayFolders = value;
			preferenceManager.getInstance().setBooleanPreference("DisplayFolders", mDisplayFolders);
			updateDisplayedQueueList();
		}
	}
	public boolean getDisplayFolders()
	{
		return mDisplayFolders;
	}

	
	
	private void updateDisplayedQueueList()
	{
		computeQueueFileListIfNeeded();
		computeQueueFolderListIfNeeded();
		sendOnPlaylistChanged();					
	}
	
	private void computeQueueFileListIfNeeded()
	{
		// Rebuilt only in the flat view; the folder view is rebuilt by
		// computeQueueFolderListIfNeeded.
		if ( mDisplayFolders ) return;

		mQueueList.clear();
		for ( int n = 0 ; n < mQueueFiles.size() ; n ++ ) 
		{
			final mediaFileObject item = mQueueFiles.get(n);
			// Songs without a colour get one here, the first time they are listed.
			if ( item.folderBackgroundId == 0 )
				item.folderBackgroundId = folderBackgroundColors.getNew(item.folder);

			mQueueList.add(mQueueFiles.get(n));
		}
		
	}
	
	private void computeQueueFolderListIfNeeded()
	{
		if( !mDisplayFolders ) return;
		
		mQueueList.clear();
		mediaFileObject currentItem = null;
		mediaFileObject currentFolder = null;

        for(int n = 0 ; n < mQueueFiles.size() ; n ++)
        {
        	// Groups consecutive runs of songs sharing folderLower; a folder that appears twice
        	// with other songs between gives two entries.
        	if ( 	currentItem != null 
        		&& 	currentItem.folderLower.equals(mQueueFiles.get(n).folderLower) )  
        	{
        		currentItem = mQueueFiles.get(n);
        	}
        	else
        	{
        		currentItem = mQueueFiles.get(n);
        		if ( currentFolder != null )
        			currentFolder.initFolderDataEnd();
        		currentFolder = new mediaFileObject(currentItem.memoryType);
        		currentFolder.subMediaFiles = new ArrayList<mediaFileObject>();
            	currentFolder.initFolderData(currentItem.folder);
            	if (currentItem.folderBackgroundId != 0)
            	{
            		currentFolder.folderBackgroundId = currentItem.folderBackgroundId;
            	}
            	else 
            	{
            		currentFolder.folderBackgroundId = folderBackgroundColors.getNew(currentItem.folder);
            	}
            	mQueueList.add(currentFolder);
        	}

        	if ( currentItem.isPlaying )
        	{
        		currentFolder.isPlaying = true;
        	}
        	// The folder's colour is copied to each of its songs so both views show the same
        	// colour.
        	currentItem.folderBackgroundId = currentFolder.folderBackgroundId;
        	currentFolder.subMediaFiles.add(currentItem);
        }
		
		if ( currentFolder != null )
			currentFolder.initFolderDataEnd();
	}
	
	
	private void updatePlayingItemInFolderList()
	{
		if( !mDisplayFolders ) return;
		
		boolean found = false;
		// Folder sizes are subtracted until the count goes negative. Example: sizes 3,2,4 with
		// focus 4 give 4-3 = 1, then 1-2 = -1, so folder 1 is marked playing.
		int fsqp = mQueueFilesFocusedSongPosition;
		for ( int n = 0 ; n < mQueueList.size() ; n ++ ) 
		{
			final mediaFileObject item = mQueueList.get(n);
			fsqp -= item.subMediaFiles.size();
			if ( fsqp < 0 && !found ) 
			{	
				item.isPlaying = true;
				found = true;
			}
			else 
				item.isPlaying = false;
		}
		
	}


	private void computeQueueFilesFocusedSongPosition() 
	{
		for ( int n = 0 ; n < mQueueFiles.size() ; n ++ )
		{
			if ( mQueueFiles.get(n).isPlaying )
			{
				mQueueFilesFocusedSongPosition = n;
				saveCurrentSongInPreferences(0,0);
				break;
			}
		}
	}

	private int findFirstSongPositionInFolder(int folderPosition)
	{
		if ( mDisplayFolders )
		{
			// Sums the sizes of the earlier folders. Example: sizes 3,2,4 and folder 2 give 5; in
			// the flat view this is always 0.
			int position = 0;
			for ( int n = 0 ; n < folderPosition ; n ++ )
			{
				position += mQueueList.get(n).subMediaFiles.size();
			}
			return position;
		}
		else
			return 0;
	}
	
	private int findFocusedFolderPosition()
	{
		// Returns 0 when no folder is marked or in the flat view, which cannot be told apart from
		// the first folder.
		if ( mDisplayFolders )
		{
			for ( int n = 0 ; n < mQueueList.size() ; n++ )
			{
				if ( mQueueList.get(n).isPlaying )
					return n;
			}
		}
		return 0;
	}
	
	
	/**
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 * OTHER UTILITIES
	 ****************************************************************************************************
	 * ****************************************************************************************************
	 * ****************************************************************************************************
	 */	
	
	public void sendOnPlaylistChanged()
	{
		if ( listenerMediaplayer != null )
			listenerMediaplayer.onPlaylistChanged();		
	}
	
	/**
	 * @param index item in mQueueFiles OR mQueueList depending on mDisplayFolders
	 * @return if folder grouping is on, then the position of the first song in folder, otherwise the one in mQueueFiles 
	 */
	public mediaFileObject getSongAtIndex(int index)
	{
		return (!mDisplayFolders)?mQueueFiles.get(index):mQueueFiles.get(findFirstSongPositionInFolder(index));
	}
	
	
	/**
	 * --------------------------------------------------------------------------------------------
	 * Sensor listener
	 * --------------------------------------------------------------------------------------------
	 */	
	public void registerSensorListener(shakeDetector mShakeDetector)
	{
		if ( mShakeDetector != null )
		{
			logManager.getInstance().trace(TAG, "REGISTER SENSOR LISTENER");
			// ShakeDetector initialization
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void unregisterSensorListener(shakeDetector mShakeDetector)
	{
		if ( mShakeDetector != null && mSensorManager != null )
		{
			logManager.getInstance().trace(TAG, "UN REGISTER SENSOR LISTENER");
			// Removes this listener from every sensor it was registered on.
			mSensorManager.unregisterListener(mShakeDetector);
		}
	}
	public void redoRegisterSensorListener(shakeDetector mShakeDetector)
	{
		// Works only after registerSensorListener has set the manager and the accelerometer.
		if ( mShakeDetector != null && mSensorManager != null && mAccelerometer != null )
		{
			logManager.getInstance().trace(TAG, "REDO REGISTER SENSOR LISTENER");
			mSensorManager.unregisterListener(mShakeDetector);
			mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
    /**
     * Local binder: clients in the same process get the service instance directly.
     */
    public class MyBinderPlayer extends Binder 
    {
		public mediaPlayerService getService() 
		{
        	return mediaPlayerService.this;
        }
    }	

}
