/*
 * Keeps eleven rolling 30-day usage histories, saved through preferenceManager as integer arrays
 * whose last slot is today: songs played, listening seconds, screen displays, song counts, and
 * notification and widget clicks. Before every update, updateDayIfNeeded loads the arrays on first
 * use. When the day of year has changed, it shifts them left by the days passed, at most 30, and
 * pads with zeros, except that the two song-count arrays repeat their last value. Each update then
 * changes today's slot and saves that array at once. playBegin and playEnd time listening, and
 * getStatsResume turns the histories into semicolon-separated averages.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import jalrovo.musicFolderPlayer.framework.tools.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class statisticsManager {
	private static String TAG = "statisticsManager";
	
	private static statisticsManager mInstanceOfStatisticsManager;
	
	private int[] tabNbrListenedSongs;			// Nbr 						(on 30 days)
	private int[] tabDurationListenedSongs;		// Duration (s) 			(on 30 days)
	
	private int[] tabNbrDisplayScreenPlayer;	// NbrOfDisplay 			(on 30 days)
	private int[] tabNbrDisplayScreenBrowser;	// NbrOfDisplay 			(on 30 days)
	private int[] tabNbrDisplayScreenSearch;	// NbrOfDisplay 			(on 30 days)
	private int[] tabNbrDisplayScreenEqualizer;	// NbrOfDisplay 			(on 30 days)
	private int[] tabNbrDisplayScreenPlaylist;	// NbrOfDisplay 			(on 30 days)
	
	private int[] tabNbrSongsInPhone;			// Nbr 						(on 30 days)
	private int[] tabNbrSongsInPlaylist;		// Nbr 	cumul				(on 30 days)
	
	private int[] tabNbrClickButtonsOfNotification;	// NbrOfClick 			(on 30 days)
	private int[] tabNbrClickButtonsOfWidget;	// NbrOfClick 				(on 30 days)
	
	/**
	 * Length of every history; index tabLen-1 holds today and index 0 the oldest day kept.
	 */
	private int 	tabLen=30;
	/**
	 * Start time in milliseconds of the open listening span, or 0 when no span is open.
	 */
	private long	dateBeginPlay=0;
	/**
	 * Saved under "day" and read back at construction, so a restart on the same day shifts
	 * nothing.
	 */
	private int 	currentDay=0;  // Present day during the last update
	
	// Methodes static
	public static statisticsManager newInstance() {
		if (mInstanceOfStatisticsManager==null)
			mInstanceOfStatisticsManager = new statisticsManager();
		return mInstanceOfStatisticsManager;
	}
	public static statisticsManager getInstance() {
		return mInstanceOfStatisticsManager;
	}
	
	// Constructeurs
	public statisticsManager() {
		// Read the day of the last update from preferences
		currentDay = preferenceManager.getInstance().getIntPreference("day", 0);
	}
	
	/**
	 * Shifts the contents nbr slots toward index 0 and zeroes the freed tail, so {a,b,c,d} with
	 * nbr 1 becomes {b,c,d,0}. nbr must not exceed the array length; the caller keeps it within
	 * tabLen.
	 */
	private void moveItems(int[] tab, int nbr) {
		
		int i;
		if (nbr==0) return;
		
		for (i=0; i<tab.length-nbr; i++) tab[i]=tab[i+nbr];
		for (; i<tab.length; i++) tab[i]=0;
		
	}
	/**
	 * Overwrites the last nbr slots with value; it runs after moveItems to fill the new days.
	 */
	private void addItems(int[] tab, int value, int nbr) {
		int i;
		
		if (nbr==0) return;
		
		for (i=tab.length-nbr; i<tab.length; i++) tab[i]=value;
	}
	private void updateDayIfNeeded() {
		// The null check makes the first call after construction load the arrays even on an
		// unchanged day. A same-day load gives a delay of 0 and shifts nothing.
		if (tabNbrSongsInPhone!=null && currentDay==Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) 
			return; // Just return there is nothing to update
		
		preferenceManager mPreferenceManager = preferenceManager.getInstance();
		int previousDay = currentDay;
		currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		mPreferenceManager.setIntPreference("day", currentDay);
		
		// Capped at tabLen, so a gap of 30 or more days clears every history.
		int nbrOfItemsToRemove = tabLen; // Just the 30 tab's items will be removed
		// Wraps across the new year by the length of the past year, e.g. last update on day 360
		// of a 365-day year and today day 3 gives 3-(360-365)=8 days to shift.
		if (previousDay>currentDay) previousDay -= new GregorianCalendar().isLeapYear(Calendar.getInstance().get(Calendar.YEAR)-1) ? 366 : 365; // This is a new Year
		int delay = currentDay-previousDay;
		if (delay<tabLen) nbrOfItemsToRemove = delay;
		
		// Every load receives this shared zero array, but getIntTabPreference returns a clone on
		// fallback, so the eleven fields never alias each other or this array.
		int[] defautltValues = new int[tabLen];
		tabNbrListenedSongs 			= mPreferenceManager.getIntTabPreference("tabNbrListenedSongs", defautltValues);
		tabDurationListenedSongs 		= mPreferenceManager.getIntTabPreference("tabDurationListenedSongs", defautltValues);
		tabNbrDisplayScreenPlayer 		= mPreferenceManager.getIntTabPreference("tabNbrDisplayScreenPlayer", defautltValues);
		tabNbrDisplayScreenBrowser 		= mPreferenceManager.getIntTabPreference("tabNbrDisplayScreenBrowser", defautltValues);
		tabNbrDisplayScreenSearch 		= mPreferenceManager.getIntTabPreference("tabNbrDisplayScreenSearch", defautltValues);
		tabNbrDisplayScreenEqualizer 	= mPreferenceManager.getIntTabPreference("tabNbrDisplayScreenEqualizer", defautltValues);
		tabNbrDisplayScreenPlaylist 	= mPreferenceManager.getIntTabPreference("tabNbrDisplayScreenPlaylist", defautltValues);
		tabNbrSongsInPhone 				= mPreferenceManager.getIntTabPreference("tabNbrSongsInPhone", defautltValues);
		tabNbrSongsInPlaylist 			= mPreferenceManager.getIntTabPreference("tabNbrSongsInPlaylist", defautltValues);
		tabNbrClickButtonsOfNotification= mPreferenceManager.getIntTabPreference("tabNbrClickButtonsOfNotification", defautltValues);
		tabNbrClickButtonsOfWidget 		= mPreferenceManager.getIntTabPreference("tabNbrClickButtonsOfWidget", defautltValues);
		
		int value_tabNbrSongsInPhone, value_tabNbrSongsInPlaylist;
		// The song-count arrays hold totals rather than daily tallies, so their latest value is
		// saved before the shift and copied into each new day. For example, a last value of 120
		// with two days passed leaves the final two slots at 120.
		value_tabNbrSongsInPhone =  tabNbrSongsInPhone[tabNbrSongsInPhone.length-1];
		value_tabNbrSongsInPlaylist =  tabNbrSongsInPlaylist[tabNbrSongsInPlaylist.length-1];
		
		moveItems(tabNbrListenedSongs, nbrOfItemsToRemove);
		moveItems(tabDurationListenedSongs, nbrOfItemsToRemove);
		moveItems(tabNbrDisplayScreenPlayer, nbrOfItemsToRemove);
		moveItems(tabNbrDisplayScreenBrowser, nbrOfItemsToRemove);
		moveItems(tabNbrDisplayScreenSearch, nbrOfItemsToRemove);
		moveItems(tabNbrDisplayScreenEqualizer, nbrOfItemsToRemove);
		moveItems(tabNbrDisplayScreenPlaylist, nbrOfItemsToRemove);
		moveItems(tabNbrSongsInPhone, nbrOfItemsToRemove);
		moveItems(tabNbrSongsInPlaylist, nbrOfItemsToRemove);
		moveItems(tabNbrClickButtonsOfNotification, nbrOfItemsToRemove);
		moveItems(tabNbrClickButtonsOfWidget, nbrOfItemsToRemove);
		
		
		addItems(tabNbrSongsInPhone, value_tabNbrSongsInPhone, nbrOfItemsToRemove);
		addItems(tabNbrSongsInPlaylist, value_tabNbrSongsInPlaylist, nbrOfItemsToRemove);
		
		// Every shifted array is saved with the new day, as an array not touched today would
		// otherwise be read back unshifted.
		mPreferenceManager.setIntTabPreference("tabNbrListenedSongs", tabNbrListenedSongs);
		mPreferenceManager.setIntTabPreference("tabDurationListenedSongs", tabDurationListenedSongs);
		mPreferenceManager.setIntTabPreference("tabNbrDisplayScreenPlayer", tabNbrDisplayScreenPlayer);
		mPreferenceManager.setIntTabPreference("tabNbrDisplayScreenBrowser", tabNbrDisplayScreenBrowser);
		mPreferenceManager.setIntTabPreference("tabNbrDisplayScreenSearch", tabNbrDisplayScreenSearch);
		mPreferenceManager.setIntTabPreference("tabNbrDisplayScreenEqualizer", tabNbrDisplayScreenEqualizer);
		mPreferenceManager.setIntTabPreference("tabNbrDisplayScreenPlaylist", tabNbrDisplayScreenPlaylist);
		mPreferenceManager.setIntTabPreference("tabNbrSongsInPhone", tabNbrSongsInPhone);
		mPreferenceManager.setIntTabPreference("tabNbrSongsInPlaylist", tabNbrSongsInPlaylist);
		mPreferenceManager.setIntTabPreference("tabNbrClickButtonsOfNotification", tabNbrClickButtonsOfNotification);
		mPreferenceManager.setIntTabPreference("tabNbrClickButtonsOfWidget", tabNbrClickButtonsOfWidget);
		
	}
	
	/**
	 * Each updater calls updateDayIfNeeded first, so the arrays are loaded and slot tabLen-1 is
	 * today before it is changed and saved.
	 */
	public void incrementNbrListenedSongs() {
		updateDayIfNeeded();
		tabNbrListenedSongs[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrListenedSongs", tabNbrListenedSongs);
	}
	
	public void incrementNbrDisplayScreenPlayer() {
		updateDayIfNeeded();
		tabNbrDisplayScreenPlayer[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrDisplayScreenPlayer", tabNbrDisplayScreenPlayer);
	}
	
	public void incrementNbrDisplayScreenBrowser() {
		updateDayIfNeeded();
		tabNbrDisplayScreenBrowser[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrDisplayScreenBrowser", tabNbrDisplayScreenBrowser);
	}
	
	public void incrementNbrDisplayScreenSearch() {
		updateDayIfNeeded();
		tabNbrDisplayScreenSearch[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrDisplayScreenSearch", tabNbrDisplayScreenSearch);
	}
	
	public void incrementNbrDisplayScreenEqualizer() {
		updateDayIfNeeded();
		tabNbrDisplayScreenEqualizer[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrDisplayScreenEqualizer", tabNbrDisplayScreenEqualizer);
	}
	
	public void incrementNbrDisplayScreenPlaylist() {
		updateDayIfNeeded();
		tabNbrDisplayScreenPlaylist[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrDisplayScreenPlaylist", tabNbrDisplayScreenPlaylist);
	}
	
	public void setNbrSongsInPhone(int nbr) {
		updateDayIfNeeded();
		// Assigns today's count, while setNbrSongsInPlaylist adds to it.
		tabNbrSongsInPhone[tabLen-1] = nbr;
		preferenceManager.getInstance().setIntTabPreference("tabNbrSongsInPhone", tabNbrSongsInPhone);
	}
	
	public void setNbrSongsInPlaylist(int nbr) {
		updateDayIfNeeded();
		// Adds nbr to today's running total, which the day roll carries into the following days.
		tabNbrSongsInPlaylist[tabLen-1] += nbr;
		preferenceManager.getInstance().setIntTabPreference("tabNbrSongsInPlaylist", tabNbrSongsInPlaylist);
	}
	
	public void incrementNbrClickButtonsOfNotification() {
		updateDayIfNeeded();
		tabNbrClickButtonsOfNotification[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrClickButtonsOfNotification", tabNbrClickButtonsOfNotification);
	}
	
	public void incrementNbrClickButtonsOfWidget() {
		updateDayIfNeeded();
		tabNbrClickButtonsOfWidget[tabLen-1]++;
		preferenceManager.getInstance().setIntTabPreference("tabNbrClickButtonsOfWidget", tabNbrClickButtonsOfWidget);
	}
	
	
	public void playBegin() {
		// Opens a new span when none is open or when the open one started 3600 seconds ago or
		// more. Otherwise the earlier start is kept, so repeated calls extend one span.
		if (dateBeginPlay==0 || ((int)(Calendar.getInstance().getTimeInMillis()-dateBeginPlay)/1000)>=360*10) { 
			dateBeginPlay=Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public void playEnd() {
		if (dateBeginPlay!=0) {
			// Whole elapsed seconds. The day is rolled after measuring, so a span that crosses
			// midnight is credited entirely to the new day.
			int val = (int)(Calendar.getInstance().getTimeInMillis()-dateBeginPlay)/1000;
			updateDayIfNeeded();
			tabDurationListenedSongs[tabLen-1] += val;
			preferenceManager.getInstance().setIntTabPreference("tabDurationListenedSongs", tabDurationListenedSongs);
			// Closing the span means a second playEnd without a playBegin adds nothing.
			dateBeginPlay=0;
		}
	}
	
	/**
	 * Gives one labelled line per history; the arrays stay null until an updater has run.
	 */
	public String printTabs() {
		String res="";
		res += "\nListenedSongs   "+tools.printIntList(tabNbrListenedSongs);
		res += "\nDuration        "+tools.printIntList(tabDurationListenedSongs)+"\n\n";
		res += "\nScreenPlayer    "+tools.printIntList(tabNbrDisplayScreenPlayer);
		res += "\nScreenBrowser   "+tools.printIntList(tabNbrDisplayScreenBrowser);
		res += "\nScreenSearch    "+tools.printIntList(tabNbrDisplayScreenSearch);
		res += "\nScreenEqualizer "+tools.printIntList(tabNbrDisplayScreenEqualizer);
		res += "\nScreenPlaylist  "+tools.printIntList(tabNbrDisplayScreenPlaylist)+"\n\n";
		
		res += "\nNbrSongsInPhone    "+tools.printIntList(tabNbrSongsInPhone);
		res += "\nNbrSongsInPlaylist "+tools.printIntList(tabNbrSongsInPlaylist)+"\n\n";
		
		res += "\nButtonsOfNotification "+tools.printIntList(tabNbrClickButtonsOfNotification);
		res += "\nButtonsOfWidget       "+tools.printIntList(tabNbrClickButtonsOfWidget);
		return res;
	}
	
	/**
	 * Returns 22 fields, a plain average and a non-zero-days average for each of the eleven
	 * histories in field order, or an empty string before the arrays are loaded.
	 */
	public String getStatsResume() {
		// -> for each number: average, average on only days with > 0 value
		if (tabNbrListenedSongs==null) return "";
		
		// Only the days since the first non-zero phone song count are averaged, so days before
		// tracking began do not lower the averages.
		int usableNbrDaysCount=getUsableNbrStatsDays();
		
		String resume="";
		resume += getStats(tabNbrListenedSongs, 		usableNbrDaysCount, 1);
		resume += getStats(tabDurationListenedSongs, 	usableNbrDaysCount, 60);
		// Only the durations are seconds, given in minutes; the other arrays are plain counts.
		resume += getStats(tabNbrDisplayScreenPlayer, 	usableNbrDaysCount, 1);
		resume += getStats(tabNbrDisplayScreenBrowser,  usableNbrDaysCount, 1);
		resume += getStats(tabNbrDisplayScreenSearch, 	usableNbrDaysCount, 1);
		resume += getStats(tabNbrDisplayScreenEqualizer,usableNbrDaysCount, 1);
		resume += getStats(tabNbrDisplayScreenPlaylist, usableNbrDaysCount, 1);
		resume += getStats(tabNbrSongsInPhone, 			usableNbrDaysCount, 1);
		resume += getStats(tabNbrSongsInPlaylist,  		usableNbrDaysCount, 1);
		resume += getStats(tabNbrClickButtonsOfNotification, usableNbrDaysCount, 1);
		resume += getStats(tabNbrClickButtonsOfWidget,  usableNbrDaysCount, 1);
		
		return resume;
	}
	
	private int getUsableNbrStatsDays() {
		if (tabNbrSongsInPhone==null) return 0;

		// Number of days from the first day with a non-zero songs count up to today
		int value=0;
		for (int i=0; i<tabNbrSongsInPhone.length; i++) 
			if (tabNbrSongsInPhone[i]!=0) {
				// For example, a first non-zero value at index 25 gives 30-25=5 days; an all-zero
				// history gives 0.
				value = tabNbrSongsInPhone.length-i;
				break;
			}
		return value;
	}
	
	/**
	 * Sums the last usableNbrDaysCount slots, and separately sums and counts the non-zero ones. It
	 * then divides each sum by its day count times divider, using integer division.
	 */
	private String getStats(int[] tab, int usableNbrDaysCount, int divider)
	{
		int totalSum=0;
		int usableSum=0;
		int usableNbrDays=0;
		for (int i=tab.length-usableNbrDaysCount; i<tab.length; i++) {
			totalSum += tab[i];
			if (tab[i]!=0) {
				usableSum += tab[i];
				usableNbrDays++;
			}
		}
		
		// For example, a last five slots of {0,4,0,6,2} with divider 1 give 12/5=2 and 12/3=4,
		// returning "2;4;"; with divider 60, seconds become whole minutes. A zero day count leaves
		// its sum undivided, and that sum is 0 because no slot was added to it.
		if (divider!=0) {
			if (usableNbrDaysCount!=0) totalSum = totalSum / (usableNbrDaysCount*divider);
			if (usableNbrDays!=0) usableSum = usableSum / (usableNbrDays*divider);
		}
		return totalSum+";"+usableSum+";";
	}

}
