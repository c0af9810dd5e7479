/*
 * Listener callbacks for a changed duration, passed as an int, and for the timer stopping.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface sleepTimerEvents {
	
	public void onDurationChanged(final int pDuration);
	
	public void onTimerStopped();
    
}
