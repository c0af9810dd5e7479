/*
 * Shows the player's settings screen: onCreate loads each checkbox and radio group from the shared
 * dataManager fields, and onPause writes them back. onClick reacts as the user taps. The
 * fullscreen box toggles the window flag at once, and the headset and notification boxes update
 * dataManager directly. The dark theme and audiobook controls show a premium popup and fall back
 * to light or music when isPaidApplication is false. onPause copies every control into
 * dataManager, raises invalidateScreenUI when fullscreen or the theme changed, and stores each
 * value through preferenceManager.
 */
package jalrovo.musicFolderPlayer.display.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class preferencesActivity extends Activity implements OnClickListener
{
	/**
	 * Shared settings holder; read to seed the controls, and written back in onClick and onPause.
	 */
	private dataManager mDataManager;
	
	/**
	 * Controls are kept as fields because onClick and onPause read their state after onCreate has
	 * returned.
	 */
	private CheckBox fullscreen;
	private CheckBox musicPlayedWhenPlugHeadset;
	private CheckBox keepNotification;
	private RadioGroup radiogroup_image;
	private RadioGroup radiogroup_tag;
	private RadioGroup radiogroup_theme;
	private RadioGroup radiogroup_controls;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When pageManager has no instance the screen closes at once, before the layout is
		// inflated, so none of the view fields below are assigned.
		if (pageManager.getInstance() == null)
		{
			finish();
		}
		else
		{
			// The no-title feature has to be requested before setContentView, which is why it
			// comes first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_preference_player);
			mDataManager = dataManager.getInstance();
	
			// The window matches the stored fullscreen mode before the user touches the checkbox.
			if (mDataManager.fullscreenmode)
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
	
			TextView titleTxt = (TextView) findViewById(R.id.title_txt);
			titleTxt.setTypeface(mDataManager.textFontRegular);
	
			TextView preferencesPlayer1 = (TextView) findViewById(R.id.preferences_player1);
			preferencesPlayer1.setTypeface(mDataManager.textFontRegular);		
			TextView preferencesPlayer2 = (TextView) findViewById(R.id.preferences_player2);
			preferencesPlayer2.setTypeface(mDataManager.textFontRegular);
	
			TextView preferencesTheme = (TextView) findViewById(R.id.preferences_theme);
			preferencesTheme.setTypeface(mDataManager.textFontRegular);
	
			TextView preferencesControls = (TextView) findViewById(R.id.preferences_controls);
			preferencesControls.setTypeface(mDataManager.textFontRegular);
	
			TextView keepNotification2Txt = (TextView) findViewById(R.id.keepNotification2);
			keepNotification2Txt.setTypeface(mDataManager.textFontRegular);
	
			// Only the three checkboxes, the light, dark and audiobook radio buttons and the two
			// theme images get this activity as click listener; the other radio buttons are only
			// read in onPause.
			fullscreen = (CheckBox) findViewById(R.id.fullscreen);
			fullscreen.setTypeface(mDataManager.textFontRegular);
			fullscreen.setOnClickListener(this);
	
			musicPlayedWhenPlugHeadset = (CheckBox) findViewById(R.id.musicPlayedWhenPlugHeadset);
			musicPlayedWhenPlugHeadset.setTypeface(mDataManager.textFontRegular);
			musicPlayedWhenPlugHeadset.setOnClickListener(this);

			keepNotification = (CheckBox) findViewById(R.id.keepNotification);
			keepNotification.setTypeface(mDataManager.textFontRegular);
			keepNotification.setOnClickListener(this);

			RadioButton ri_1 = (RadioButton) findViewById(R.id.choice_image_on);
			ri_1.setTypeface(mDataManager.textFontRegular);
	
			RadioButton ri_2 = (RadioButton) findViewById(R.id.choice_image_off);
			ri_2.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rt_1 = (RadioButton) findViewById(R.id.choice_tag);
			rt_1.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rt_2 = (RadioButton) findViewById(R.id.choice_filename);
			rt_2.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rc_1 = (RadioButton) findViewById(R.id.choice_light);
			rc_1.setOnClickListener(this);
			rc_1.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rc_2 = (RadioButton) findViewById(R.id.choice_dark);
			rc_2.setOnClickListener(this);
			rc_2.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rco_1 = (RadioButton) findViewById(R.id.choice_controls_music);
			rco_1.setTypeface(mDataManager.textFontRegular);
	
			RadioButton rco_2 = (RadioButton) findViewById(R.id.choice_controls_audiobooks);
			rco_2.setOnClickListener(this);
			rco_2.setTypeface(mDataManager.textFontRegular);
	
			// Tapping a theme image selects the matching theme radio button through onClick.
			ImageView imageLight = (ImageView) findViewById(R.id.image_light);
			imageLight.setOnClickListener(this);
			ImageView imageDark = (ImageView) findViewById(R.id.image_dark);
			imageDark.setOnClickListener(this);
	
			radiogroup_image = (RadioGroup) findViewById(R.id.radiogroup_image);
			radiogroup_tag = (RadioGroup) findViewById(R.id.radiogroup_tag);
			radiogroup_theme = (RadioGroup) findViewById(R.id.radiogroup_theme);
			radiogroup_controls = (RadioGroup) findViewById(R.id.radiogroup_controls);

			// Seed the controls from dataManager; the checkboxes are only ever checked here, never
			// explicitly cleared.
			if (mDataManager.fullscreenmode)
			{
				fullscreen.setChecked(true);
			}

			if (mDataManager.isMusicPlayedWhenPlugHeadset)
			{
				musicPlayedWhenPlugHeadset.setChecked(true);
			}

			if (mDataManager.isKeepNotification)
			{
				keepNotification.setChecked(true);
			}

			if (mDataManager.isImageDownloadAllowed)
			{
				radiogroup_image.check(R.id.choice_image_on);
			}
			else
			{
				radiogroup_image.check(R.id.choice_image_off);
			}

			if (mDataManager.isSetFromTag)
			{
				radiogroup_tag.check(R.id.choice_tag);
			}
			else
			{
				radiogroup_tag.check(R.id.choice_filename);
			}

			// Any graphicTheme other than 0 shows the dark choice; for example, a stored 1 checks
			// choice_dark.
			if (mDataManager.graphicTheme==0)
			{
				radiogroup_theme.check(R.id.choice_light);
			}
			else
			{
				radiogroup_theme.check(R.id.choice_dark);
			}

			// Likewise any controlsMode other than 0 selects the audiobook controls.
			if (mDataManager.controlsMode==0)
			{
				radiogroup_controls.check(R.id.choice_controls_music);
			}
			else
			{
				radiogroup_controls.check(R.id.choice_controls_audiobooks);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Reacts immediately to the controls that need instant feedback or a paid check;
		// everything else is only read in onPause.
		switch (v.getId())
		{
			case R.id.fullscreen:
				// The window flag changes right away as a preview; dataManager.fullscreenmode
				// itself is only updated in onPause, where the change also raises
				// invalidateScreenUI.
				if (fullscreen.isChecked())
				{
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			break;

			case R.id.musicPlayedWhenPlugHeadset:
				// These two values are read again in onPause; setting them here keeps dataManager
				// current while the screen is still open.
				mDataManager.isMusicPlayedWhenPlugHeadset = musicPlayedWhenPlugHeadset.isChecked();
			break;

			case R.id.keepNotification:
				mDataManager.isKeepNotification = keepNotification.isChecked();
			break;

			case R.id.image_light:
				radiogroup_theme.check(R.id.choice_light);
			break;
			// On an unpaid copy the dark image only shows the premium popup and leaves the current
			// selection alone.
			case R.id.image_dark:
				if (mDataManager.isPaidApplication==false)
				{
					mDataManager.showPremiumPopup(this);
				}
				else
				{
					radiogroup_theme.check(R.id.choice_dark);
				}
			break;
			// The dark radio button is already checked when this runs, so an unpaid copy is
			// switched back to light after the popup.
			case R.id.choice_dark:
				if (mDataManager.isPaidApplication==false)
				{
					mDataManager.showPremiumPopup(this);
					radiogroup_theme.check(R.id.choice_light);
				}
			break;
			// Same pattern as the dark theme: an unpaid copy is returned to the music controls
			// after the popup.
			case R.id.choice_controls_audiobooks:
				if (mDataManager.isPaidApplication==false)
				{
					mDataManager.showPremiumPopup(this);
					radiogroup_controls.check(R.id.choice_controls_music);
				}
			break;
		}
	}

	@Override
	protected void onPause()
	{
		// Every control is copied to dataManager and persisted each time the screen pauses, not
		// only when something changed.
		super.onPause();

		// DATA
		if (radiogroup_image.getCheckedRadioButtonId()==R.id.choice_image_on)
		{
			mDataManager.isImageDownloadAllowed = true;
		}
		else
		{
			mDataManager.isImageDownloadAllowed = false;
		}
		if (radiogroup_tag.getCheckedRadioButtonId()==R.id.choice_tag)
		{
			mDataManager.isSetFromTag = true;
		}
		else
		{
			mDataManager.isSetFromTag = false;
		}
		// Only a real change raises invalidateScreenUI; for example, stored false with the box
		// checked sets fullscreenmode true and raises the flag, while an unchanged box leaves the
		// flag as it was.
		if (mDataManager.fullscreenmode!=fullscreen.isChecked())
		{
			mDataManager.fullscreenmode = fullscreen.isChecked();
			mDataManager.invalidateScreenUI = true;
		}
	
		// Light maps to 0 and dark to 1; with neither checked the value stays 0.
		int newGraphicTheme = 0;
		if (radiogroup_theme.getCheckedRadioButtonId()==R.id.choice_light)
		{
			newGraphicTheme = 0;
		}
		if (radiogroup_theme.getCheckedRadioButtonId()==R.id.choice_dark)
		{
			newGraphicTheme = 1;
		}
	
		// As with fullscreen, invalidateScreenUI is only set when the theme value actually differs
		// from the stored one.
		if (mDataManager.graphicTheme!=newGraphicTheme)
		{
			mDataManager.graphicTheme = newGraphicTheme;
			mDataManager.invalidateScreenUI = true;
		}
		// Anything other than the music choice, including no selection, stores 1.
		if (radiogroup_controls.getCheckedRadioButtonId()==R.id.choice_controls_music)
		{
			mDataManager.controlsMode = 0;
		}
		else
		{
			mDataManager.controlsMode = 1;
		}
		
		// Save Preferences
		mDataManager.isMusicPlayedWhenPlugHeadset = musicPlayedWhenPlugHeadset.isChecked();
		mDataManager.isKeepNotification = keepNotification.isChecked();
		// Each value is persisted under a key spelled like its dataManager field.
		preferenceManager.getInstance().setBooleanPreference("fullscreenmode", mDataManager.fullscreenmode);
		preferenceManager.getInstance().setBooleanPreference("isMusicPlayedWhenPlugHeadset", mDataManager.isMusicPlayedWhenPlugHeadset);
		preferenceManager.getInstance().setBooleanPreference("isKeepNotification", mDataManager.isKeepNotification);
		

		preferenceManager.getInstance().setBooleanPreference("isSetFromTag", mDataManager.isSetFromTag);
		preferenceManager.getInstance().setBooleanPreference("isImageDownloadAllowed", mDataManager.isImageDownloadAllowed);

		preferenceManager.getInstance().setIntPreference("graphicTheme", mDataManager.graphicTheme);
		preferenceManager.getInstance().setIntPreference("controlsMode", mDataManager.controlsMode);
	}
}
