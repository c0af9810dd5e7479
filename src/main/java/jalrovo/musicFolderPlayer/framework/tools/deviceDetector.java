package jalrovo.musicFolderPlayer.framework.tools;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Orientation, size and density of the device's screen.
 */
public class deviceDetector {

	/**
	 * 0 means landscape; any other value portrait.
	 */
	public static int getOrientation(Activity activity) {
		return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
	}

	/**
	 * Phones have a smallest side under 600 density units.
	 */
	public static boolean isPhone(Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density < 600;
	}

	public static float getDensity(Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.density;
	}
}
