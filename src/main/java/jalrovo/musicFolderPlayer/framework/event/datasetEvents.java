/*
 * One no-argument listener callback signalling that a dataset changed.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface datasetEvents {
	
	public void onDatasetChanged();
}
