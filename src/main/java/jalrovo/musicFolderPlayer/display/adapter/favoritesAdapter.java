/*
 * Binds favoriteObject entries to list rows of three kinds chosen by item.type. Type 0 is a
 * favorite with a themed background, type 1 is a separator in italics, and any other value is a
 * plain row. getView picks a layout per type and caches its child views in a mediaFileViewHolder
 * tagged onto the row. It rebuilds a recycled row whenever that row's holder was made for another
 * type. onTouch runs before the list handles the tap and sets one shared flag, which isEnabled
 * then returns for every position.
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
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileViewHolder;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;

import java.util.ArrayList;

public class favoritesAdapter extends ArrayAdapter<favoriteObject> implements View.OnTouchListener{

	private ArrayList<favoriteObject> items;
	private dataManager mDataManager;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * This is one flag for the whole list, not one per row. onTouch sets it from the last touched
	 * row, and isEnabled reports it for every position.
	 */
	private boolean selectedItemEnabled = true;

	public favoritesAdapter(Context context, LayoutInflater inflater, int textViewResourceId, ArrayList<favoriteObject> items) {
		super(context, textViewResourceId, items);
		mDataManager = dataManager.getInstance();
		this.items = items;
		mContext = context;
		mInflater = inflater;
	}

	public View getView(int position, View convertView, ViewGroup parent){
		mediaFileViewHolder holder;
		favoriteObject item = null;
		// A position past the end of the list, or a null item, falls back to type 0, so a favorite
		// layout is returned with nothing bound to it.
		int type = 0;
		if(items != null && items.size() > position){
			item = items.get(position);
		}
		if(item != null){
			type = item.type;
		}
		if (convertView == null){
			convertView = createConvertView(type);
			holder = createHolder(type, convertView);
			convertView.setTag(holder);
		}else{
			holder = (mediaFileViewHolder)convertView.getTag();
			// The list can offer a view built for another type. For example, a separator holder
			// has a null background_item_iv, so reusing it for a type-0 row would fail in
			// setBackgroundResource.
			if(holder.type != type){
				convertView = createConvertView(type);
				holder = createHolder(type, convertView);
				convertView.setTag(holder);
			}
		}
		holder.mPosition = position;

		if(item!=null && item.type == 0){
			holder.title.setText(item.name);
			// background_number 1 to 4 selects the alone, first, middle or last theme attribute,
			// and the default applies if the theme lacks that attribute. For example, 3 gives
			// rowBackgroundMiddle, while 0 or 7 keeps the default drawable.
			int resid = R.drawable.background_browse_item1_light;
			TypedArray a = mInflater.getContext().obtainStyledAttributes(R.styleable.MFPTheme);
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
	        // Recycling returns the TypedArray to the platform pool, so it must not be read after
	        // this point.
	        a.recycle();
			holder.background_item_iv.setBackgroundResource(resid);
		}
		// Separator and plain rows get only their text and no background.
		if(item!=null && item.type != 0){
			holder.title.setText(item.name);
		}
		return(convertView);
	}

	/**
	 * Returning false lets the tap go on to the list's click handling. Because that handling reads
	 * isEnabled afterwards, touching a separator (type 1) turns clicks off for the tap in
	 * progress, while touching a favorite turns them back on.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		mediaFileViewHolder holder = (mediaFileViewHolder)v.getTag();
		holder.mX = event.getX();
		//save the status of selection
		if(holder.type!=0){
			selectedItemEnabled = false;
		}else{
			selectedItemEnabled = true;
		}
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return selectedItemEnabled;
	}

	//create the view for the single line
	private View createConvertView(int type){
		// The touch listener is attached here, so every new or rebuilt row reports touches to
		// onTouch.
		View convertView;
		if(type == 0){
			convertView = mInflater.inflate(R.layout.rowfavoriteslist, null);
		}else if(type == 1){
			convertView = mInflater.inflate(R.layout.rowlistseparator, null);
		}else{
			convertView = mInflater.inflate(R.layout.rownone, null);
		}
		convertView.setOnTouchListener(this);
		return(convertView);
	}

	private mediaFileViewHolder createHolder(int type, View convertView){
		mediaFileViewHolder holder = new mediaFileViewHolder();
		// Only the type-0 holder looks up background_item_iv, because only that layout's
		// background gets set in getView.
		if(type == 0){
			holder.title = (TextView)convertView.findViewById(R.id.title1);
			holder.title.setTypeface(mDataManager.textFontLight);
			holder.background_item_iv = (FrameLayout)convertView.findViewById(R.id.background_item_iv);
		}else if(type == 1){
			holder.title = (TextView)convertView.findViewById(R.id.title1);
			holder.title.setTypeface(mDataManager.textFontItalic);
		}else{
			holder.title = (TextView)convertView.findViewById(R.id.title1);
			holder.title.setTypeface(mDataManager.textFontLight);
		}
		holder.type = type;
		return(holder);
	}
}
