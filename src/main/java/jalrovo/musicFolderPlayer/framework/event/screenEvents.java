/*
 * Three no-argument listener callbacks for screen-on-lock, screen-on-unlock and screen-off events.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface screenEvents {
	
	public void onScreenOnLock();
	
	public void onScreenOnUnlock();
	
	public void onScreenOff();
}
