/*
 * Keeps one shared pageManager that switches which page fragment is shown inside the main activity
 * and picks the options menu for that page. Callers ask for a numeric page id through
 * updateFragment or its overload and saved variants. The private updateFragment then finds or
 * creates the fragment and hides every fragment tagged with the MFPFragment_ prefix. It adds or
 * shows the target in one transaction, rebuilds the menu and notifies statistics and listeners.
 * State shared across calls includes the current, previous and saved page ids, the overload menu
 * flag, and per-page menu tables that setOverloadMenuId edits in place. getFragment,
 * getFragmentMenu and useOverloadMenuId dereference mMainActivity without a check, so
 * setMainActivity must have run before them.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.fragment.IFragment;
import jalrovo.musicFolderPlayer.display.fragment.browserFragment;
import jalrovo.musicFolderPlayer.display.fragment.equalizerFragment;
import jalrovo.musicFolderPlayer.display.fragment.favoriteFoldersFragment;
import jalrovo.musicFolderPlayer.display.fragment.favoriteSearchesFragment;
import jalrovo.musicFolderPlayer.display.fragment.newSearchFragment;
import jalrovo.musicFolderPlayer.display.fragment.playerGroupFragment;
import jalrovo.musicFolderPlayer.display.fragment.playlistsFragment;
import jalrovo.musicFolderPlayer.display.fragment.shakeFragment;
import jalrovo.musicFolderPlayer.display.fragment.sleepTimerFragment;
import jalrovo.musicFolderPlayer.framework.data.favorite.favoriteObject;
import jalrovo.musicFolderPlayer.framework.event.pageManagerEvents;
import jalrovo.musicFolderPlayer.framework.tools.deviceDetector;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;

import java.util.ArrayList;
import java.util.List;

//Manager to handle fragments
public class pageManager
{
  // ---------------------------------------------------------------------------------------------------------------------
  // New + Get instance
  // ---------------------------------------------------------------------------------------------------------------------
  // Var
  private static pageManager mInstanceOfPageManager = null;
  // Get instance functions
  public static pageManager newInstance()
  {
    // The instance is created lazily on the first call, and every later call returns the same
    // object. getInstance returns null until this has run once.
    if (mInstanceOfPageManager == null)
    {
      mInstanceOfPageManager = new pageManager();
    }
    return mInstanceOfPageManager;
  }
  public static pageManager getInstance()
  {
    return mInstanceOfPageManager;
  }
  // ---------------------------------------------------------------------------------------------------------------------

  
  // ---------------------------------------------------------------------------------------------------------------------
  // Global vars
  // ---------------------------------------------------------------------------------------------------------------------
  public static int FRAGMENT_PLAYER = 0;
  /**
   * Page ids 0 to 9 pick the fragment class and the menu table, and also form the tag suffix; for
   * example FRAGMENT_BROWSER gives the tag MFPFragment_8. FRAGMENT_WHATS_NEW has neither a
   * fragment class nor a menu table in this class.
   */
  public static int FRAGMENT_FAVORITE_FOLDERS = 1;
  public static int FRAGMENT_FAVORITE_SEARCH = 2;
  public static int FRAGMENT_PLAYLISTS = 3;
  public static int FRAGMENT_EQUALIZER = 4;
  public static int FRAGMENT_SLEEP_TIMER = 5;
  public static int FRAGMENT_SHAKE = 6;
  public static int FRAGMENT_WHATS_NEW = 7;
  public static int FRAGMENT_BROWSER = 8;
  public static int FRAGMENT_NEW_SEARCH = 9;
  
  // Listener
  private ArrayList<pageManagerEvents> listenerPageManager;
  private String TAG = "page manager";
  // Main activity
  public mp3PlayerActivity mMainActivity = null;
  public boolean mMainActivityDisplayed = false;
  // Fragments prefix tag
  private String MFPFragmentTag = "MFPFragment_";
  // Fragment menu management
  private boolean mUseOverloadMenu = false;
  // Fragment menus ids
  private int[] playerFragmentMenuIds = {R.menu.menuplayer,R.menu.menuplayer_land,R.menu.menuplayer_land,R.menu.menuplayer_land};
  /**
   * Each menu table has four slots: 0 and 1 hold the normal menus, 2 and 3 the overload menus.
   * getFragmentMenu uses slot 1 or 3 when the device reports orientation 0 and is a phone, and
   * slot 0 or 2 otherwise. A 0 in slot 2 or 3 means there is no overload menu, so the normal slot
   * is used. setOverloadMenuId writes slots 2 and 3 of these arrays directly.
   */
  private int[] favoriteFoldersFragmentMenuIds = {R.menu.menufavoritesfolder,R.menu.menufavoritesfolder,0,0};
  private int[] browserFragmentMenuIds = {R.menu.menubrowser,R.menu.menubrowser, R.menu.menubrowser_folder_up,R.menu.menubrowser_folder_up};
  private int[] favoriteSearchFragmentMenuIds = {R.menu.menusearch,R.menu.menusearch,0,0};
  private int[] newSearchFragmentMenuIds = {R.menu.menusearchnew,R.menu.menusearchnew,R.menu.menusearchnotnew, R.menu.menusearchnotnew};
  private int[] playlistsFragmentMenuIds = {R.menu.menuplaylist,R.menu.menuplaylist,R.menu.menuplaylist_no_add, R.menu.menuplaylist_no_add};
  private int[] equalizerFragmentMenuIds = {R.menu.menuequalizer,R.menu.menuequalizer,0,0};
  private int[] sleepTimerFragmentMenuIds = {R.menu.menusleeptimer,R.menu.menusleeptimer,R.menu.menusleeptimer,R.menu.menusleeptimer};
  private int[] shakeFragmentMenuIds = {R.menu.menushake,R.menu.menushake,R.menu.menushake, R.menu.menushake};
  // Current fragment id
  private IFragment mCurrentFragment = null;
  /**
   * -1 means no page is shown. setMainActivity, removeAllFragments and a failed transaction all
   * reset it to -1.
   */
  public int mCurrentFragmentId = -1;
  private int mSavedFragmentId = -1;
  private boolean mSavedOverloadMenu = false;
  /**
   * The previous id and flag are set only when a transaction replaces a page that was already
   * shown.
   */
  private int mPreviousFragmentId = -1;
  private boolean mPreviousOverloadMenu = false;
  // ---------------------------------------------------------------------------------------------------------------------
   
   
  // ---------------------------------------------------------------------------------------------------------------------
  // Get Previous fragment
  // ---------------------------------------------------------------------------------------------------------------------
  public int getPreviousFragmentId()
  {
    // Returns -1 until one page has been replaced by another, and again after setMainActivity or
    // removeAllFragments.
    return mPreviousFragmentId;
  }
  public int getSavedFragmentId()
  {
    // Neither setMainActivity nor removeAllFragments resets this. It holds the last page id set by
    // a transaction, or -1 if none has been set yet.
    return mSavedFragmentId;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Get fragment menu
  // ---------------------------------------------------------------------------------------------------------------------
  public int getFragmentMenu(int newFragmentId)
  {
    int fragmentMenuId = R.menu.menuplayer;
    int[] tabMenuIds = getMenuIdsTab(newFragmentId);
    // Pages without a table (FRAGMENT_WHATS_NEW, -1 or any other id) fall back to the player menu.
    if (tabMenuIds == null)
    {
      fragmentMenuId = R.menu.menuplayer; 
    }
    else
    {
      // On regarde l'état en portrait/paysage du telephone
      if (deviceDetector.getOrientation(mMainActivity) == 0 && deviceDetector.isPhone(mMainActivity.getWindowManager().getDefaultDisplay()))
      {
        // Example: for the browser table with mUseOverloadMenu true on a phone at orientation 0,
        // slot 3 gives menubrowser_folder_up; with the flag false, slot 1 gives menubrowser. For
        // favorite folders slot 3 is 0, so slot 1 is used even when the flag is set.
        if (mUseOverloadMenu && tabMenuIds[3] != 0)
        {
          fragmentMenuId = tabMenuIds[3];
        }
        else
        {
          fragmentMenuId = tabMenuIds[1];
        }
      }
      else
      {
        // The same choice, between slots 2 and 0, applies to any other orientation or to a device
        // that is not a phone.
        if (mUseOverloadMenu && tabMenuIds[2] != 0)
        {
          fragmentMenuId = tabMenuIds[2];
        }
        else
        {
          fragmentMenuId = tabMenuIds[0];
        }
      }
    }
     
    return fragmentMenuId;
  }
   
  // ---------------------------------------------------------------------------------------------------------------------
  // Set specific menu ids for fragments
  // ---------------------------------------------------------------------------------------------------------------------
  public void setOverloadMenuId(int fragmentId, int menuId, int menuIdLandscape)
  {
    // Precondition: fragmentId must have a menu table. For FRAGMENT_WHATS_NEW or an unknown id,
    // getMenuIdsTab returns null and the writes below throw NullPointerException. The new ids stay
    // in the shared table and affect every later getFragmentMenu call for that page; passing 0
    // turns an overload slot off.
    int[] tabMenuIds = getMenuIdsTab(fragmentId);
    tabMenuIds[2] = menuId;
    tabMenuIds[3] = menuIdLandscape;
     
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
   
  // ---------------------------------------------------------------------------------------------------------------------
  // Use overload menu ids for all fragments
  // ---------------------------------------------------------------------------------------------------------------------
  public void useOverloadMenuId(boolean overload)
  {
    // Changes the flag for the current page without a transaction, then rebuilds the options menu.
    // The next updateFragment overwrites this flag with its own argument.
    mUseOverloadMenu = overload;
     
    mMainActivity.supportInvalidateOptionsMenu();
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Get menu ids depending on the fragment
  // ---------------------------------------------------------------------------------------------------------------------
  private int[] getMenuIdsTab(int newFragmentId)
  {
    // Each check is a separate if. The stored array itself is returned, not a copy, so a caller
    // that writes into it changes the table.
    int[] tabMenuIds = null;
    if (newFragmentId == FRAGMENT_PLAYER)
    {
      tabMenuIds = playerFragmentMenuIds;
    }
    if (newFragmentId == FRAGMENT_FAVORITE_FOLDERS)
    {
      tabMenuIds = favoriteFoldersFragmentMenuIds;
    } 
    if (newFragmentId == FRAGMENT_BROWSER)
    {
      tabMenuIds = browserFragmentMenuIds;
    }     
    if (newFragmentId == FRAGMENT_FAVORITE_SEARCH)
    {
      tabMenuIds = favoriteSearchFragmentMenuIds;
    } 
    if (newFragmentId == FRAGMENT_NEW_SEARCH)
    {
      tabMenuIds = newSearchFragmentMenuIds;
    }
    if (newFragmentId == FRAGMENT_PLAYLISTS)
    {
      tabMenuIds = playlistsFragmentMenuIds;
    }
    if (newFragmentId == FRAGMENT_EQUALIZER)
    {
      tabMenuIds = equalizerFragmentMenuIds;
    } 
    if (newFragmentId == FRAGMENT_SLEEP_TIMER)
    {
      tabMenuIds = sleepTimerFragmentMenuIds;
    }
    if (newFragmentId == FRAGMENT_SHAKE)
    {
      tabMenuIds = shakeFragmentMenuIds;
    }    
    return tabMenuIds;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Get fragment object depending on its id
  // ---------------------------------------------------------------------------------------------------------------------
  public IFragment getFragment(int newFragmentId)
  {
    IFragment newFragment = null;
    // mMainActivity must be non-null here.
    FragmentManager fm = mMainActivity.getSupportFragmentManager();
     
    // A fragment already added under MFPFragment_ plus the id, for example MFPFragment_3 for
    // playlists, is reused. Only when none exists is a new instance made, and that instance is not
    // added to the manager yet.
    Fragment f = fm.findFragmentByTag(MFPFragmentTag + newFragmentId);
 
    if (f != null)
    {
      newFragment = (IFragment) f;
    }
    else if (newFragmentId == FRAGMENT_PLAYER)
    {
      newFragment = new playerGroupFragment();
    }
    else if (newFragmentId == FRAGMENT_BROWSER)
    {
      newFragment = new browserFragment();
    }
    else if (newFragmentId == FRAGMENT_FAVORITE_FOLDERS)
    {
      newFragment = new favoriteFoldersFragment();
    }     
    else if (newFragmentId == FRAGMENT_FAVORITE_SEARCH)
    {
      newFragment = new favoriteSearchesFragment();
    }
    else if (newFragmentId == FRAGMENT_NEW_SEARCH)
    {
      newFragment = new newSearchFragment();
    }
    else if (newFragmentId == FRAGMENT_PLAYLISTS)
    {
      newFragment = new playlistsFragment();
    }
    else if (newFragmentId == FRAGMENT_EQUALIZER)
    {
      newFragment = new equalizerFragment();
    }
    else if (newFragmentId == FRAGMENT_SLEEP_TIMER)
    {
      newFragment = new sleepTimerFragment();
    }
    else if (newFragmentId == FRAGMENT_SHAKE)
    {
      newFragment = new shakeFragment();
    }    
    
    // Null for FRAGMENT_WHATS_NEW, -1 or an unknown id when no tagged fragment exists.
    return newFragment;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Update displayed fragment
  // ---------------------------------------------------------------------------------------------------------------------
  public boolean updateFragment(int newFragmentId, boolean updateMenu)
  {
    // Logs the request, then switches using the normal menus. The result is true only when a
    // transaction was committed.
    logManager.getInstance().trace(TAG, "Update fragment NORMAL " + newFragmentId + " " + updateMenu);
    return updateFragment(newFragmentId, updateMenu, false);
  }
  // ---------------------------------------------------------------------------------------------------------------------
  public boolean updateFragmentWithOverloadMenu(int newFragmentId, boolean updateMenu)
  {
    logManager.getInstance().trace(TAG, "Update fragment OVERLOAD " + newFragmentId + " " + updateMenu);
    return updateFragment(newFragmentId, updateMenu, true);
  }
  // ---------------------------------------------------------------------------------------------------------------------
  public boolean updateFragmentWithSaved()
  {
    logManager.getInstance().trace(TAG, "Update fragment SAVED " + mSavedFragmentId + " " + mSavedOverloadMenu);
    // Restores the last page with the overload flag it was shown with. If no page was ever shown
    // the id is -1; that equals a current id of -1, so false is returned and nothing is shown.
    return updateFragment(mSavedFragmentId, true, mSavedOverloadMenu);
  }
  // ---------------------------------------------------------------------------------------------------------------------
  private boolean updateFragment(int newFragmentId, boolean updateMenu, boolean useOverloadMenu)
  {
    boolean res = true;
    // without main activity we can't update anything
    if (mMainActivity == null)
    {
      logManager.getInstance().trace(TAG, "Main activity is null !!!");
      // Nothing else is touched, so the current, previous and saved ids keep their old values.
      res = false;
    }
    else
    {
      // If we want to show the search page we need to check if there is any existing search first
      // If not, redirect to new search screen
      if (newFragmentId == FRAGMENT_FAVORITE_SEARCH)
      {   
        dataManager dm = dataManager.getInstance();
        // The redirect happens only when the data manager and both services exist. Otherwise the
        // search page is shown even when no searches are stored.
        if (dm != null && dm.mMediaPlayerService != null && dm.mMainStorageService != null)
        {
          ArrayList<favoriteObject> searchList = databaseManager.getInstance().getSearches();
          if (searchList.size() == 0)
          {
            // Clears the pending search request before the target becomes FRAGMENT_NEW_SEARCH.
            dm.mMainStorageService.mNextSearchRequest = "";
            newFragmentId = FRAGMENT_NEW_SEARCH;
          }
        }
      }
 
      // No update needed
      if (newFragmentId == mCurrentFragmentId)
      {
        // Same page requested: no transaction is made. The menu is rebuilt only if updateMenu is
        // set, onShow and the change event are repeated, and false is returned. When both ids are
        // -1, nothing at all happens.
        logManager.getInstance().trace(TAG, "newFragmentId == mCurrentFragmentId. update menu only ? " + updateMenu);
        if (mCurrentFragmentId != -1 && updateMenu)
        {
          mMainActivity.supportInvalidateOptionsMenu();
        }
        if (mCurrentFragmentId != -1)
        {
          logManager.getInstance().trace(TAG, "updateFragment -> newFragmentId == mCurrentFragmentId -> mCurrentFragment.onShow(); sendEventFragmentChanged()");
          mCurrentFragment.onShow();
          sendEventFragmentChanged();
        }
        res = false;
      }
      // Update needed
      else
      {
        // Find fragment object
        IFragment newFragment = getFragment(newFragmentId);
                  
        // The fragment is found or created before this block. An IllegalStateException here resets
        // only the current page; the previous, saved and overload values already written by that
        // point keep their new values.
        try 
        {
          // Init fragment transaction
          FragmentManager fm = mMainActivity.getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();

          // Hide our fragments and call onHide on them
          List<Fragment> list = fm.getFragments();
          // Every fragment whose tag contains MFPFragment_ gets onHide and is hidden, including
          // the target if it already exists; the target is shown again and gets onShow further
          // down. Each tagged fragment must implement IFragment, or the cast throws
          // ClassCastException.
          if (list != null)
          {
            for (int n = 0; n < list.size(); ++n)
            {
              if (list.get(n) != null)
              {
                Fragment f = list.get(n);
                // On ne veut hider que les fragments, pas les boites de dialogue qu'on avait souvent dans la liste
                String fragmentTag = f.getTag();
                if (fragmentTag != null && fragmentTag.contains(MFPFragmentTag))
                {
                  ((IFragment)f).onHide();
                  ft.hide(f);
                }
              }
            }
          }
                
          if (mCurrentFragmentId != -1)
          {
            // The flag stored here is this call's argument, not the flag the outgoing page was
            // using.
            mPreviousFragmentId = mCurrentFragmentId;
            mPreviousOverloadMenu = useOverloadMenu;
          }
            
          // On sauvegarde la version du menu utilisé
          mUseOverloadMenu = useOverloadMenu;
            
          // Update current fragment object and id
          if (newFragmentId != -1)
          {
            // The saved id and flag follow every transaction that shows a page, so
            // updateFragmentWithSaved repeats the last one. An id with no fragment class, such as
            // FRAGMENT_WHATS_NEW, is still stored here while the page object is null.
            mCurrentFragmentId = newFragmentId;
            mCurrentFragment = newFragment;
            mSavedFragmentId = newFragmentId;
            mSavedOverloadMenu = useOverloadMenu;
          }
          else
          {
            // Reached when -1 is requested while a page is shown: every tagged fragment is hidden
            // and none is shown.
            mCurrentFragmentId = -1;
            mCurrentFragment = null;
          }
              
          // Add new fragment to manager, or show it if it is already there
          if (newFragment != null)
          {
            // A newly created fragment is added with its tag and gets no onShow call here. A
            // fragment that already exists is shown and told onShow.
            Fragment f = fm.findFragmentByTag(MFPFragmentTag + newFragmentId);
            if (f == null)
            {
              logManager.getInstance().trace(TAG, MFPFragmentTag + newFragmentId + " not found, ADD it on " + mMainActivity.toString());
              ft.add(R.id.content_frame, (Fragment)newFragment, MFPFragmentTag + newFragmentId);
            }
            else
            {
              logManager.getInstance().trace(TAG, MFPFragmentTag + newFragmentId + " found on " + mMainActivity.toString() + ", SHOW ");
              ft.show(f);
              ((IFragment)f).onShow();
            }
          }
     
          // On commit
          ft.commit();

          // On met à jour le menu
          mMainActivity.supportInvalidateOptionsMenu();
              
          // Send fragment changed event
          sendEventFragmentChanged();
        }
        catch(IllegalStateException e)
        {
          // current fragment not managed anymore...
          mCurrentFragment = null;
          // Android's commit throws this once the activity has saved its state. The page then
          // counts as not shown, so the next request runs a full transaction.
          mCurrentFragmentId = -1;
          res = false;
        }          
      }
    }
     
    // Return true if we changed fragment
    return res;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Close all fragments to kill them
  // ---------------------------------------------------------------------------------------------------------------------
  public void removeAllFragments()
  {
    // Without an activity, nothing changes.
    if (mMainActivity != null)
    {
      try
      {
        // Init fragment transaction
        FragmentManager fm = mMainActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
          
        // Remove all our fragments from manager
        List<Fragment> list = fm.getFragments();
        // Only tagged fragments are removed; any other fragments in the manager, such as dialogs,
        // stay.
        if (list != null)
        {
          for (int n = 0; n < list.size(); ++n)
          {
            if (list.get(n) != null)
            {
              String fragmentTag = list.get(n).getTag();
              // On ne veut supprimer que les fragments, pas les boites de dialogue qu'on avait souvent dans la liste
              if (fragmentTag != null && fragmentTag.contains(MFPFragmentTag))
              {
                ft.remove(list.get(n));
              }
            }
          }
        }
          
        // On commit
        ft.commit();
          
        // remove currents
        mCurrentFragment = null;
        // Current and previous are reset, but the saved id and flag are kept so
        // updateFragmentWithSaved can bring the last page back. If the transaction throws, these
        // fields are left unchanged.
        mCurrentFragmentId = -1;
        mPreviousFragmentId = -1;
        mPreviousOverloadMenu = false;
      }
      catch(IllegalStateException e)
      {
      }  
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Force Hide/Show in all fragments
  // ---------------------------------------------------------------------------------------------------------------------
  public void callOnShowInFragments(int[] tab, Fragment mainFragment)
  {
    // Each id in tab is looked up in mainFragment's child fragment manager, so mainFragment must
    // be non-null; the hide method below searches the activity's manager instead. Ids with no
    // fragment are skipped, and each fragment found must implement IFragment.
    if (mMainActivity != null)
    {
      FragmentManager fm = mainFragment.getChildFragmentManager();
      for (int n = 0; n < tab.length; ++n)
      {
        IFragment f = (IFragment)fm.findFragmentById(tab[n]);
        if (f != null)
        {
          f.onShow();
        }
      }
    }
  }
  /**
   * Guarded only by the mMainActivity check; tab must not be null.
   */
  public void callOnHideInFragments(int[] tab)
  {
    if (mMainActivity != null)
    {
      FragmentManager fm = mMainActivity.getSupportFragmentManager();
      for (int n = 0; n < tab.length; ++n)
      {
        IFragment f = (IFragment)fm.findFragmentById(tab[n]);
        if (f != null)
        {
          f.onHide();
        }
      }        
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------
   
  // ---------------------------------------------------------------------------------------------------------------------
  // Menu management on the current fragment
  // ---------------------------------------------------------------------------------------------------------------------
  public boolean optionsItemSelected(MenuItem item)
  {
    // Returns false when no page object is current, for example after setMainActivity,
    // removeAllFragments or a failed transaction.
    if (mCurrentFragment != null)
    {
      return mCurrentFragment.optionsItemSelected(item);
    }
    else
    {
      return false;
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Set main activity reference
  // ---------------------------------------------------------------------------------------------------------------------
  public void setMainActivity(mp3PlayerActivity act)
  {
    logManager.getInstance().trace(TAG, "MAIN ACTIVITY is new");
    // Clearing current and previous makes the next updateFragment, even for the same id, run a
    // full transaction. The saved id, saved flag and mUseOverloadMenu are kept.
    mMainActivity = act;
    // On ne recharge pas par defaut playerPageFragment parce qu'il est possible qu'un autre fragment soit demandé
    mCurrentFragment = null;
    mCurrentFragmentId = -1;
    mPreviousFragmentId = -1;
    mPreviousOverloadMenu = false;
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Listener for fragment changed
  // ---------------------------------------------------------------------------------------------------------------------  
  public void registerPageManagerListener(pageManagerEvents listener)
  {
    // The list is created on first use. Duplicates are not checked, so a listener registered twice
    // receives each event twice.
    if (listenerPageManager == null)
    {
      listenerPageManager = new ArrayList<pageManagerEvents>();
    }
    listenerPageManager.add(listener);
  }
  public void unregisterPageManagerListener(pageManagerEvents listener)
  {
    if (listenerPageManager != null)
    {
      // ArrayList.remove drops only the first matching entry.
      listenerPageManager.remove(listener);
    }
  }    
  private void sendEventFragmentChanged()
  {
    // Listeners are notified only inside this check, so when no statisticsManager instance exists,
    // no listener hears about the change.
    if (statisticsManager.getInstance() != null)
    {
      // Only five pages have counters; the other page ids update no statistics.
      if (mCurrentFragmentId == FRAGMENT_PLAYER)
      {
        statisticsManager.getInstance().incrementNbrDisplayScreenPlayer();
      }
      if (mCurrentFragmentId == FRAGMENT_BROWSER)
      {
        statisticsManager.getInstance().incrementNbrDisplayScreenBrowser();
      }    
      if (mCurrentFragmentId == FRAGMENT_FAVORITE_SEARCH)
      {
        statisticsManager.getInstance().incrementNbrDisplayScreenSearch();
      } 
      if (mCurrentFragmentId == FRAGMENT_PLAYLISTS)
      {
        statisticsManager.getInstance().incrementNbrDisplayScreenPlaylist();
      }
      if (mCurrentFragmentId == FRAGMENT_EQUALIZER)
      {
        statisticsManager.getInstance().incrementNbrDisplayScreenEqualizer();
      }
      
      if (listenerPageManager != null)
      {
        // Listeners are called in the order they were registered.
        for (int n = 0; n < listenerPageManager.size(); ++n)
        {
          listenerPageManager.get(n).onFragmentChanged();
        }
      }
    }    
  }  
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Key down management
  // ---------------------------------------------------------------------------------------------------------------------  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (mCurrentFragment != null)
    {
      // Key events go only to the current page object.
      return mCurrentFragment.onKeyDown(keyCode, event);
    }
    else
    {
      return false;
    }
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // Splash screen messages
  // ---------------------------------------------------------------------------------------------------------------------  
  public void setSplashScreenMessage(int msg)
  {
    if (mMainActivity != null)
    {
      mMainActivity.setSplashScreenMessage(msg);
    }
  }
  public void displaySplashScreenMessageIfNeeded()
  {
    dataManager mDataManager = dataManager.getInstance();
    // dataManager.getInstance() must be non-null here. The starting-service message is shown while
    // data is still loading; otherwise -1 is passed to the activity.
    if (!mDataManager.areAllDatasLoaded())
    {
      setSplashScreenMessage(R.string.startingService);
    }
    else
    {
      setSplashScreenMessage(-1);
    }        
  }
  // ---------------------------------------------------------------------------------------------------------------------
     
     
  // ---------------------------------------------------------------------------------------------------------------------
  // stop application
  // ---------------------------------------------------------------------------------------------------------------------
  public void stopApplication()
  {
    if (mMainActivity != null)
    {
      // finish is requested first, then System.exit(0) ends the process at once, even when no
      // activity is set.
      mMainActivity.finish();
    }
    System.exit(0);
  }
  // ---------------------------------------------------------------------------------------------------------------------

}
