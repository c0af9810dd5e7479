/*
 * Two no-argument listener callbacks for showing and hiding help.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface helpEvents {
	
	public void onShowHelp();
	
	public void onHideHelp();
}
