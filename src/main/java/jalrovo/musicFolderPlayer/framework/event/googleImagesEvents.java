/*
 * Four no-argument listener callbacks: a new image, show, hide, and release of the last image.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface googleImagesEvents {

	public void onNewImageAvailable();
	
	public void onShowImage();
	
	public void onHideImage();
	
	public void onReleaseLastImage();
}
