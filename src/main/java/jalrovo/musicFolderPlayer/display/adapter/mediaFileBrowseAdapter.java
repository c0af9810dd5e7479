/*
 * Binds browsingObject entries to one row layout. Each row shows a themed folder icon, two titles,
 * a song count, a selection checkbox and a themed background. Every row uses the same layout, so
 * any recycled view can be reused through its mediaFileViewHolder tag without checking a type.
 * onTouch only records the touch x position in the holder and lets the event continue.
 */
package jalrovo.musicFolderPlayer.display.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.browser.browsingObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileViewHolder;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;

import java.util.ArrayList;

public class mediaFileBrowseAdapter extends ArrayAdapter<browsingObject> implements View.OnTouchListener{

	private ArrayList<browsingObject> items;
	private dataManager mDataManager;
	private Context mContext;
	private LayoutInflater mInflater;

	public mediaFileBrowseAdapter(Context context, LayoutInflater inflater, int textViewResourceId, ArrayList<browsingObject> items) {
		super(context, textViewResourceId, items);
		mDataManager = dataManager.getInstance();
		this.items = items;
		mContext = context;
		mInflater = inflater;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		mediaFileViewHolder holder;
		// Views are inflated and looked up only once. Later binds reuse the children cached in the
		// holder.
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.rowbrowselist, null);
			holder = new mediaFileViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.title1);
			holder.title.setTypeface(mDataManager.textFontLight);
			holder.title2 = (TextView)convertView.findViewById(R.id.title2);
			holder.title2.setTypeface(mDataManager.textFontLight);
			holder.nb_songs = (TextView)convertView.findViewById(R.id.nb_songs);
			holder.nb_songs.setTypeface(mDataManager.textFontLight);
			holder.iconFolder = (ImageView)convertView.findViewById(R.id.iconFolder);
			holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
			holder.background_item_iv = (FrameLayout)convertView.findViewById(R.id.background_item_iv);
			// The touch listener is set only at creation, and recycled views keep it.
			convertView.setOnTouchListener(this);
			convertView.setTag(holder);
		}else{
			holder = (mediaFileViewHolder)convertView.getTag();
		}
		holder.mPosition = position;
		browsingObject item = null;
		if(items != null && items.size() > position){
			item = items.get(position);
		}
		int resid;
		// With a null or out-of-range item nothing is rebound, so a recycled row keeps whatever it
		// last showed.
		if(item!=null){
			// One TypedArray serves both the icon and the background lookups and is recycled after
			// the background lookup.
			TypedArray a = mInflater.getContext().obtainStyledAttributes(R.styleable.MFPTheme);
			resid = R.drawable.folder;
			String song = "";
			// Thirty or more sub-files selects the big folder icon. For example, 45 files give
			// folderIconBig and 12 give folderIcon; R.drawable.folder is the fallback.
			if (item.nbrOfSubFiles >= 30) {
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp20_folderIconBig,resid);
			} else {
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp19_folderIcon,resid);
			}
			holder.iconFolder.setImageResource(resid);
			// iconFolderVisible is passed straight to setVisibility, so it must hold a View
			// visibility constant.
			holder.iconFolder.setVisibility(item.iconFolderVisible);

			holder.checkbox.setVisibility(View.VISIBLE);
			// A count of 1 gives "1 " followed by the singular string, and more than 1 gives, for
			// example, "7 " followed by the plural string. A count of 0 leaves the text empty. The
			// result is upper-cased when set.
			if(item.nbrOfSubFiles==1){
				song = (item.nbrOfSubFiles) + " " +mContext.getString(R.string.song);
			}
			if(item.nbrOfSubFiles>1){
				song = (item.nbrOfSubFiles) + " " +mContext.getString(R.string.songs);
			}
			// Only selection 0 shows the unticked box, and any other value shows it ticked.
			if(item.selection == 0){
				holder.checkbox.setImageResource(R.drawable.checkbox_off);
			}else{
				holder.checkbox.setImageResource(R.drawable.checkbox_on);
			}
			holder.title.setText(item.visibleTitle1);
			holder.title2.setText(item.visibleTitle2);
			holder.nb_songs.setText(song.toUpperCase());

			// Uses the same 1 to 4 background mapping as the favorites rows, with the same default
			// when the number is outside that range.
			resid = R.drawable.background_browse_item1_light;
			if(item.background_number == 1){
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp15_rowBackgroundAlone,resid);
			}
			if(item.background_number == 2){
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp16_rowBackgroundFirst,resid);
			}
			if(item.background_number == 3){
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp17_rowBackgroundMiddle,resid);
			}
			if(item.background_number == 4){
				resid =  a.getResourceId(R.styleable.MFPTheme_mfp18_rowBackgroundLast,resid);
			}
	        a.recycle();
			holder.background_item_iv.setBackgroundResource(resid);
		}
		return(convertView);
	}

	/**
	 * Returning false means only the x position is recorded, and normal click handling still runs.
	 */
	public boolean onTouch(View v, MotionEvent event) {
			mediaFileViewHolder holder = (mediaFileViewHolder)v.getTag();
			holder.mX = event.getX();
			return false;
	}

}
