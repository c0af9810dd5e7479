/*
 * Lets a row refuse removal; DragSortControllerExtended asks it on touch-down.
 */
package jalrovo.musicFolderPlayer.framework.dragSortListView;

public interface DragSortControllerExtendedItem {

	public boolean isRemoveDisabled();

}
