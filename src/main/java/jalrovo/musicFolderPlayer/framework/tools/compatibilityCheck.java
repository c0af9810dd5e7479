package jalrovo.musicFolderPlayer.framework.tools;

import android.os.Build;

/**
 * Checks of what the running Android version offers.
 */
public class compatibilityCheck {

	/**
	 * Equalizer, BassBoost, Virtualizer, PresetReverb and aux effect sends came with Android 2.3
	 * (API 9).
	 */
	public static boolean SDKMoreThanAndroid23() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
