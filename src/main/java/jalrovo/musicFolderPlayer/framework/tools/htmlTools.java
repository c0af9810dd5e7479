/*
 * Two static helpers. One downloads a page as a single string, its lines joined without
 * separators, and returns whatever was read (possibly nothing) on any failure; it skips addresses
 * shorter than 2 characters. The other reads the Wi-Fi MAC address and returns an empty string
 * when the activity, Wi-Fi service, connection info or address is missing.
 */
package jalrovo.musicFolderPlayer.framework.tools;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import jalrovo.musicFolderPlayer.framework.managers.logManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class htmlTools {

	private static	String	TAG = "htmlTools";

	public static String loadHTMLFromNetwork(String pUrl){
		String stream = "";
		if(pUrl.length()<2){
			logManager.getInstance().trace(TAG, "loadHTMLFromNetwork   return because url is empty");
		}
		else{
			try {
				URL url = new URL(pUrl);
				URLConnection urlConn = url.openConnection( ); 
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false); 
				urlConn.setConnectTimeout(5000);
				// DataInputStream.readLine turns each byte into one character, with no charset
				// applied.
				DataInputStream  dis = new DataInputStream (urlConn.getInputStream());
				while(true){
					String s = dis.readLine();
					if(s == null){
						break;
					}
					stream += s;
				}
				dis.close(); 
			} catch (MalformedURLException mue) {
			} catch (IOException ioe) {
			}
			logManager.getInstance().trace(TAG, "loadHTMLFromNetwork   finished");
		}

		return stream;
	}

	public static String getMacAddress(Activity appContext){
		String retMac = "";
		if(appContext != null){
			WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			if(wm != null){
				WifiInfo wi=wm.getConnectionInfo();
				if(wi != null){
					retMac = wi.getMacAddress();
					if(retMac==null){
						logManager.getInstance().trace(TAG, "getMacAddress mac is nul :(");
						retMac="";
					}
				}
				else{
					logManager.getInstance().trace(TAG, "getMacAddress wi is nul :(");
				}
			}
			else{
				logManager.getInstance().trace(TAG, "getMacAddress wm is nul :(");
			}
		}
		return retMac;
	}
}
