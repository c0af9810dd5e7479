/*
 * One no-argument listener callback for a fragment change.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface pageManagerEvents {
	
	public void onFragmentChanged();
}
