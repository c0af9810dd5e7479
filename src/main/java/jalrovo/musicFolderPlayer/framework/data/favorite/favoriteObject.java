/*
 * Named entry for a drag-sort list, used for a playlist, a search or a favourite folder with its
 * path. removeDisabled lets DragSortControllerExtended block removing this row.
 */
package jalrovo.musicFolderPlayer.framework.data.favorite;

import jalrovo.musicFolderPlayer.framework.dragSortListView.DragSortControllerExtendedItem;

public class favoriteObject implements DragSortControllerExtendedItem {

	public int background_number	= 1;
	public int type					= 0;

	public String name;
	public String folder;
	
	public boolean removeDisabled = false;
	public boolean focusDisabled = false;

	@Override
	public boolean isRemoveDisabled() {
		return removeDisabled;
	}	
}
