/*
 * Binds sideMenuObject entries to menu rows that each show a label and an icon. Child views are
 * cached in a sideMenuViewHolder tagged onto each row. The label font is loaded from assets the
 * first time a row is inflated and then shared by every row of this adapter.
 */
package jalrovo.musicFolderPlayer.display.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.data.sidemenu.sideMenuObject;
import jalrovo.musicFolderPlayer.framework.data.sidemenu.sideMenuViewHolder;

import java.util.ArrayList;

public class sideMenuAdapter extends ArrayAdapter<sideMenuObject>{
	
	private ArrayList<sideMenuObject> items;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Stays null until the first row is inflated. The cache means the asset font file is read once
	 * per adapter instead of once per row.
	 */
	private Typeface textFont;
	
	public sideMenuAdapter(Context context,  LayoutInflater inflater, int textViewResourceId, ArrayList<sideMenuObject> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        mContext = context;
        mInflater = inflater;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		sideMenuViewHolder holder;
		if (convertView == null){
			convertView = mInflater.inflate(R.layout.rowsidemenu, null);
			holder = new sideMenuViewHolder();
			holder.label = (TextView)convertView.findViewById(R.id.label);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			if(textFont==null){
				textFont = Typeface.createFromAsset(mContext.getAssets(),"fonts/Roboto-Light.ttf");
			}
			holder.label.setTypeface(textFont);

			convertView.setTag(holder);
		}else{
			holder = (sideMenuViewHolder)convertView.getTag();
		}
			
		sideMenuObject item = null;
		if(items != null && items.size() > position){
			item = items.get(position);
		}
		// iconId must be a drawable resource id. A null item leaves a recycled row showing its
		// previous label and icon.
		if(item!=null){
			holder.label.setText(item.label);
			holder.icon.setImageResource(item.iconId);
		}
		return(convertView);
	}
}
