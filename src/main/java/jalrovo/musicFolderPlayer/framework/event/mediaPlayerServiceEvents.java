/*
 * Five no-argument listener callbacks for playlist and song changes and for play, pause and stop.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface mediaPlayerServiceEvents {
	
	public void onPlaylistChanged();
	
	public void onSongChanged();
	
	public void onPlayMedia();
	
	public void onPauseMedia();
	
	public void onStopMedia();

}
