package jalrovo.musicFolderPlayer.framework.tools;

import jalrovo.musicFolderPlayer.R;

/**
 * Gives each folder of the queue the next colour of a rotation, so that neighbouring folders
 * differ; consecutive calls for the same folder get the same colour.
 */
public class folderBackgroundColors {

	private static final int[] COLORS = {R.drawable.folder_color1, R.drawable.folder_color2, R.drawable.folder_color3,
		R.drawable.folder_color4, R.drawable.folder_color5, R.drawable.folder_color6};
	private static int mNext = 0;
	private static String mLastFolder = null;

	/**
	 * Returns a drawable id, never 0.
	 */
	public static int getNew(String folder) {
		if (folder != null && folder.equals(mLastFolder))
			return COLORS[(mNext + COLORS.length - 1) % COLORS.length];
		mLastFolder = folder;
		int color = COLORS[mNext];
		mNext = (mNext + 1) % COLORS.length;
		return color;
	}
}
