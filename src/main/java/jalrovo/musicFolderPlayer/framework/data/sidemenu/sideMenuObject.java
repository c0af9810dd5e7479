/*
 * One side-menu entry: a label and an icon id, both set by the constructor.
 */
package jalrovo.musicFolderPlayer.framework.data.sidemenu;

public class sideMenuObject {

	public String label	= "";
	public int iconId	= 0;

	public sideMenuObject(int pIconId, String pLabel) {
		this.label = pLabel;
		this.iconId = pIconId;
	}
}
