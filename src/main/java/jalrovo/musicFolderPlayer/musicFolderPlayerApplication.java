/*
 * Creates the application-wide manager singletons once per process in a fixed order: logManager
 * and dataManager with the application Context, then pageManager, then preferenceManager, all
 * before the framework's own onCreate runs.
 */
package jalrovo.musicFolderPlayer;

import android.app.Application;
import android.content.Context;

import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;

public class musicFolderPlayerApplication extends Application {
	
	@Override
	public void onCreate() {		
		Context mApplicationContext=getApplicationContext();
		logManager.newInstance(mApplicationContext);
		dataManager.newInstance(mApplicationContext);
		pageManager.newInstance();
		preferenceManager.newInstance(mApplicationContext);
		
		super.onCreate();
	}
}
