/*
 * Two no-argument listener callbacks, one for services started and bound and one for services
 * stopped and unbound.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface bindingEvents {
	
	public void onAllServicesStartedAndBinded();
	
	public void onAllServicesStoppedAndUnbinded();
}
