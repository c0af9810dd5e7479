/*
 * Shows a help overlay whose layout id comes from dataManager.mHelpLayout; when that id is 0, no
 * view is inflated and no listeners are set. The OK button stores true in the boolean preference
 * named by mHelpTag and calls hideHelp.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

//////////////////////////////////////////////////
//  help fragment
//////////////////////////////////////////////////
public class helpFragment extends Fragment implements View.OnClickListener {

	private dataManager mDataManager;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    super.getActivity();
		    mDataManager = dataManager.getInstance();	
		    return (mDataManager.mHelpLayout==0)?null:inflater.inflate(mDataManager.mHelpLayout, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View thisView = getView();
        mDataManager = dataManager.getInstance();
    	// This repeats the check in onCreateView: with layout 0 there is no view, and getView
    	// would return null.
    	if (mDataManager.mHelpLayout!=0)
    	{
	        Button help_ok_bt=(Button) thisView.findViewById(R.id.help_ok);
	        help_ok_bt.setOnClickListener(this);
	        help_ok_bt.setClickable(true);
	        help_ok_bt.setFocusable(true);
	        TextView tv=(TextView)thisView.findViewById(R.id.welcome);
	        // Help layouts may contain only some of these text views, so each one is styled only
	        // if it is found.
	        if (tv!=null)
	        	tv.setTypeface(mDataManager.textFontLight);
	        tv=(TextView)thisView.findViewById(R.id.txt1);
	        if (tv!=null)
	        	tv.setTypeface(mDataManager.textFontRegular);
	        tv=(TextView)thisView.findViewById(R.id.txt2);
	        if (tv!=null)
	        	tv.setTypeface(mDataManager.textFontRegular);
	        tv=(TextView)thisView.findViewById(R.id.txt3);
	        if (tv!=null)
	        	tv.setTypeface(mDataManager.textFontRegular);
	        // The frame has no case in onClick, so taps on the background are absorbed by the
	        // clickable frame without any action.
	        View frame=thisView.findViewById(R.id.help_frame);
	        frame.setOnClickListener(this);
	        frame.setClickable(true);
    	}
    }
	
	public void onClick(View v) {
		switch (v.getId()) 
		{
		    case R.id.help_ok:
		        dataManager dm=dataManager.getInstance();
		        if (dm!=null)
		        {
		         	// The tag of the help currently shown is set to true before that help is
		         	// hidden.
		         	preferenceManager.getInstance().setBooleanPreference(dm.mHelpTag,true);
		         	dm.hideHelp();
		        }
				break;
		}
	}
}
