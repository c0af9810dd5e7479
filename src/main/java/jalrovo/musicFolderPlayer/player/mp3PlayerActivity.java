/*
 * Main screen of the music player, and the one that starts the app. onCreate rebuilds any missing
 * singleton managers and applies the stored theme and fullscreen flag. If dataManager already
 * reports everything loaded, initDatas shows the screen at once; otherwise it posts initLoad,
 * which creates the database, statistics, billing and services on a looper thread. When all
 * services report bound, onAllServicesStartedAndBinded builds the drawer and selects the player
 * page through pageManager. The activity then listens for player, storage, page, help and billing
 * events, and turns them into action bar titles and colors, lock-screen flags or the help overlay.
 */
package jalrovo.musicFolderPlayer.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bastionsdk.android.Bastion;
import com.bastionsdk.android.BastionOfferListener;
import com.bastionsdk.android.Feature;
import com.bastionsdk.android.Offer;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.display.activity.whatsNewActivity;
import jalrovo.musicFolderPlayer.display.adapter.sideMenuAdapter;
import jalrovo.musicFolderPlayer.display.fragment.helpFragment;
import jalrovo.musicFolderPlayer.framework.data.mediafile.mediaFileObject;
import jalrovo.musicFolderPlayer.framework.data.sidemenu.sideMenuObject;
import jalrovo.musicFolderPlayer.framework.event.billingEvents;
import jalrovo.musicFolderPlayer.framework.event.bindingEvents;
import jalrovo.musicFolderPlayer.framework.event.helpEvents;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.event.mountStorageEvents;
import jalrovo.musicFolderPlayer.framework.event.pageManagerEvents;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.databaseManager;
import jalrovo.musicFolderPlayer.framework.managers.logManager;
import jalrovo.musicFolderPlayer.framework.managers.pageManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.framework.managers.statisticsManager;
import jalrovo.musicFolderPlayer.framework.tools.ErrorReporter;
import jalrovo.musicFolderPlayer.framework.tools.deviceDetector;

import java.util.ArrayList;

/*-------------------------------------------------------------------- mp3PlayerActivity Class -----------------------------------------------------------------------*/
/**
 *
 * Cette classe est le point d'entrée pour l'application ! La plus importante !
 *
 */
public class mp3PlayerActivity extends ActionBarActivity implements mediaPlayerServiceEvents, bindingEvents, mountStorageEvents, pageManagerEvents, helpEvents, billingEvents, BastionOfferListener {

    /**
     * Tag passed to every logManager trace call made by this activity.
     */
    private String TAG = "player activity";
    /**
     * Cached dataManager singleton. resumeApp fills it, so resumeApp must run before any other
     * code touches this field; onCreate and onResume therefore call it first.
     */
    private dataManager mDataManager;
    /**
     * Background thread that creates the managers and starts the services; null when the data
     * was already loaded at creation.
     */
    private Thread mWorkingThread = null;
    // layout
    private DrawerLayout mDrawerLayout;
    /**
     * Stays null when the layout has no R.id.drawer_layout (the isTablet case). That is why
     * selectItem and the other drawer code check mDrawerLayout or mDrawerToggle before using it.
     */
    private ListView mDrawerList;
    /**
     * Drawer entries in display order. A drawer position doubles as a pageManager fragment id, so
     * selectItem and updateActionBarTitles index this list with fragment ids. The whats-new entry,
     * when present, is always the last one.
     */
    private ArrayList<sideMenuObject> mDrawerMenuItems;
    /**
     * Adapter over mDrawerMenuItems; onResume calls notifyDataSetChanged on it after removing the
     * whats-new entry.
     */
    private sideMenuAdapter mSideMenuAdapter;
    
    /**
     * Thin view that updateActionBarColors paints with the same color as the action bar; it may be
     * missing from the layout, hence the null check there.
     */
    private View mSeparator;
    
    /**
     * Created only when a drawer layout exists, so onOptionsItemSelected, onPostCreate and
     * onConfigurationChanged all test it for null.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title shown while the drawer is open; initScreen sets it to the activity title.
     */
    private CharSequence mDrawerTitle;
    /**
     * Page title that updateActionBarTitles computes and onDrawerClosed puts back.
     */
    private CharSequence mTitle;
    /**
     * Subtitle paired with mTitle; it is empty except on the player page, where it holds the
     * artist.
     */
    private CharSequence mSubtitle;
    
    // tasks
    private Handler mHandlerLoad  = new Handler();
    /**
     * Runs initLoad on the UI thread. initDatas removes any pending copy before posting it, so
     * only one load can be queued.
     */
    private Runnable mTaskLoad  = 
        new Runnable() { 
            public void run() {
            	logManager.getInstance().trace(TAG, "mHandlerLoad ");
                initLoad();
            }
        };
        
    private Handler mHandlerCheck  = new Handler();
    /**
     * Hides the splash screen (-1) and then lets ErrorReporter check for stored errors. initScreen
     * posts it 400 ms after building the screen.
     */
    private Runnable mTaskCheck  = 
            new Runnable() { 
                public void run() {
                	setSplashScreenMessage(-1);
                	ErrorReporter.getInstance().CheckErrorAndSendMessage(mp3PlayerActivity.this);
                }
            };            
    
    /**
     * Theme id in effect when onCreate ran. validateScreenUI compares it with the current
     * graphicTheme to detect a change that needs a restart.
     */
    private int currentThemeDisplayed = 0;
    /**
     * Last LayerDrawable built by changeActionBarColor, used as the start of the next cross-fade;
     * it stays null until the first color is applied.
     */
    private Drawable oldBackground = null;
    /**
     * Main-thread handler that runs the animation steps requested by drawableCallback.
     */
    private final Handler handler = new Handler();
    
    /**
     * Used only below JELLY_BEAN_MR1. Each invalidation of a transition drawable sets that
     * drawable again as the action bar background, so every frame of the fade reaches the bar.
     */
    private Drawable.Callback drawableCallback = new Drawable.Callback() {
      @Override
      public void invalidateDrawable(Drawable who) {
        getSupportActionBar().setBackgroundDrawable(who);
      }
      @Override
      public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // The drawable supplies an absolute uptime in "when", so postAtTime is used rather than
        // postDelayed.
        handler.postAtTime(what, when);
      }
      @Override
      public void unscheduleDrawable(Drawable who, Runnable what) {
        handler.removeCallbacks(what);
      }
    };
    
    // help dialog
    private Handler mHandlerFirstHelpPlayer  = new Handler();
	/**
	 * Retries onShowHelp when a fragment commit failed; onShowHelp posts it 250 ms later.
	 */
	private Runnable mTaskFirstHelpPlayer  =  new Runnable() { public void run() {onShowHelp();} };

	// bastion
	@Override
    protected void onStart() {
        super.onStart();
        // Passes this activity as the BastionOfferListener, which is how onRedeemOffer gets
        // called.
        Bastion.onStart(this, this);    
    }     
	@Override
    protected void onNewIntent(Intent intent) {
        // Gives Bastion the new intent before the normal activity handling.
        Bastion.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }            
    @Override
    public void onRedeemOffer(Offer offer) {
    	// Offers are ignored once the app counts as paid. Within an offer, only the feature
    	// reference "APP_FOR_FREE" unlocks anything: it sets the paid flag, refreshes ads through
    	// updateAdd, stores both preferences and shows the popup. If several such features arrive
    	// in one offer, the block runs for each, but the popup still appears at most once.
    	if (!dataManager.getInstance().isPaidApplication) {
	        for (Feature feature : offer.getFeatures()) {
	        	String featureRef = feature.getReference();
	        	logManager.getInstance().trace("BASTION LIB", "Bastion lib has given the feature " + featureRef);
	        	
	        	if (featureRef.equals("APP_FOR_FREE")) {
	        		dataManager dm = dataManager.getInstance();
	        		dm.isPaidApplication = true;
	        		dm.updateAdd();
	        		// Written to preferences so the unlock outlives this process;
	        		// loadPreferencesDatas presumably reads it back at the next start.
	        		preferenceManager.getInstance().setBooleanPreference("isPaidApplication", true);
	        		preferenceManager.getInstance().setPreference("bastion", "unlocked");
	        		showBastionPopup();
	        	}
	        }
    	}
    }
    /**
     * Shows the "free app" popup at most once per install. Any Error or Exception while building
     * the dialog is swallowed, so a failure here never reaches the Bastion callback.
     */
    public void showBastionPopup() {
    	try {
			if (!preferenceManager.getInstance().getBooleanPreference("bastionpopupshown", false)) {
				// The flag is stored before the dialog is built, so a dialog that fails to show is
				// not retried later.
				preferenceManager.getInstance().setBooleanPreference("bastionpopupshown", true);
				
				final Dialog dialog = new Dialog(this);
	            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            dialog.setContentView(R.layout.app_gratis_popup);
	            
	            Button dialogButton = (Button) dialog.findViewById(R.id.close);
	             // The close button only dismisses the dialog; nothing else is recorded.
	             dialogButton.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {
	                     dialog.dismiss();
	                 }
	             });
	            
	            dialog.show();
			}
    	} catch(Error e) {
			// nothing
		} catch(Exception e) {
			// nothing
		}
    }
    
    /*---------------------------------------------------------- LIFE CYCLE -----------------------------------------------------------------------------------*/
	@Override
    protected void onCreate(Bundle _savedInstanceState) {
        // The order matters here. Managers are restored first, then preferences are loaded. Theme
        // and fullscreen are applied before setContentView so the layout inflates with them.
        // pageManager gets this activity before initDatas, which may start fragment work.
        super.onCreate(_savedInstanceState);
		// Must come before the trace call, because resumeApp creates logManager when it is
		// missing.
		resumeApp();
		logManager.getInstance().trace(TAG, "onCREATE ");
		// prepare preference manager for datas
		preferenceManager.newInstance(getApplicationContext());
		// init datamanager for theme settings
		mDataManager.loadPreferencesDatas();
		// check for new theme
		mDataManager.invalidateScreenUI = true;
		// Recorded before validateScreenUI runs. Both values are equal at this point, so a fresh
		// creation never shows the restart dialog.
		currentThemeDisplayed = mDataManager.graphicTheme;
		// Setting invalidateScreenUI just above forces validateScreenUI to apply the fullscreen
		// flag and the theme now.
		validateScreenUI();
		setContentView(R.layout.activity_main);
		
		// manage fragments
		pageManager.getInstance().setMainActivity(this);
		
		// Either queues the background load or, when data is already there, builds the screen
		// directly.
		initDatas();
    }

	// RESUME APP
	@Override
    protected void onResume() {
        // Nothing is shown here until all data is loaded; during the first load the player page is
        // selected later, by onAllServicesStartedAndBinded. Once loaded, three cases apply: a
        // current fragment (refresh it), a saved fragment id (restore it), or neither (open the
        // player).
        super.onResume();
		logManager.getInstance().trace(TAG, "onRESUME ");
		// Recreates the singletons if any getInstance returned null, for example when the activity
		// returns after its managers were gone.
		resumeApp();
		pageManager.getInstance().mMainActivityDisplayed = true;
		if (mDataManager.areAllDatasLoaded() && pageManager.getInstance().mCurrentFragmentId != -1) {
			// hides wahts new menu !
			if (mDrawerMenuItems != null && mSideMenuAdapter != null) {
				// "hidewhatsnew" is set outside this file. Once it is true, the drawer entry and
				// the menu item are dropped on the next resume.
				if (preferenceManager.getInstance().getBooleanPreference("hidewhatsnew", false)) {
					// size-1 equals FRAGMENT_WHATS_NEW only while the whats-new entry sits at the
					// end. After it is removed, the size drops and the test fails, so later
					// resumes never remove a real page entry.
					if (mDrawerMenuItems.size() - 1 == pageManager.FRAGMENT_WHATS_NEW) {
						mDrawerMenuItems.remove(pageManager.FRAGMENT_WHATS_NEW);
						mSideMenuAdapter.notifyDataSetChanged();
						
					}
					// Rebuilds the options menu so that onCreateOptionsMenu hides the whats_new
					// item.
					supportInvalidateOptionsMenu();
				}
			}
			// Reapplies the colors and titles of the page that is already current.
			onFragmentChanged();
		} else if (mDataManager.areAllDatasLoaded() &&  pageManager.getInstance().getSavedFragmentId() != -1) {
			// Asks pageManager to bring back its saved fragment.
			pageManager.getInstance().updateFragmentWithSaved();
		} else if (mDataManager.areAllDatasLoaded()) { // si rien n'a ete cree on affiche le player quand meme
			selectItem(pageManager.FRAGMENT_PLAYER);
		} 
    }
	/**
	 * Each manager is created only when its getInstance returns null, so calling this on every
	 * onCreate and onResume keeps existing instances. logManager comes first so that the managers
	 * created after it can already log.
	 */
	private void resumeApp() {
		// resume heavy creations
		if (logManager.getInstance() == null) {
			logManager.newInstance(getApplicationContext());	
		}
		if (dataManager.getInstance() == null) {
			dataManager.newInstance(getApplicationContext());
		}
		if (pageManager.getInstance() == null) {
			pageManager.newInstance();
		}
		if (mDataManager == null) {
			mDataManager = dataManager.getInstance();
		}
	}
	
	// PAUSE APP
	@Override
	protected void onPause() {
		super.onPause();
		logManager.getInstance().trace(TAG, "on PAUSE ");
		// pageManager reads this flag to know whether the main activity is in the foreground.
		pageManager.getInstance().mMainActivityDisplayed = false;
		// statisticsManager is created on the loading thread, so it can still be null if the
		// activity pauses before initLoad reaches it.
		if (statisticsManager.getInstance() != null) {
			statisticsManager.getInstance().getStatsResume();
		}
	}
	
	/**
	 * Fragments are removed before super.onStop; pageManager recreates them on the next resume
	 * through onFragmentChanged or updateFragmentWithSaved.
	 */
	@Override
	protected void onStop() {
		Bastion.onStop(this);
		pageManager.getInstance().removeAllFragments();
		super.onStop();
		logManager.getInstance().trace(TAG, "on STOP ");
	}
	
	/**
	 * Drops the view references and detaches this activity from the managers, which outlive it as
	 * singletons.
	 */
	@Override
    protected void onDestroy() {
		super.onDestroy();
		logManager.getInstance().trace(TAG, "on DESTROY ");

		mDrawerLayout = null;
		mDrawerList = null;
		mDrawerToggle = null;
		mSeparator = null;

        // Removes this activity from the managers that were given "this" in registerListeners, and
        // clears pageManager's reference to it.
        unregisterListeners();
        
		Bastion.onDestroy(this);

	}
	
	/*---------------------------------------------------------- long lasting operations -----------------------------------------------------------------------------------*/
	private void initDatas() {
		// Chooses between the first-start path (splash message, then the delayed background load)
		// and the path where data is already loaded (hide splash, register listeners, build the
		// screen).
		if (!mDataManager.areAllDatasLoaded()) {
			logManager.getInstance().trace(TAG, "initDataManager : initDatas ");
			// init not created stuff
			setSplashScreenMessage(R.string.startingService);
			mHandlerLoad.removeCallbacks(mTaskLoad);
			// 500 ms lets the splash text with R.string.startingService be laid out before loading
			// begins.
			mHandlerLoad.postDelayed(mTaskLoad, 500);
		} else {
			// nothing is starting, all is already created : just show the screen
			setSplashScreenMessage(-1);
			// Listeners are registered before initScreen here. On the loading path, initLoad
			// registers them instead, before the services start.
			registerListeners();
			initScreen();
			// A true result means billing shows the app as bought, so the ads are refreshed
			// through updateAdd.
			if (mDataManager.startBillingSetup()) { // start billing manager and refresh menu if the app is already bought
				dataManager.getInstance().updateAdd();
			}
		}
	}
	/**
	 * Runs all loading on a separate thread. Looper.prepare lets code on that thread create
	 * Handlers. The order is: database, statistics, customer id, listeners, fonts, billing, and
	 * services last. Listeners are registered before the services start so this activity can
	 * receive onAllServicesStartedAndBinded. Looper.loop blocks, so the thread stays alive after
	 * loading finishes.
	 */
	private void initLoad() {
		mWorkingThread = new Thread("loadingTread") { 
			@Override public void run() {
				Looper.prepare();
		
				logManager.getInstance().trace(TAG, "initDataManager : SOMETHING IS NOT CREATED YET ");

				// create database (mandatory)
				databaseManager.newInstance(mp3PlayerActivity.this.getApplicationContext());
				
				// create statistics 
				statisticsManager.newInstance();
				
				// compute your id
				mDataManager.computeCustomerId();
				
				// registering listeners
				registerListeners();
				
				// load fonts
				mDataManager.loadFonts();
				// create billing helper			
				mDataManager.initBillingManager();
				// Same billing check as in initDatas, but run on the loading thread.
				if (mDataManager.startBillingSetup()) { // start billing manager and refresh menu if the app is already bought
					dataManager.getInstance().updateAdd();
				}
				// start services
				mDataManager.registerAndStartAllServices(mp3PlayerActivity.this);
				// Keeps serving messages posted to this thread's looper; the thread does not end
				// by itself.
				Looper.loop();
			}
		};  
		mWorkingThread.start();  
	}

	// ENREGISTREMENT DES RECEIVER AUPRES DU DATAMANAGER
	private void registerListeners() {
		// Headset, Bluetooth headset and screen listeners are registered without this activity;
		// the other five take it as the event target.
		mDataManager.registerHeadsetListener();
		mDataManager.registerBluetoothHeadsetListener();
		mDataManager.registerScreenListener();
		mDataManager.registerBillingListener( this);
		mDataManager.registerHelpEventsListener(this);
		pageManager.getInstance().registerPageManagerListener(this);
		mDataManager.registerMediaPlayerServiceListener(this);
		mDataManager.registerMountStorageListener(this);
	}	
	/**
	 * pageManager may already be null by onDestroy, so it is checked before use.
	 */
	private void unregisterListeners() {
		logManager.getInstance().trace(TAG, "unregisterListeners");
		mDataManager.unregisterBillingListener(this);
		mDataManager.unregisterHelpEventsListener(this);

		if (pageManager.getInstance() != null) {
			pageManager.getInstance().unregisterPageManagerListener(this);
			pageManager.getInstance().setMainActivity(null);
		}
		mDataManager.unregisterMediaPlayerServiceListener(this);
		mDataManager.unregisterMountStorageListener(this);
		
	}

	
	/*---------------------------------------------------------- initialisation ----------------------------------------------------------------------------------*/

	private void initScreen() {
		// Builds the drawer and action bar. It runs both from initDatas and from
		// onAllServicesStartedAndBinded. The absence of R.id.drawer_layout sets isTablet to true,
		// and then no drawer, adapter or toggle is created.
		logManager.getInstance().trace(TAG, "initscreen begin");
		// etape : initialisation
		mTitle = mDrawerTitle = getTitle();
		// Start with no subtitle until updateActionBarTitles fills one in.
		mSubtitle = "";
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mSeparator = findViewById(R.id.separator);
		// Having the drawer layout is what marks a phone layout; isTablet is written here on every
		// call.
		if (mDrawerLayout != null) { // sinon on est sur un tablet
			mDataManager.isTablet = false;
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
	
			// Entries are added in fragment-id order: player, files, search, playlists, equalizer,
			// sleep timer, shake. Reordering them would break selectItem and the title lookup.
			mDrawerMenuItems = new ArrayList<sideMenuObject>();
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.player , getResources().getString(R.string.side_menu_player)));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.folders , getResources().getString(R.string.side_menu_files)));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.search , getResources().getString(R.string.side_menu_search)));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.playlist , getResources().getString(R.string.side_menu_playlists)));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.equalizer, getResources().getString(R.string.side_menu_equalizer) ));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.sleep_timer , getResources().getString(R.string.side_menu_sleep_timer)));
			mDrawerMenuItems.add(new sideMenuObject(R.drawable.shake , getResources().getString(R.string.side_menu_shake)));
			
			// This call can also write preferences (see its doc comment), so the whats-new entry
			// appears again after each version change.
			if (shouldIDisplayWhatsNew()) {
				mDrawerMenuItems.add(new sideMenuObject(R.drawable.whats_new , getResources().getString(R.string.side_menu_whats_new)));
			}
	
			mSideMenuAdapter = new sideMenuAdapter(getApplicationContext(), getLayoutInflater(), R.layout.rowsidemenu, mDrawerMenuItems);
			mDrawerList.setAdapter(mSideMenuAdapter);
			// A click passes the row position straight to selectItem as a fragment id.
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	
			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  
						R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
				/** Called when a drawer has settled in a completely closed state. */
				public void onDrawerClosed(View view) {
					// Restores the page title that onDrawerOpened replaced, and rebuilds the menu
					// for the current page.
					getSupportActionBar().setTitle(mTitle);
					getSupportActionBar().setSubtitle(mSubtitle);
					supportInvalidateOptionsMenu();
				}	
				/** Called when a drawer has settled in a completely open state. */
				public void onDrawerOpened(View drawerView) {
					// While the drawer is open, the bar shows the activity title and no subtitle.
					getSupportActionBar().setTitle(mDrawerTitle);	
					getSupportActionBar().setSubtitle("");
				}
			};
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		} else {
			mDataManager.isTablet = true;
		}
		// The home button is enabled in both layouts. Without a drawer, onOptionsItemSelected
		// passes it on to pageManager.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// opens various popups
		mDataManager.popupTranslateIfNeeded();
		// Both popups decide for themselves whether to show; initScreen only asks them to check.
		mDataManager.popupRateIfNeeded();
		
		// additionnal init
		mDataManager.screenDensity = deviceDetector.getDensity(getWindowManager().getDefaultDisplay());
		
		logManager.getInstance().trace(TAG, "initscreen end");
		// Any pending check is removed first, so calling initScreen twice still leaves a single
		// check, 400 ms later.
		mHandlerCheck.removeCallbacks(mTaskCheck);
		mHandlerCheck.postDelayed(mTaskCheck, 400);
	}
	/**
	 * Has a side effect. When the stored "whatsnewversion" differs from the current one, it stores
	 * the current one and clears "hidewhatsnew", so each new version shows the entry again. On a
	 * first install nothing is stored yet: the current version is stored and the entry shows.
	 */
	private boolean shouldIDisplayWhatsNew() {
		// The first test compares the stored value against the default "", so an install that
		// never stored a version always counts as a new version.
		boolean displayed = false;
		if (!preferenceManager.getInstance().getPreference("whatsnewversion", "").equals(dataManager.whatsnewversion)) {
			preferenceManager.getInstance().setPreference("whatsnewversion", dataManager.whatsnewversion);
			preferenceManager.getInstance().setBooleanPreference("hidewhatsnew", false);
		}
		if (!preferenceManager.getInstance().getBooleanPreference("hidewhatsnew", false)) {
			displayed = true;
		}
		return displayed;
	}
	
	@Override
	protected void onResumeFragments() {
		// Runs validateScreenUI each time fragments resume, so a theme or fullscreen change
		// requested elsewhere (invalidateScreenUI = true) is applied on return.
		super.onResumeFragments();
		validateScreenUI();
	}
	/**
	 * Works once per request: the flag is cleared before anything else, so repeated calls do
	 * nothing until the flag is set again.
	 */
	private void validateScreenUI() {
		if (mDataManager.invalidateScreenUI) {
			mDataManager.invalidateScreenUI = false;
			if (dataManager.getInstance().fullscreenmode) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Theme value 1 selects the dark style; any other value selects the light one.
			if (mDataManager.graphicTheme == 1) {
				setTheme(R.style.Theme_DarkTheme);
			} else {
				setTheme(R.style.Theme_LightTheme);
			}

			// A theme that differs from the one drawn at onCreate needs a restart. The dialog
			// cannot be cancelled, and its only button stops playback and asks pageManager to stop
			// the application.
			if (currentThemeDisplayed != mDataManager.graphicTheme) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(mDataManager.mApplicationContext.getString(R.string.need_to_restart))
				       .setCancelable(false)
				       .setPositiveButton(mDataManager.mApplicationContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   mDataManager.mMediaPlayerService.stop();
				        	   pageManager.getInstance().stopApplication();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	// METHODES POUR LES OPTIONS MENUS
	// sur le onCreateOptions on inflate le menu en fonction de l'activité
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before loading finishes, only the default menu is used. After that, pageManager picks
		// the menu resource for the current fragment id. The whats_new item is hidden when
		// shouldIDisplayWhatsNew is false, which also means this method can update the
		// "whatsnewversion" preferences.
		logManager.getInstance().trace(TAG, "ON CREATION OPTION MENU ");
		// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        
        boolean result;
        if (!dataManager.getInstance().areAllDatasLoaded()) { // datas not loaded : default menu
        	result = super.onCreateOptionsMenu(menu);
        } else {
        	// inflate menu from resources
            inflater.inflate(pageManager.getInstance().getFragmentMenu(pageManager.getInstance().mCurrentFragmentId), menu);
            MenuItem item = menu.findItem(R.id.whats_new);
            if (item != null) {
            	if (!shouldIDisplayWhatsNew()) {
            		item.setVisible(false);
            	}
            }
        	result = super.onCreateOptionsMenu(menu);
        }
        return result;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		return super.onPrepareOptionsMenu(pMenu);
	}
	/**
	 * Handling order: the drawer toggle first, then the help overlay, then pageManager, then the
	 * default handling. While help is shown (newHelpFragment not null), every item returns false,
	 * so menu actions are ignored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
		 if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
	            return true;
	     }
         if (mDataManager.newHelpFragment != null) {	
	         return false;
	     }
		boolean result = true;
		// the helper is not active
		if (!pageManager.getInstance().optionsItemSelected(item)) {
			// Reached only when pageManager does not handle the item.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	// METHODES POUR LES NAVIGATIONS DRAWER
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
	    /**
	     * Receives the clicked row's position and hands it to selectItem, which treats it as a
	     * fragment id.
	     */
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        selectItem(position);
	    }
	}
	/**
	 * Turns a fragment id into navigation. Whats-new starts its own activity and does not change
	 * the page. The equalizer needs a bound service with all four audio effects and a paid app;
	 * otherwise the user gets an error alert or the developer page, and the current page stays.
	 * Any other id goes to pageManager.updateFragment.
	 */
	private void selectItem(int position) {
		if (dataManager.getInstance() != null) {
			// handle close and recent event
			if (mDrawerLayout != null) {
				// update selected item and title, then close the drawer
				mDrawerList.setItemChecked(position, true);
				// On a phone, the clicked row is checked and the drawer closes before the page
				// changes.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
			if (position == pageManager.FRAGMENT_WHATS_NEW) {
				this.startActivity(new Intent(this, whatsNewActivity.class));
			} else {
				if (position == pageManager.FRAGMENT_EQUALIZER) {
					// Any missing effect counts as "not supported": the alert is shown and the
					// page is not changed.
					if (mDataManager.mMediaPlayerService == null || 
							mDataManager.mMediaPlayerService.mEqualizer == null ||
							mDataManager.mMediaPlayerService.mBassBoost == null ||
							mDataManager.mMediaPlayerService.mVirtualizer == null ||
							mDataManager.mMediaPlayerService.mPresetReverb == null) {
						// not supported : exit
						mDataManager.alert(R.string.equalizer_error, "");
						return ;
					}
					if (!mDataManager.isPaidApplication) {
						mDataManager.aboutTheDevelopper();
						return;
					}
				}
				// call the page manager
				pageManager.getInstance().updateFragment(position, false);
			}
		}
	}
	/**
	 * Titles come from the drawer entry at the current fragment id. Ids past the end of the list
	 * borrow a label: the browser uses the favorite-folders label, and new search uses the
	 * favorite-search label. Any other id keeps the previous mTitle. On the player page the song's
	 * title and artist replace the label. Nothing happens without drawer items, so the no-drawer
	 * layout is never retitled here.
	 */
	public void updateActionBarTitles() {
		if (dataManager.getInstance() != null) {
			int currFragId = pageManager.getInstance().mCurrentFragmentId;
			if (mDrawerMenuItems != null && currFragId != -1) {
				// Example: with seven or eight entries, a FRAGMENT_BROWSER id larger than the list
				// size takes the else branch and gets its parent page's label.
				if (currFragId < mDrawerMenuItems.size()) {
					mTitle = mDrawerMenuItems.get(currFragId).label;
				} else {
					if (currFragId == pageManager.FRAGMENT_BROWSER) {
						mTitle = mDrawerMenuItems.get(pageManager.FRAGMENT_FAVORITE_FOLDERS).label;
					} else if (currFragId == pageManager.FRAGMENT_NEW_SEARCH) {
						mTitle = mDrawerMenuItems.get(pageManager.FRAGMENT_FAVORITE_SEARCH).label;
					}
				}
				mSubtitle = "";
				if (currFragId == pageManager.FRAGMENT_PLAYER) {
					mediaFileObject currentSong = mDataManager.mMediaPlayerService.getCurrentSong();
					// With no current song, the bar asks the user to select one and shows no
					// subtitle.
					if (currentSong == null) {
						mTitle = getString(R.string.selectASong);
						mSubtitle = "";
					} else {
						mTitle = currentSong.displayTitle;
						mSubtitle = currentSong.displayArtist;
					}
				}
				getSupportActionBar().setTitle(mTitle);
				getSupportActionBar().setSubtitle(mSubtitle);
			}
		}
	}
	
	 @Override
	 protected void onPostCreate(Bundle savedInstanceState) {
	     super.onPostCreate(savedInstanceState);
	     // Syncs the drawer indicator with the drawer's open or closed state once the activity has
	     // finished creating.
	     if (dataManager.getInstance() != null && mDrawerToggle != null) {
	    	 // Sync the toggle state after onRestoreInstanceState has occurred.
	    	 mDrawerToggle.syncState();
	     }
	 }
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     // Passes configuration changes on to the drawer toggle.
	     if (dataManager.getInstance() != null && mDrawerToggle != null) {
	    	 // Pass any configuration change to the drawer toggls
	    	 mDrawerToggle.onConfigurationChanged(newConfig);
	     }
	 }
	 
	 /*---------------------------------------------------------- COLOR CHANGES --------------------------------------------------------------------------*/

	/**
	 * 
	 * Change sthe color of the action bar
	 * 
	 */
	 private void updateActionBarColors() {
		 // Does nothing until data is loaded. The color starts from a default constant, and each
		 // fragment id with its own constant overrides it; pages sharing a family (folders and
		 // browser, the two searches) share one value. The player page uses one value on phones
		 // and another elsewhere. The separator gets the same color, the subtitle text is set to
		 // white, and the bar fades to the color.
		 if (mDataManager.areAllDatasLoaded()) {
			 int newColor = 0xff777777;
			 int currFragId = pageManager.getInstance().mCurrentFragmentId;
			 if (currFragId == pageManager.FRAGMENT_PLAYER) {
				 if (deviceDetector.isPhone(this.getWindowManager().getDefaultDisplay())) {
					newColor = 0x80040e12;
				 } else {
					 newColor = 0xff2093cd;
				 }
			 }
			 if (currFragId == pageManager.FRAGMENT_FAVORITE_FOLDERS) {
				 newColor = 0xff67bf74;
			 }
			 if (currFragId == pageManager.FRAGMENT_BROWSER) {
				 newColor = 0xff67bf74;
			 }
			 if (currFragId == pageManager.FRAGMENT_FAVORITE_SEARCH) {
				 newColor = 0xffad62a7;	 
			 }
			 if (currFragId == pageManager.FRAGMENT_NEW_SEARCH) {
				 newColor = 0xffad62a7;
			 }
			 if (currFragId == pageManager.FRAGMENT_PLAYLISTS) {
				 newColor = 0xfff9a43e;
			 }
			if (currFragId == pageManager.FRAGMENT_EQUALIZER) {
				newColor = 0xfff16364;
			}
			if (currFragId == pageManager.FRAGMENT_SLEEP_TIMER) {
				newColor = 0xffe3976d;
			}
			if (currFragId == pageManager.FRAGMENT_SHAKE) {
				newColor = 0xff4b44e0;
			}
			if (mSeparator != null) {
				mSeparator.setBackgroundColor(newColor);
			}
			// action bars subtitle
			TextView mActionBarSubTextView = (TextView)findViewById(Resources.getSystem().getIdentifier("action_bar_subtitle", "id", "android"));
			if (mActionBarSubTextView != null) {
				mActionBarSubTextView.setTextColor(Color.WHITE);
			}
			changeActionBarColor(newColor);
		 }
	 }
	  /**
	   * Layers the flat color under R.drawable.actionbar_bottom. The first call has nothing to
	   * fade from: from JELLY_BEAN_MR1 on the layer is set directly; below it, a transition from
	   * the layer to itself is started so drawableCallback applies it. Later calls cross-fade from
	   * oldBackground over 400 ms.
	   */
	  public void changeActionBarColor(int newColor) {
		    Drawable colorDrawable = new ColorDrawable(newColor);
		    Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
		    LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });

		    if (oldBackground == null) {

		      // no previous background
		      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    	  ld.setCallback(drawableCallback);
		          TransitionDrawable td = new TransitionDrawable(new Drawable[] { ld, ld });
		          td.setCallback(drawableCallback);
		          td.setCrossFadeEnabled(true);
		          // Both ends are the same layer, so this 20 ms transition changes nothing
		          // visible; its only effect is to trigger invalidations that drawableCallback
		          // turns into setBackgroundDrawable.
		          td.startTransition(20);
		      } else {
		        getSupportActionBar().setBackgroundDrawable(ld);
		      }
		    } else {
		      TransitionDrawable td = new TransitionDrawable(new Drawable[] { oldBackground, ld });

		      // pre-17 android versions : the drawable is applied through the callback
		      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        // Below JELLY_BEAN_MR1 the transition is not set as the background here; each of
		        // its invalidations goes through drawableCallback, which sets it.
		        td.setCallback(drawableCallback);
		      } else {
		        getSupportActionBar().setBackgroundDrawable(td);
		      }

		      td.setCrossFadeEnabled(true);
		      td.startTransition(400);
		    }
		    // Saved so the next call fades from this color instead of starting fresh.
		    oldBackground = ld;

		    // toggle the title to force the action bar to refresh its background
		    getSupportActionBar().setDisplayShowTitleEnabled(false);
		    getSupportActionBar().setDisplayShowTitleEnabled(true);
		  }


	/*---------------------------------------------------------- mediaPlayer events -----------------------------------------------------------------------------------*/
		
	// AU DEMARRAGE SI TOUS LES SERVICES SONT BIND OK
	@Override
	public void onAllServicesStartedAndBinded() {
		// The callback may arrive off the UI thread, so all view work is posted with
		// runOnUiThread; the synchronized block guards only the posting. The posted work builds
		// the screen, opens the player, starts sensors, shows first-time help and sends the
		// activation statistic.
		synchronized(this) {
			runOnUiThread (new Runnable (){
        		@Override public void run() {
        			// load player datas OK
        			logManager.getInstance().trace(TAG, "ALL SERVICES BIND DONE");
        			// init screen
        			initScreen();
        			// select player fragment
        			selectItem(pageManager.FRAGMENT_PLAYER);
        			
        			// sensoring (here mediaplayerserivceisbind is ok
        			mDataManager.registerSensorListener();
        			
        			// show first time help
        			mDataManager.showFirstTimeHelp("player", R.layout.help_player);
    				
        			// Sent after the player page is selected, on this successful start path only.
        			mDataManager.sendActivationStat(mp3PlayerActivity.this);
        			
        			// display glimmer view
        			if (preferenceManager.getInstance().getIntPreference("askedRate", 0) == 1) { // we have rated
        				// When askedRate is 1, whatsNewActivity opens once; the glimmerShown flag
        				// is stored before starting it, so the activity never opens a second time.
        				if (!preferenceManager.getInstance().getBooleanPreference("glimmerShown", false)) {
        					preferenceManager.getInstance().setBooleanPreference("glimmerShown", true);
        				
        					mp3PlayerActivity.this.startActivity(new Intent(mp3PlayerActivity.this, whatsNewActivity.class));
        				}
        			}
        		}
        	});
		}
 	}
	
	@Override
	public void onAllServicesStoppedAndUnbinded() {
		// Only logs the lost binding; no view or page state changes here.
		synchronized(this) {
			logManager.getInstance().trace(TAG, "MEDIA PLAYER SERVICE BIND LOST");
		}
	}
	
    /*---------------------------------------------------------- mountStorageEvents -----------------------------------------------------------------------------------*/
	/**
	 * demount
	 */
	@Override
	public void onMemoryUnavailable(int pMemoryType) {
		// The memory type is not used; any unmount shows the card-removed splash message through
		// pageManager.
		pageManager.getInstance().setSplashScreenMessage(R.string.sdcardRemoved);
	}
	@Override
	public void onMemoryAvailable(int pMemoryType) {
		// pageManager decides whether a splash message is still needed once memory is back.
		pageManager.getInstance().displaySplashScreenMessageIfNeeded();
	}
	
    /*---------------------------------------------------------- mediaPlayerServiceEvents -----------------------------------------------------------------------------------*/
	/**
	 * shows the activity over the lock screen while playing
	 */
	@Override
	public void onPlayMedia() {
		// Clearing before adding reapplies FLAG_SHOW_WHEN_LOCKED even when it is already set, so
		// the window shows over the lock screen while music plays.
		Window win = getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		
	}
	@Override
	public void onSongChanged() {
		// Titles change only on the player page, because other pages take their title from the
		// drawer label.
		if (pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_PLAYER) {
			updateActionBarTitles();
		}
	}
	
	@Override
	public void onPauseMedia() {
		// Pausing or stopping removes the lock-screen flag set by onPlayMedia.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	@Override
	public void onStopMedia() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	@Override
	public void onPlaylistChanged() {
		if (pageManager.getInstance().mCurrentFragmentId == pageManager.FRAGMENT_PLAYER) {
			updateActionBarTitles();
		}
		// A playlist change can make a splash message necessary or unnecessary, so pageManager is
		// asked to recheck.
		pageManager.getInstance().displaySplashScreenMessageIfNeeded();
	}
	
    /*---------------------------------------------------------- CHANGEMENT DE FRAGMENT -----------------------------------------------------------------------------------*/
    /**
     * lorsque le fragment est change
     */
    @Override
	public void onFragmentChanged() {
		// Colors are set before titles; both read pageManager.mCurrentFragmentId, so this must run
		// after pageManager has updated it.
		logManager.getInstance().trace(TAG, "ON FRAGMENTS CHANGED !!!!"); // normalement a destroy on retire l'event 
		// update action bar colors
		updateActionBarColors();
			
		// update action bar titles
		updateActionBarTitles();
	}
    
    /*---------------------------------------------------------- KEY EVENTS -----------------------------------------------------------------------------------*/
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down events are offered to pageManager first. Whatever pageManager returns, the
		// event still goes to super.dispatchKeyEvent, which later calls onKeyDown.
		logManager.getInstance().trace(TAG, "dispatchKeyEvent " + event.getAction()  + "    " + event.isLongPress());

		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (!pageManager.getInstance().onKeyDown(KeyEvent.KEYCODE_BACK, event)) {
					return super.dispatchKeyEvent(event);
				}
			}
		}	
		return super.dispatchKeyEvent(event);
	}
    
    /**
     * While help is shown, any key only hides it and returns false. Other keys except Back go to
     * pageManager first. Keys still unhandled fall through to the switch: Back returns true, which
     * stops the default finish, and playback keys drive the media service.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
    	logManager.getInstance().trace(TAG, "onKeyDown " + event.getAction()  + "    " + event.isLongPress());

    	if (mDataManager.newHelpFragment != null) {
	    	onHideHelp();
	    } else if (keyCode != KeyEvent.KEYCODE_BACK && pageManager.getInstance().onKeyDown(keyCode, event)) { // avant de faire la moindre operation, on passe par le manager
			// key catched
			result = true;
		} else {
	        logManager.getInstance().trace(TAG, "Key pressed = " + keyCode);
	
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_BACK:
	                return true;

	            case KeyEvent.KEYCODE_HEADSETHOOK:
	                // Every playback case requires loaded data and a non-empty queue. Otherwise it
	                // returns the default handling from super.onKeyDown, so key presses work
	                // normally before anything is queued.
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    mDataManager.mMediaPlayerService.togglePlayPause();
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            case KeyEvent.KEYCODE_CALL:
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	            case KeyEvent.KEYCODE_SPACE:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    // Simply toggle play / pause
	                    mDataManager.mMediaPlayerService.togglePlayPause();
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	                
	            case KeyEvent.KEYCODE_MEDIA_NEXT:
	            case KeyEvent.KEYCODE_DPAD_DOWN:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    mDataManager.mMediaPlayerService.next(false);
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
	            case KeyEvent.KEYCODE_DPAD_UP:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    mDataManager.mMediaPlayerService.prev();
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            case KeyEvent.KEYCODE_MEDIA_STOP:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    mDataManager.mMediaPlayerService.stop();
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    // DPAD_LEFT seeks by -5000 and DPAD_RIGHT by +5000, both in seekRelative's
	                    // own unit.
	                    mDataManager.mMediaPlayerService.seekRelative(-5000);
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	                if (mDataManager.areAllDatasLoaded() && mDataManager.mMediaPlayerService.mQueueList.size() > 0) {
	                    mDataManager.mMediaPlayerService.seekRelative(5000);
	                } else {
	                    return super.onKeyDown(keyCode, event);
	                }
	                break;
	
	            default:
	                break;
	        }
	        // After a handled playback key, or for an unlisted key, the result still comes from
	        // super.onKeyDown.
	        result = super.onKeyDown(keyCode, event);
		}
    	
        return result;
    }
    
	/*---------------------------------------------------------- BILLING -----------------------------------------------------------------------------------*/
	@Override
	public void onPaidAppStatusChanged() {
		// The thank-you alert appears only once per install, and only when the app is paid; the
		// "thanks" flag is stored before the alert is shown.
		if (mDataManager.isPaidApplication) {
			if (preferenceManager.getInstance().getBooleanPreference("thanks", false) == false) {
				preferenceManager.getInstance().setBooleanPreference("thanks", true);
				mDataManager.alert(R.string.thanks_title, "");
			}
		}
		
	}
	
	/*---------------------------------------------------------- HELP -----------------------------------------------------------------------------------*/
	@Override
	public void onShowHelp() {
		// hadle if fragment is already active => remove the runnable !
		mHandlerFirstHelpPlayer.removeCallbacks(mTaskFirstHelpPlayer);

    	// Any pending retry is cancelled first, then a new help fragment goes into
    	// R.id.help_layout. newHelpFragment being non-null is the "help visible" flag that
    	// onKeyDown and onOptionsItemSelected check. commit throws IllegalStateException when
    	// called after the activity has saved its state; in that case the flag is reset and the
    	// show is retried 250 ms later.
    	mDataManager.newHelpFragment = new helpFragment();
    	try {
			FragmentManager fm = getSupportFragmentManager();
	    	fm.beginTransaction().replace(R.id.help_layout, mDataManager.newHelpFragment).commit();
    	} catch(IllegalStateException e) {
    		mDataManager.newHelpFragment = null;
    		mHandlerFirstHelpPlayer.postDelayed(mTaskFirstHelpPlayer, 250);
    		
    	}
	}
	/**
	 * Replaces the help fragment with an empty Fragment. commitAllowingStateLoss lets this run
	 * after state is saved, when a key event arrives during help. The flag and any pending retry
	 * are cleared only if the replacement succeeds.
	 */
	@Override
	public void onHideHelp() {
		// this can occurs when in help, if you receive key event, there is still a key listener on the events !
		try {
			FragmentManager fm = getSupportFragmentManager();
		    fm.beginTransaction().replace(R.id.help_layout, new Fragment()).commitAllowingStateLoss ();
			mDataManager.newHelpFragment = null;
			mHandlerFirstHelpPlayer.removeCallbacks(mTaskFirstHelpPlayer);
		} catch(IllegalStateException e) {
			// ignored
		} 
	}
	
	/**
	 * -1 hides the splash layout. Any other value must be a string resource id, which is shown as
	 * the message.
	 */
	public void setSplashScreenMessage(int msg) {
		if (msg == -1) {
			findViewById(R.id.splash_layout).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.splash_layout).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.message_txt)).setText(getString(msg));
		}
	}
}
