/*
 * Stores and reads typed key-value settings in one private SharedPreferences file, which is opened
 * on first use and then shared by every getter and setter. newInstance creates a single instance
 * from an application context, and getInstance fetches it later, so newInstance must run before
 * any code asks for the instance. Every setter writes with commit, so the value is on disk when
 * the call returns. Integer arrays are kept as one semicolon-joined string and parsed back; if
 * parsing fails, the caller gets a copy of its default.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class preferenceManager {
	private static String TAG = "preferenceManager";
	/**
	 * Set once by newInstance; getInstance returns null until newInstance has run.
	 */
	private static preferenceManager mInstanceOfPreferenceManager;
	private String app_name = "MusicFolderPlayer";
	
	private Context mApplicationContext;
	
	/**
	 * Opened on the first get or set and reused by every later call.
	 */
	private SharedPreferences settings;
	
	public preferenceManager(Context applicationContext) {
		mApplicationContext = applicationContext;
	}
	
	// Methodes of preferenceManager
	public static preferenceManager newInstance(Context applicationContext) {
		// Later calls return the first instance and ignore the context passed in.
		if (mInstanceOfPreferenceManager==null)
			mInstanceOfPreferenceManager = new preferenceManager(applicationContext);
		return mInstanceOfPreferenceManager;
	}
	public static preferenceManager getInstance() {
		return mInstanceOfPreferenceManager;
	}
	
	public void setPreference(String name, String value) {
		// Without a context this setter writes nothing and returns quietly.
		if (mApplicationContext!=null) {
			if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(name, value);
			editor.commit();
        }
	}
	
	public String getPreference(String name, String defaultValue) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		return settings.getString(name, defaultValue);
	}
	public void setIntPreference(String name, int value) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit();
	}
	
	public int getIntPreference(String name, int defaultValue) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		return settings.getInt(name, defaultValue);
	}
	
	public void setLongPreference(String name, long value) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name, value);
		editor.commit();
	}
	
	public long getLongPreference(String name, long defaultValue) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		return settings.getLong(name, defaultValue);
	}
	
	public void setFloatPreference(String name, float value) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(name, value);
		editor.commit();
	}
	
	public float getFloatPreference(String name, float defaultValue) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		return settings.getFloat(name, defaultValue);
	}
	
	public void setBooleanPreference(String name, Boolean value) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
	
	public Boolean getBooleanPreference(String name, Boolean defaultValue) {
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		return settings.getBoolean(name, defaultValue);
	}
	public void setIntTabPreference(String name, int[] value)
	{
		
		// Each element is followed by a separator, so {3,0,7} becomes "3;0;7;".
		String val="";
		int n;
		for (n=0; n<value.length; n++)
		{
			val += value[n] + ";";
		}	
	
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, val);
		editor.commit();
	}
	
	public int[] getIntTabPreference(String name, int[] defaultValue)
	{
		if (settings==null) settings = mApplicationContext.getSharedPreferences(app_name, Context.MODE_PRIVATE);
		// split drops trailing empty strings, so "3;0;7;" yields three fields. When the key is
		// missing, the default array's toString text is not a number, so the catch below returns a
		// copy of defaultValue.
		String[] tab = settings.getString(name, defaultValue.toString()).split(";");
		int[] tabint = new int[tab.length];
	
		for (int n = 0; n < tab.length; n++)
		{
			tabint[n] = 0;
			// Any unparsable field replaces the whole result with a clone, so the caller gets a
			// fresh array and never shares or changes the default it passed in.
			try {
			     tabint[n] = Integer.parseInt(tab[n]);
			} 
			catch (NumberFormatException e) 
			{
			    // handle formatting error and return defaultValue
				tabint = defaultValue.clone();
			    break; // out of the loop, not the method
			}
		}
		return tabint;
	}
}
