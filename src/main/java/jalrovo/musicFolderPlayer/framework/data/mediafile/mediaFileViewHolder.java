/*
 * Keeps a list row's background, text, checkbox, icon and drag-handle views together with the
 * row's position, an x value and a type.
 */
package jalrovo.musicFolderPlayer.framework.data.mediafile;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class mediaFileViewHolder {

	public int mPosition		= 0;
	public float mX				= 0;
	
	public FrameLayout background_item_iv;
	
	public TextView nb_songs;
	public TextView initials;
	public ImageView checkbox;
	public ImageView iconFolder;
	public ImageView drag_handle;
	public TextView artist;
	public TextView title;
	public TextView title2;
	public int type				= 0;
}
