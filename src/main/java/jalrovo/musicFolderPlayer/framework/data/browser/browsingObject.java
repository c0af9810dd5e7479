/*
 * Holds one browser row's raw title, two display strings derived from it, and its icon, count,
 * background, selection and data fields.
 */
package jalrovo.musicFolderPlayer.framework.data.browser;

import android.view.View;

import jalrovo.musicFolderPlayer.framework.tools.tools;

import java.util.ArrayList;

public class browsingObject {

	public String title				= "";
	public String visibleTitle1 	= "";
	public String visibleTitle2 	= "";

	public int iconFolderVisible	= View.INVISIBLE;
	public int nbrOfSubFiles		= 0;
	public int background_number	= 1;
	public int selection			= 0;
	
	public ArrayList<String> datas	= new ArrayList<String>();
	public String data = "";
	
	/**
	 * The display titles come from entries 0 and 1 of the array that tools.getInfosFromFileName
	 * returns.
	 */
	public void setTitle(String val) {
		title = val;
		String[] infos = tools.getInfosFromFileName(val);
		visibleTitle1 = infos[0];
		visibleTitle2 = infos[1];
	}
}
