/*
 * Static helpers with no shared state apart from a fixed word list: they render number and string
 * collections as delimited text, convert between int and long values, read the Wi-Fi MAC address,
 * split an audio file name into two parts around a separator, flag names that contain placeholder
 * words, and format a millisecond duration.
 */
package jalrovo.musicFolderPlayer.framework.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import jalrovo.musicFolderPlayer.framework.managers.logManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class tools {

	/**
	 * Every element is followed by ", ", including the last, so {1, 2} gives "1, 2, "; null and
	 * empty arrays both give "".
	 */
	public static String printIntList(int[] list)
	{
		String ret;
		
		if (list == null)
			return "";
		
		ret = "";
		for(int i=0;i<list.length;i++)
		{
			ret += list[i]+", ";
		}
		
		return ret;
	}
	
	public static String printLongList(long[] list)
	{
		String ret;
		
		if (list == null)
			return "";
		
		ret = "";
		for(int i=0;i<list.length;i++)
		{
			ret += list[i]+", ";
		}
		
		return ret;
	}
	
	/**
	 * Every item is followed by ";", so ["a", "b"] gives "a;b;".
	 */
	public static String printStringArrayList(ArrayList<String> list)
	{
		String ret;
		
		if (list == null)
			return "";
		
		ret = "";
		for(int i=0;i<list.size();i++)
		{
			ret += list.get(i) + ";";
		}
		
		return ret;
	}
	
	public static String printIntegerArrayList(ArrayList<Integer> list)
	{
		String ret;
		
		if (list == null)
			return "";
		
		ret = "";
		for(int i=0;i<list.size();i++)
		{
			ret += list.get(i) + ";";
		}
		
		return ret;
	}
	
	public static long[] convertArrayIntToLong(int[] values)
	{
		long[] ret;
		if (values == null)
			ret = new long[0];
		else
		{
			ret = new long[values.length];
			for(int i=0;i<values.length;i++)
				ret[i] = (long) (values[i]);
		}
			
		return ret;
	}
	
	public static int[] convertArrayLongToInt(long[] values)
	{
		int[] ret;
		if (values == null)
			ret = new int[0];
		else
		{
			ret = new int[values.length];
			for(int i=0;i<values.length;i++)
				try {
					// The long is widened to float for Math.round, which returns int, so values
					// beyond the int range come back as Integer.MAX_VALUE or MIN_VALUE.
					ret[i] = Math.round(values[i]);
				}
				catch(NumberFormatException e)
				{
					ret[i] = -1;
				}
		}
		return ret;
	}
	
	public static long convertIntToLong(int value)
	{
		return (long)value;
	}
	
	public static int convertLongToInt(long value)
	{
		int ret = -1;
		try {
			ret = Math.round(value);
		}
		catch(NumberFormatException e)
		{}
		return ret;
	}
	
	public static String getMacAddress(Context appContext)
	{
		// Returns "" when the context, the Wi-Fi service, the connection info or the address is
		// null; each null after the context is also traced.
		String res = "";
		
		if (appContext != null)
		{
			WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			
			if (wm != null)
			{
				WifiInfo wi = wm.getConnectionInfo ();
				if (wi != null)
				{
					res = wi.getMacAddress ();
					if (res == null)
					{
						res = "";
						logManager.getInstance().trace("Tools","getMacAddress mac is null :(");
					}
				}
				else
					logManager.getInstance().trace("Tools","getMacAddress wi is nul :(");
			}
			else
				logManager.getInstance().trace("Tools","getMacAddress wm is nul :(");
		}
		
		return res;
	}

	/**
	 * Traced: "Artist_Song.mp3" loses its extension, has exactly one underscore at index 6,
	 * becomes "Artist Song", and returns {"Artist", "Song"}.
	 */
	public static String[] getInfosFromFileName(String fileName)
	{
		String[] ret = new String[2];
		
		// remove extension : 
		fileName = fileName.replace(".mp3", "");
		fileName = fileName.replace(".MP3", "");
		fileName = fileName.replace(".m4a", "");
		fileName = fileName.replace(".M4A", "");
		
		int nbOfMinus = 0;
		int ind = 0;
		while(true)
		{
			ind = fileName.indexOf('-', ind);
			if (ind == -1)
				break;
			nbOfMinus++;
			ind++;
		}
		
		int nbOfMinusBig = 0;
		ind = 0;
		while(true)
		{
			ind = fileName.indexOf('–', ind);
			if (ind == -1)
				break;
			nbOfMinusBig++;
			ind++;
		}
		
		int nbOfUnderScrore = 0;
		ind = 0;
		while(true)
		{
			ind = fileName.indexOf('_', ind);
			if (ind == -1)
				break;
			nbOfUnderScrore++;
			ind++;
		}
		
		ind = -1;
		// Priority is a single underscore, then a single hyphen, then a single en dash; a count of
		// two or more of one kind falls through to the next.
		if (nbOfUnderScrore == 1)
			ind = fileName.indexOf("_");
		else if (nbOfMinus == 1)
			ind = fileName.indexOf("-");
		else if (nbOfMinusBig == 1)
			ind = fileName.indexOf("–");
		
		fileName = fileName.replace("_", " ");
		// Runs after underscores but before dashes become spaces, so a dash is not picked here;
		// the search starts at index 10.
		if (ind == -1 && fileName.length() > 27)
			// On prend un espace au pif
			ind = fileName.indexOf(" ", 10);
		fileName = fileName.replace("-", " ");
		fileName = fileName.replace("–", " ");
		fileName = fileName.replace("_", " ");
		
		ret[0] = fileName;
		ret[1] = "";
		
		// Replacements swap one character for one, so ind still points at the separator; the first
		// part keeps its trailing space and only the second is trimmed.
		if (ind > 1 && ind+2 < fileName.length() && fileName.length() > 3)
		{
			ret[0] = fileName.substring(0, ind);
			ret[1] = fileName.substring(ind+1).trim();
		}
		
		return ret;
	}
	
	private static String[] badDico = {"track","unknown"};
	
	public static boolean isInBadDico(String str)
	{
		boolean ret = false;
		// Matching is case-insensitive substring search, so "Track 01" or "UNKNOWN artist" return
		// true.
		str = str.toLowerCase();
		
		for(int i=0;i<badDico.length;i++)
			if (str.indexOf(badDico[i]) != -1)
			{
				ret = true;
				break;
			}
		
		return ret;
	}
	
	public static String getPrettyTimeFromMillis(long time)
	{
		// UTC keeps the local offset out of the result; minutes wrap after an hour, so 3,725,000
		// ms gives "2:05".
		SimpleDateFormat formatter = new SimpleDateFormat("m:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(time);
	}
}
