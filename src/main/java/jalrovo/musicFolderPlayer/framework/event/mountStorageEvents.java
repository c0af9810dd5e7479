/*
 * Two listener callbacks for memory becoming available or unavailable, each taking an int memory
 * type.
 */
package jalrovo.musicFolderPlayer.framework.event;

public interface mountStorageEvents {
	
	public void onMemoryAvailable(final int memoryType);
	
	public void onMemoryUnavailable(final int memoryType);
}
