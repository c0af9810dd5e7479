/*
 * Binds mediaFileObject queue entries to rows. Each row shows two display lines, folder initials
 * over a folder image, and a background that marks the item currently playing. Child views and
 * fonts from dataManager are set once when a row is inflated and cached in a mediaFileViewHolder.
 * Recycled rows are then only rebound.
 */
package jalrovo.musicFolderPlayer.display.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileViewHolder;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;

import java.util.ArrayList;

public class mediaFilePlayerAdapter extends ArrayAdapter<mediaFileObject>{

	private ArrayList<mediaFileObject> items;
	private dataManager mDataManager;
	private LayoutInflater mInflater;

	public mediaFilePlayerAdapter(Context context, LayoutInflater inflater,  int textViewResourceId, ArrayList<mediaFileObject> items) {
		super(context, textViewResourceId, items);
		mDataManager = dataManager.getInstance();
		this.items = items;
		mInflater = inflater;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		mediaFileViewHolder holder;
		if (convertView == null){
			// Inflation and the fonts happen only for new rows, and recycled rows reuse the cached
			// holder.
			convertView = mInflater.inflate(R.layout.rowqueuelist, null);
			holder = new mediaFileViewHolder();
			holder.artist = (TextView)convertView.findViewById(R.id.artist);
			holder.artist.setTypeface(mDataManager.textFontRegular);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.title.setTypeface(mDataManager.textFontLight);
			holder.background_item_iv = (FrameLayout)convertView.findViewById(R.id.background_item_iv);
			holder.drag_handle = (ImageView)convertView.findViewById(R.id.drag_handle);
			holder.initials = (TextView)convertView.findViewById(R.id.initials);
			holder.initials.setTypeface(mDataManager.textFontThin);
			convertView.setTag(holder);
		}else{
			holder = (mediaFileViewHolder)convertView.getTag();
		}

		mediaFileObject item = null;
		if(items != null && items.size() > position){
			item = items.get(position);
		}
		if(item!=null){
			holder.artist.setText(item.displayLine1);
			holder.title.setText(item.displayLine2);
			// Both branches set a background because views are recycled. Otherwise the playing
			// highlight would stay on a reused row.
			if(item.isPlaying){
				holder.background_item_iv.setBackgroundResource(R.drawable.background_play_item2);
			}else{
				holder.background_item_iv.setBackgroundResource(R.drawable.background_play_item);
			}
			holder.initials.setText(item.folderInitials);
			// The folder image goes into the drag_handle view. folderBackgroundId must be a
			// drawable resource id.
			holder.drag_handle.setImageResource(item.folderBackgroundId);
		}
		return(convertView);
	}
}
