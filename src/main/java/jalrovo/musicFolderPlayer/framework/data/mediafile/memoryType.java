/*
 * Storage codes kept in mediaFileObject.memoryType and in the database's type columns.
 */
package jalrovo.musicFolderPlayer.framework.data.mediafile;

public class memoryType {

	public static int MAIN_STORAGE		= 1;
	public static int DRIVE_STORAGE		= 2;
	public static int DROPBOX_STORAGE	= 3;
}
