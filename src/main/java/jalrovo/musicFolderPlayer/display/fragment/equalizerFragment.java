/*
 * Builds a screen that turns the media player service's equalizer, bass boost, virtualizer and
 * preset reverb on and off, and adds one seek bar per equalizer band. onCreateView picks a Switch
 * or CheckBox layout by API level. It wires controls only when the data manager reports all data
 * loaded and all four effects exist. Toggle changes reach the effects through onCheckedChanged,
 * while slider moves set band levels directly and switch the equalizer on if needed. On pause,
 * onHide stores the service's effect string under the "soundFX" preference.
 */
package jalrovo.musicFolderPlayer.display.fragment;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

/**
 * Switch references need API 14; the runtime SDK check in onCreateView keeps older devices on the
 * CheckBox layout.
 */
@SuppressLint("NewApi")
public class equalizerFragment extends Fragment implements IFragment,CompoundButton.OnCheckedChangeListener {
	
	private LinearLayout mLinearLayout;
	/**
	 * Holds the root built by the latest onCreateView; the slider listeners also look up the
	 * equalizer toggle through it.
	 */
	private View view;
	private static final String TAG = "AudioFx";
	private dataManager mDataManager;
	
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		// A view from an earlier creation is detached from its old parent before a fresh one is
		// inflated and assigned below.
		if (view !=null) 
		{
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null)
		        parent.removeView(view);
		}
		try {
			boolean androidICS = false;
			// Switch widgets exist from Ice Cream Sandwich on; older devices get a layout whose
			// CheckBoxes carry the same ids.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				androidICS=true;
	
			if(androidICS)
			{
				view = inflater.inflate(R.layout.equalizer_fragment, container, false);
			}
			else 
			{
				view = inflater.inflate(R.layout.equalizer_fragment_old_android, container, false);
			}
			
	        mLinearLayout = (LinearLayout) view.findViewById(R.id.equalizer_layout);
	        mDataManager = dataManager.getInstance();
	        
	        // Every toggle reads getEnabled from its own effect, so all four must exist; otherwise
	        // the bare layout is returned with no listeners and no band sliders.
	        if (mDataManager.areAllDatasLoaded()
	        		&& mDataManager.mMediaPlayerService != null
					&& mDataManager.mMediaPlayerService.mEqualizer != null
					&& mDataManager.mMediaPlayerService.mBassBoost != null
					&& mDataManager.mMediaPlayerService.mVirtualizer != null
					&& mDataManager.mMediaPlayerService.mPresetReverb != null)
	        {
		        // get textView color from theme + define textcolor 
				TypedArray a = inflater.getContext().obtainStyledAttributes(
						R.styleable.MFPTheme);
				// index 5 of the theme attributes is the row text style
				int resid = a.getResourceId(R.styleable.MFPTheme_mfp05_rowText,
						R.style.dark_rowText);
				a.recycle();
				int[] attrs = { android.R.attr.textColor };
				// Two-step lookup: the theme attribute gives a style resource, and the text color
				// is read from that style, falling back to black.
				a = inflater.getContext().obtainStyledAttributes(resid, attrs);
				int textColor = a.getColor(0, inflater.getContext().getResources().getColor(R.color.Black));
				a.recycle();
				
				if(androidICS)
				{
					Switch cb = (Switch) view.findViewById(R.id.enable_equalizer);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					// Because the listener is attached first, moving from the default unchecked
					// state calls onCheckedChanged, which sets the effect to the state it already
					// has.
					cb.setChecked( mDataManager.mMediaPlayerService.mEqualizer.getEnabled() );
					cb = (Switch) view.findViewById(R.id.enable_bassboost);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mBassBoost.getEnabled() );
					cb = (Switch) view.findViewById(R.id.enable_virtualiser);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mVirtualizer.getEnabled() );
					cb = (Switch) view.findViewById(R.id.enable_reverb);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mPresetReverb.getEnabled() );
				}
				else
				{
					CheckBox cb = (CheckBox) view.findViewById(R.id.enable_equalizer);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mEqualizer.getEnabled() );
					cb = (CheckBox) view.findViewById(R.id.enable_bassboost);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mBassBoost.getEnabled() );
					cb = (CheckBox) view.findViewById(R.id.enable_virtualiser);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mVirtualizer.getEnabled() );
					cb = (CheckBox) view.findViewById(R.id.enable_reverb);
					cb.setTextColor(textColor);
					cb.setOnCheckedChangeListener(this);
					cb.setChecked( mDataManager.mMediaPlayerService.mPresetReverb.getEnabled() );
				}
				//get all Equalizer bands and generate a seekbar per band
				setupEqualizerUI(textColor);
	        }
		} 
        catch (InflateException e) {
            /* inflation failed, return the view as it is */
        }

		return view;
    }
	
	/**
	 * For each band, appends a centered frequency label and then a row of min-dB label, weighted
	 * seek bar and max-dB label to mLinearLayout; it needs mEqualizer to be non-null.
	 */
	private void setupEqualizerUI(int textColor)
	{
		final short bands = mDataManager.mMediaPlayerService.mEqualizer.getNumberOfBands();
		
		// Band levels are in millibels and a SeekBar counts from 0, so progress is stored as level
		// minus min; with a range of -1500..1500, max is 3000 and a level of 300 shows as progress
		// 1800.
		final short minEQLevel = mDataManager.mMediaPlayerService.mEqualizer.getBandLevelRange()[0];
		final short maxEQLevel = mDataManager.mMediaPlayerService.mEqualizer.getBandLevelRange()[1];
		
		for (short i = 0; i < bands; i++) 
		{
			// A final copy, so the anonymous listener below can capture this band's index.
			final short band = i ;
			
		    TextView freqTextView = new TextView(mDataManager.mApplicationContext);
		    freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		    freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		    freqTextView.setTextColor(textColor);
		    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz, for example 60000
		    // becomes 60 Hz.
		    freqTextView.setText((mDataManager.mMediaPlayerService.mEqualizer.getCenterFreq(band) / 1000)+" Hz");
		    mLinearLayout.addView(freqTextView);

		    LinearLayout seekbarRowLayout = new LinearLayout(mDataManager.mApplicationContext);
			seekbarRowLayout.setOrientation(LinearLayout.HORIZONTAL);

		    TextView lowerEQTextView = new TextView(mDataManager.mApplicationContext);
		    lowerEQTextView
		            .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		    lowerEQTextView.setTextColor(textColor);
		    // Integer division from millibels to dB truncates toward zero, so -1500 shows as -15
		    // dB.
		    lowerEQTextView.setText((minEQLevel / 100) + " dB");

		    TextView upperEQTextView = new TextView(mDataManager.mApplicationContext);
		    upperEQTextView
		            .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			upperEQTextView.setTextColor(textColor);
		    upperEQTextView.setText((maxEQLevel / 100) + " dB");

		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		    // Weight 1 lets the bar take the width left between the two dB labels.
		    layoutParams.weight = 1;
		    
		    SeekBar bar = new SeekBar(mDataManager.mApplicationContext);
		    bar.setLayoutParams(layoutParams);
		    bar.setMax(maxEQLevel - minEQLevel);
		    // Progress is set before the listener is attached, so this initial value does not
		    // write back to the equalizer.
		    bar.setProgress(mDataManager.mMediaPlayerService.mEqualizer.getBandLevel(band) - minEQLevel);
		    
		    
		    logManager.getInstance().trace(TAG,"slide GET band "+band+"  = "+mDataManager.mMediaPlayerService.mEqualizer.getBandLevel(band));
		    
		    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser)
				{
					// fromUser is not checked, so any progress change applies. Moving a slider
					// while the equalizer is off turns it on and checks the toggle, and casting to
					// CompoundButton covers both the Switch and the CheckBox layout.
					if(!mDataManager.mMediaPlayerService.mEqualizer.getEnabled())
					{
						mDataManager.mMediaPlayerService.mEqualizer.setEnabled(true);
						// Switch on recent Android, CheckBox on older layouts
						CompoundButton sb = (CompoundButton) view.findViewById(R.id.enable_equalizer);
						sb.setChecked(true);
					}
					logManager.getInstance().trace(TAG,"slide SET band "+band+"  = "+(minEQLevel + progress));
					// Converts back to millibels, for example min -1500 plus progress 1800 gives
					// 300.
					mDataManager.mMediaPlayerService.mEqualizer.setBandLevel(band,(short) (minEQLevel + progress));
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
		    	
		    });

		    seekbarRowLayout.addView(lowerEQTextView);
		    seekbarRowLayout.addView(bar);
		    seekbarRowLayout.addView(upperEQTextView);

		    mLinearLayout.addView(seekbarRowLayout);
		}
	}
	
	/**
	 * Routes the fragment lifecycle into the IFragment onShow and onHide hooks.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    logManager.getInstance().trace(TAG,"ON RESUME ");
	    onShow();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    logManager.getInstance().trace(TAG,"ON PAUSE");
	    onHide();
	}

	/**
	 * Dispatches on view id; both layouts use the same four ids, so Switch and CheckBox events
	 * land here alike, and any other id is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// handle checkbox events
		switch(buttonView.getId()) 
		{
		    case R.id.enable_equalizer:
		    	mDataManager.mMediaPlayerService.mEqualizer.setEnabled(isChecked);
		    	logManager.getInstance().trace("EQUALIZER","equalizer "+mDataManager.mMediaPlayerService.mEqualizer.getEnabled());
		        break;
		    case R.id.enable_bassboost:
		    	mDataManager.mMediaPlayerService.mBassBoost.setEnabled(isChecked);
		    	logManager.getInstance().trace("EQUALIZER","bass b "+mDataManager.mMediaPlayerService.mBassBoost.getEnabled()+"  "+mDataManager.mMediaPlayerService.mBassBoost.getStrengthSupported()+"  "+mDataManager.mMediaPlayerService.mBassBoost.getRoundedStrength());
		        break;
		    case R.id.enable_virtualiser:
		    	mDataManager.mMediaPlayerService.mVirtualizer.setEnabled(isChecked);
		    	logManager.getInstance().trace("EQUALIZER","virtual "+mDataManager.mMediaPlayerService.mVirtualizer.getEnabled()+"  "+mDataManager.mMediaPlayerService.mVirtualizer.getStrengthSupported()+"  "+mDataManager.mMediaPlayerService.mVirtualizer.getRoundedStrength());
		        break;
		    case R.id.enable_reverb:
		    	mDataManager.mMediaPlayerService.mPresetReverb.setEnabled(isChecked);
		    	logManager.getInstance().trace("EQUALIZER","reverb "+mDataManager.mMediaPlayerService.mPresetReverb.getEnabled());
		        break;
	    }
	}
	
	/**
	 * Any key switches back to the player page, but false is returned, so the event is not
	 * reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
		pageManager.getInstance().updateFragment(pageManager.FRAGMENT_PLAYER, false);
    	return false;
    }
    
    @Override
	public boolean optionsItemSelected(MenuItem menuItem) 
	{
    	return false;
    }
    
    @Override
	public void onShow()
	{
    	// Refreshes the manager reference, which onHide needs; logging happens only when the
    	// equalizer page is current.
    	mDataManager = dataManager.getInstance();
    	if(pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_EQUALIZER)
    	{
    		logManager.getInstance().trace(TAG,"ON SHOW");
    	}
    	
	}
    
    @Override
	public void onHide()
	{
    	logManager.getInstance().trace(TAG,"ON HIDE");
    	// Stores the service's serialized effect settings under "soundFX" whenever the service is
    	// available, whether or not any control changed.
    	if(mDataManager != null && mDataManager.mMediaPlayerService!=null){
    		String s = mDataManager.mMediaPlayerService.getFXToString();
    		logManager.getInstance().trace(TAG,"SAVE EQUALIZER "+s);
    		preferenceManager.getInstance().setPreference("soundFX", s);
    	}
	}
}
