/*
 * One no-argument listener callback for a change of paid-app status.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface billingEvents {

	public void onPaidAppStatusChanged();
}
