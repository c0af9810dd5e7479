/*
 * Keeps a side-menu row's icon and label views together with its position.
 */
package jalrovo.musicFolderPlayer.framework.data.sidemenu;

import android.widget.ImageView;
import android.widget.TextView;

public class sideMenuViewHolder {

	public int mPosition	= 0;
	
	public ImageView icon;
	public TextView label;
}
