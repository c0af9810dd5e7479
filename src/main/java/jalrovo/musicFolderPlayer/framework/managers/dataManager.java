/*
 * Keeps one process-wide object that holds the settings, fonts and paid state, owns the
 * connections to the player and storage services, and passes events from those services, the
 * broadcast receivers and the shake detector on to lists of listeners. Callers create it once with
 * newInstance, then call registerAndStartAllServices, which starts and binds both services; each
 * connection callback ends in onServiceBound, and whichever service binds second triggers a single
 * onAllServicesStartedAndBinded. The player service takes one listener, mMediaRelay, which hands
 * each event to every registered listener and then refreshes the home-screen widgets. Dialogs and
 * activity launches use the main activity that pageManager holds, and fall back to the application
 * context when there is none.
 */
package jalrovo.musicFolderPlayer.framework.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import jalrovo.musicFolderPlayer.R;
import jalrovo.musicFolderPlayer.mfpBigWidget;
import jalrovo.musicFolderPlayer.mfpWidget;
import jalrovo.musicFolderPlayer.buy.promoView;
import jalrovo.musicFolderPlayer.buy.promoViewEvents;
import jalrovo.musicFolderPlayer.display.activity.paymentIntroduceActivity;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.bluetoothHeadsetPlugReceiver;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.headsetPlugReceiver;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.mainStorageReciever;
import jalrovo.musicFolderPlayer.framework.broadcastreciever.screenReciever;
import jalrovo.musicFolderPlayer.framework.event.billingEvents;
import jalrovo.musicFolderPlayer.framework.event.bindingEvents;
import jalrovo.musicFolderPlayer.framework.event.datasetEvents;
import jalrovo.musicFolderPlayer.framework.event.helpEvents;
import jalrovo.musicFolderPlayer.framework.event.mediaPlayerServiceEvents;
import jalrovo.musicFolderPlayer.framework.event.mountStorageEvents;
import jalrovo.musicFolderPlayer.framework.event.screenEvents;
import jalrovo.musicFolderPlayer.framework.event.sensorEvents;
import jalrovo.musicFolderPlayer.framework.service.mainStorageService;
import jalrovo.musicFolderPlayer.framework.service.mediaPlayerService;
import jalrovo.musicFolderPlayer.framework.tools.ErrorReporter;
import jalrovo.musicFolderPlayer.framework.tools.googleImages;
import jalrovo.musicFolderPlayer.framework.tools.shakeDetector;
import jalrovo.musicFolderPlayer.framework.tools.tools;
import jalrovo.musicFolderPlayer.stubs.billingHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Process-wide state of the app: settings, fonts, paid state, the two bound services, and the
 * relays that hand the services' and receivers' events to every registered listener.
 */
public class dataManager
{
	/**
	 * Log tag for every trace call made in this class.
	 */
	private static String TAG = "dataManager";
	/**
	 * Assigned only by newInstance, so getInstance returns null until the first newInstance call.
	 */
	private static dataManager mInstanceOfDataManager;

	public static boolean DEV_MODE = false;
	/**
	 * Also begins the subject line of the translation e-mail that askTranslation builds.
	 */
	public static String appName = "MusicFolderPlayer";
	public static String version = "1.0";
	public static String whatsnewversion = "1.0";

	/**
	 * Used for services, receivers, assets, toasts and activity launches when no main activity is
	 * held, and kept for as long as the singleton exists.
	 */
	public Context mApplicationContext;

	// services
	public mediaPlayerService mMediaPlayerService;
	/**
	 * Non-null once the storage connection fires; onServiceBound uses this to tell that the
	 * storage half is bound.
	 */
	public mainStorageService mMainStorageService;
	/**
	 * Set to true only at the end of the player's onServiceConnected, after the service has been
	 * created, relayed and given its queue.
	 */
	public boolean mMediaPlayerServiceBinded = false;
	/**
	 * Volatile so that areAllDatasLoaded, called from any thread, sees the write; it becomes true
	 * once, and the shown code never sets it back to false.
	 */
	private volatile boolean mAllDatasLoaded = false;
	/**
	 * The activity passed to registerAndStartAllServices; a later call replaces it, and it is told
	 * both when the services bind and when either one disconnects.
	 */
	private bindingEvents mBindingListener;

	// tools
	public googleImages mGoogleImages;
	/**
	 * Null until registerSensorListener builds it.
	 */
	public shakeDetector mShakeDetector;
	/**
	 * Created by initBillingManager, which must run before payTheApp because payTheApp calls this
	 * helper directly.
	 */
	public billingHelper mHelper;
	/**
	 * Updated by the screen callbacks; read by the shake relay when shaking is limited to
	 * screen-off.
	 */
	private boolean mScreenOff = false;
	/**
	 * Stays empty until computeCustomerId runs; sendActivationStat logs whatever value it holds at
	 * that time.
	 */
	private String mCustomerId = "";
	/**
	 * Ensures popupRateIfNeeded adds only one start per process, however many times it is called.
	 */
	private boolean mStartCounted = false;

	// settings
	public boolean fullscreenmode = false;
	/**
	 * The initial values in this group serve as first-run defaults, because loadPreferencesDatas
	 * passes the current field value as the fallback for each key.
	 */
	public int graphicTheme = 0;
	public int controlsMode = 0;
	public boolean isImageDownloadAllowed = false;
	public boolean isSetFromTag = true;
	public boolean isMusicPlayedWhenPlugHeadset = false;
	public boolean isKeepNotification = false;
	public boolean isShakeDetectionEnabled = false;
	public boolean isShakeDetectionOnlyScreenOff = false;
	/**
	 * Also set by setPaid, which saves it under the same preference key so the next load keeps it.
	 */
	public boolean isPaidApplication = false;
	public boolean invalidateScreenUI = false;
	public boolean isTablet = false;
	public float screenDensity = 1f;
	public String errorContentToSend = null;

	// fonts
	public Typeface textFontThin;
	public Typeface textFontLight;
	public Typeface textFontRegular;
	public Typeface textFontItalic;

	// help
	public Fragment newHelpFragment;
	/**
	 * showFirstTimeHelp sets the layout and the preference key of the requested help before
	 * listeners are told; hideHelp clears only the layout.
	 */
	public int mHelpLayout = 0;
	public String mHelpTag = "";

	// the in-app products, in the order of the buttons of paymentChooseActivity
	private static final String[] PRODUCTS = {"coffee", "pie", "gas", "salad", "beer", "cinema"};
	/**
	 * Request code passed to the purchase flow for every product.
	 */
	private static final int PURCHASE_REQUEST = 10001;

	// listeners
	private ArrayList<mediaPlayerServiceEvents> mMediaPlayerServiceListeners = new ArrayList<mediaPlayerServiceEvents>();
	private ArrayList<screenEvents> mScreenListeners = new ArrayList<screenEvents>();
	private ArrayList<datasetEvents> mBrowserListeners = new ArrayList<datasetEvents>();
	private ArrayList<mountStorageEvents> mMountStorageListeners = new ArrayList<mountStorageEvents>();
	private ArrayList<sensorEvents> mSensorListeners = new ArrayList<sensorEvents>();
	private ArrayList<helpEvents> mHelpListeners = new ArrayList<helpEvents>();
	private ArrayList<billingEvents> mBillingListeners = new ArrayList<billingEvents>();

	// receivers
	private headsetPlugReceiver mHeadsetPlugReceiver;
	private bluetoothHeadsetPlugReceiver mBluetoothHeadsetPlugReceiver;
	private screenReciever mScreenReciever;
	private mainStorageReciever mMainStorageReciever;

	/**
	 * Bound to the main looper so that work posted by updateAdd runs on the UI thread, whatever
	 * thread calls it.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Only the first call uses its argument; every later call returns the existing instance
	 * unchanged.
	 */
	public static dataManager newInstance(Context applicationContext)
	{
		if (mInstanceOfDataManager == null)
			mInstanceOfDataManager = new dataManager(applicationContext);
		return mInstanceOfDataManager;
	}
	public static dataManager getInstance()
	{
		return mInstanceOfDataManager;
	}
	private dataManager(Context applicationContext)
	{
		mApplicationContext = applicationContext;
		// installs the crash recorder as early as the process allows
		ErrorReporter.getInstance();
	}

	/*------------------------------------------------ settings ------------------------------------------------*/
	/**
	 * Reads the settings under the keys their screens write; runs on every activity creation.
	 */
	public void loadPreferencesDatas()
	{
		// An absent key keeps the field's current value, which may be the initial default or a
		// value set earlier in this process, for example by setPaid.
		preferenceManager pm = preferenceManager.getInstance();
		fullscreenmode = pm.getBooleanPreference("fullscreenmode", fullscreenmode);
		graphicTheme = pm.getIntPreference("graphicTheme", graphicTheme);
		controlsMode = pm.getIntPreference("controlsMode", controlsMode);
		isImageDownloadAllowed = pm.getBooleanPreference("isImageDownloadAllowed", isImageDownloadAllowed);
		isSetFromTag = pm.getBooleanPreference("isSetFromTag", isSetFromTag);
		isMusicPlayedWhenPlugHeadset = pm.getBooleanPreference("isMusicPlayedWhenPlugHeadset", isMusicPlayedWhenPlugHeadset);
		isKeepNotification = pm.getBooleanPreference("isKeepNotification", isKeepNotification);
		isShakeDetectionEnabled = pm.getBooleanPreference("isShakeDetectionEnabled", isShakeDetectionEnabled);
		isShakeDetectionOnlyScreenOff = pm.getBooleanPreference("isShakeDetectionOnlyScreenOff", isShakeDetectionOnlyScreenOff);
		isPaidApplication = pm.getBooleanPreference("isPaidApplication", isPaidApplication);
	}

	public void loadFonts()
	{
		// Each call builds four new Typeface objects and replaces the previous ones.
		textFontThin = Typeface.createFromAsset(mApplicationContext.getAssets(), "fonts/Roboto-Thin.ttf");
		textFontLight = Typeface.createFromAsset(mApplicationContext.getAssets(), "fonts/Roboto-Light.ttf");
		textFontRegular = Typeface.createFromAsset(mApplicationContext.getAssets(), "fonts/Roboto-Regular.ttf");
		textFontItalic = Typeface.createFromAsset(mApplicationContext.getAssets(), "fonts/Roboto-Italic.ttf");
	}

	/*------------------------------------------------ services ------------------------------------------------*/
	public boolean areAllDatasLoaded()
	{
		// True from the moment both services are bound, and stays true afterwards.
		return mAllDatasLoaded;
	}

	/**
	 * Starts and binds the player and the storage services. Once both are bound, the player is
	 * created, relayed, given its sound effects and the saved queue, and the activity is told.
	 */
	public void registerAndStartAllServices(bindingEvents activity)
	{
		// Stored before binding because the connection callbacks arrive later and look up the
		// listener here.
		mBindingListener = activity;
		Intent player = new Intent(mApplicationContext, mediaPlayerService.class);
		// Starting the service before binding keeps it running when the last client unbinds,
		// because a started service runs until it is stopped.
		mApplicationContext.startService(player);
		mApplicationContext.bindService(player, mPlayerConnection, Context.BIND_AUTO_CREATE);
		Intent storage = new Intent(mApplicationContext, mainStorageService.class);
		mApplicationContext.startService(storage);
		mApplicationContext.bindService(storage, mStorageConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mPlayerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			logManager.getInstance().trace(TAG, "media player service bound");
			// The cast works only because the service runs in the same process and returns its
			// local binder.
			mediaPlayerService service = ((mediaPlayerService.MyBinderPlayer) binder).getService();
			// The order matters: the service is created before it gets the relay, the effects and
			// the saved queue.
			service.createService();
			service.registerMediaPlayerServiceListenerForDataManager(mMediaRelay);
			// The effects are stored as a single string under "soundFX"; an empty string is passed
			// when none were ever saved.
			service.setFXFromString(preferenceManager.getInstance().getPreference("soundFX", ""));
			mMediaPlayerService = service;
			service.enqueueDefaultPlaylist(databaseManager.getInstance().getPlaylist(databaseManager.DEFAULT_PLAYLIST));
			// Set just before onServiceBound so that the both-bound test can pass only once the
			// queue has been handed to the service.
			mMediaPlayerServiceBinded = true;
			onServiceBound();
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// mAllDatasLoaded stays true, so a later reconnect does not call
			// onAllServicesStartedAndBinded again.
			mMediaPlayerServiceBinded = false;
			if (mBindingListener != null)
				mBindingListener.onAllServicesStoppedAndUnbinded();
		}
	};

	private ServiceConnection mStorageConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			logManager.getInstance().trace(TAG, "main storage service bound");
			mMainStorageService = ((mainStorageService.MyBinderStorage) binder).getService();
			// The null check prevents the receiver from being registered a second time if the
			// storage service reconnects.
			if (mMainStorageReciever == null)
			{
				mMainStorageReciever = new mainStorageReciever();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
				filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				// The media intents carry file URIs, and a filter with no data scheme matches only
				// intents that carry no data, so without this line none of them would arrive.
				filter.addDataScheme("file");
				mApplicationContext.registerReceiver(mMainStorageReciever, filter);
			}
			onServiceBound();
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Unlike the player callback, this leaves mMainStorageService set.
			if (mBindingListener != null)
				mBindingListener.onAllServicesStoppedAndUnbinded();
		}
	};

	private void onServiceBound()
	{
		// Both connections call this method. For example, if storage binds first, the player flag
		// is still false and nothing happens; when the player binds, both parts are present and
		// the activity is told. The last test makes sure that happens only once.
		if (mMediaPlayerServiceBinded && mMainStorageService != null && !mAllDatasLoaded)
		{
			mAllDatasLoaded = true;
			if (mBindingListener != null)
				mBindingListener.onAllServicesStartedAndBinded();
		}
	}

	/**
	 * The service takes one listener: this relay hands each event to every registered listener
	 * and refreshes the widgets.
	 */
	private mediaPlayerServiceEvents mMediaRelay = new mediaPlayerServiceEvents()
	{
		@Override
		public void onPlaylistChanged()
		{
			// The loop runs over a copy, so a listener can unregister itself during the callback
			// without causing a ConcurrentModificationException; the other relays below do the
			// same.
			for (mediaPlayerServiceEvents l : new ArrayList<mediaPlayerServiceEvents>(mMediaPlayerServiceListeners))
				l.onPlaylistChanged();
			// Every one of the five relayed events ends with a widget refresh, which happens after
			// the listeners have run.
			updateWidget();
		}
		@Override
		public void onSongChanged()
		{
			for (mediaPlayerServiceEvents l : new ArrayList<mediaPlayerServiceEvents>(mMediaPlayerServiceListeners))
				l.onSongChanged();
			updateWidget();
		}
		@Override
		public void onPlayMedia()
		{
			for (mediaPlayerServiceEvents l : new ArrayList<mediaPlayerServiceEvents>(mMediaPlayerServiceListeners))
				l.onPlayMedia();
			updateWidget();
		}
		@Override
		public void onPauseMedia()
		{
			for (mediaPlayerServiceEvents l : new ArrayList<mediaPlayerServiceEvents>(mMediaPlayerServiceListeners))
				l.onPauseMedia();
			updateWidget();
		}
		@Override
		public void onStopMedia()
		{
			for (mediaPlayerServiceEvents l : new ArrayList<mediaPlayerServiceEvents>(mMediaPlayerServiceListeners))
				l.onStopMedia();
			updateWidget();
		}
	};

	/*------------------------------------------------ listeners ------------------------------------------------*/
	private static <T> void addListener(ArrayList<T> list, T listener)
	{
		// contains compares with equals, so registering the same listener twice stores it once,
		// and a single unregister removes it.
		if (!list.contains(listener))
			list.add(listener);
	}

	public void registerMediaPlayerServiceListener(mediaPlayerServiceEvents listener) { addListener(mMediaPlayerServiceListeners, listener); }
	/**
	 * Removing a listener that is not in the list does nothing.
	 */
	public void unregisterMediaPlayerServiceListener(mediaPlayerServiceEvents listener) { mMediaPlayerServiceListeners.remove(listener); }
	public void registerScreenEventsListener(screenEvents listener) { addListener(mScreenListeners, listener); }
	public void unregisterScreenEventsListener(screenEvents listener) { mScreenListeners.remove(listener); }
	public void registerBrowserListener(datasetEvents listener) { addListener(mBrowserListeners, listener); }
	public void unregisterBrowserListener(datasetEvents listener) { mBrowserListeners.remove(listener); }
	public void registerMountStorageListener(mountStorageEvents listener) { addListener(mMountStorageListeners, listener); }
	public void unregisterMountStorageListener(mountStorageEvents listener) { mMountStorageListeners.remove(listener); }
	public void registerSensorEventsListener(sensorEvents listener) { addListener(mSensorListeners, listener); }
	public void unregisterSensorEventsListener(sensorEvents listener) { mSensorListeners.remove(listener); }
	public void registerHelpEventsListener(helpEvents listener) { addListener(mHelpListeners, listener); }
	public void unregisterHelpEventsListener(helpEvents listener) { mHelpListeners.remove(listener); }
	public void registerBillingListener(billingEvents listener) { addListener(mBillingListeners, listener); }
	public void unregisterBillingListener(billingEvents listener) { mBillingListeners.remove(listener); }

	/**
	 * Fired by the storage service when the content or selection of its folder list changes.
	 */
	public void sendDatasetChanged()
	{
		// Listeners run on the thread of the caller, which is the storage service's thread.
		for (datasetEvents l : new ArrayList<datasetEvents>(mBrowserListeners))
			l.onDatasetChanged();
	}
	public void sendMemoryAvailable(int pMemoryType)
	{
		// The memory type is passed through unchanged; the storage service sends the main-storage
		// type.
		for (mountStorageEvents l : new ArrayList<mountStorageEvents>(mMountStorageListeners))
			l.onMemoryAvailable(pMemoryType);
	}
	public void sendMemoryUnavailable(int pMemoryType)
	{
		for (mountStorageEvents l : new ArrayList<mountStorageEvents>(mMountStorageListeners))
			l.onMemoryUnavailable(pMemoryType);
	}

	/*------------------------------------------------ receivers ------------------------------------------------*/
	public void registerHeadsetListener()
	{
		if (mHeadsetPlugReceiver == null)
		{
			mHeadsetPlugReceiver = new headsetPlugReceiver();
			mApplicationContext.registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
	}
	public void registerBluetoothHeadsetListener()
	{
		if (mBluetoothHeadsetPlugReceiver == null)
		{
			mBluetoothHeadsetPlugReceiver = new bluetoothHeadsetPlugReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			// One below the system's highest priority, so this receiver comes before most others
			// in the ordered delivery of media-button broadcasts.
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
			mApplicationContext.registerReceiver(mBluetoothHeadsetPlugReceiver, filter);
		}
	}
	public void registerScreenListener()
	{
		if (mScreenReciever == null)
		{
			mScreenReciever = new screenReciever();
			// Screen on and off broadcasts reach only receivers registered at runtime, which is
			// why these three actions are registered here rather than in the manifest.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			mApplicationContext.registerReceiver(mScreenReciever, filter);
		}
	}

	public void onScreenOff()
	{
		// Set before listeners and the shake relay read it; the service is then given the detector
		// again.
		mScreenOff = true;
		mMediaPlayerService.redoRegisterSensorListener(mShakeDetector);
		for (screenEvents l : new ArrayList<screenEvents>(mScreenListeners))
			l.onScreenOff();
	}
	public void onScreenOnLock()
	{
		// Both screen-on paths clear the flag, so a shake limited to screen-off stops acting as
		// soon as the screen turns on, whether or not it is locked.
		mScreenOff = false;
		for (screenEvents l : new ArrayList<screenEvents>(mScreenListeners))
			l.onScreenOnLock();
	}
	public void onScreenOnUnlock()
	{
		mScreenOff = false;
		for (screenEvents l : new ArrayList<screenEvents>(mScreenListeners))
			l.onScreenOnUnlock();
	}

	/*------------------------------------------------ shake ------------------------------------------------*/
	/**
	 * Builds the detector on first use and hands it to the player service's accelerometer.
	 */
	public void registerSensorListener()
	{
		// The detector is built once, while the listener and the service registration are repeated
		// on every call; the player service must already be bound.
		if (mShakeDetector == null)
			mShakeDetector = new shakeDetector();
		mShakeDetector.setOnShakeListener(mShakeRelay);
		mMediaPlayerService.registerSensorListener(mShakeDetector);
	}

	private shakeDetector.OnShakeListener mShakeRelay = new shakeDetector.OnShakeListener()
	{
		@Override
		public void onShake()
		{
			// Listeners hear every shake, whatever the shake settings are.
			for (sensorEvents l : new ArrayList<sensorEvents>(mSensorListeners))
				l.onShake();
			// a shake plays the next song, only while the screen is off when so chosen
			if (isShakeDetectionEnabled && (!isShakeDetectionOnlyScreenOff || mScreenOff) && mMediaPlayerService != null)
				mMediaPlayerService.next(true);
		}
		@Override
		public void onSensorChanged(float x, float y, float z, float sq_finalG)
		{
			for (sensorEvents l : new ArrayList<sensorEvents>(mSensorListeners))
				l.onSensorChanged(x, y, z, sq_finalG);
		}
	};

	/*------------------------------------------------ widgets ------------------------------------------------*/
	/**
	 * Rebuilds every placed widget of both kinds; callable from any thread.
	 */
	public void updateWidget()
	{
		// When no widget of a kind is placed, its id array is empty and that loop does nothing.
		AppWidgetManager manager = AppWidgetManager.getInstance(mApplicationContext);
		for (int id : manager.getAppWidgetIds(new ComponentName(mApplicationContext, mfpWidget.class)))
			mfpWidget.updateAppWidget(mApplicationContext, manager, id);
		for (int id : manager.getAppWidgetIds(new ComponentName(mApplicationContext, mfpBigWidget.class)))
			mfpBigWidget.updateAppWidget(mApplicationContext, manager, id);
	}

	/*------------------------------------------------ help ------------------------------------------------*/
	/**
	 * Shows a help once: not when its tag was acknowledged, nor over a help already shown.
	 */
	public void showFirstTimeHelp(String tag, int layoutId)
	{
		// A true preference under the tag means the help was acknowledged, and a non-null fragment
		// means a help is already on screen; either case returns without doing anything.
		if (newHelpFragment != null || preferenceManager.getInstance().getBooleanPreference(tag, false))
			return;
		// Stored before listeners are told, so they can read which help to inflate.
		mHelpTag = tag;
		mHelpLayout = layoutId;
		for (helpEvents l : new ArrayList<helpEvents>(mHelpListeners))
			l.onShowHelp();
	}
	public void hideHelp()
	{
		for (helpEvents l : new ArrayList<helpEvents>(mHelpListeners))
			l.onHideHelp();
		// Cleared after the listeners run; the tag and the fragment field are left as they were.
		mHelpLayout = 0;
	}

	/*------------------------------------------------ popups ------------------------------------------------*/
	/**
	 * Message dialog over the main activity; resId -1 shows text alone.
	 */
	public void alert(int resId, String text)
	{
		// The resource text and the given text are joined with no separator; with a valid resId
		// and an empty text, the resource text is shown alone.
		String message = (resId == -1) ? text : mApplicationContext.getString(resId) + text;
		Activity activity = pageManager.getInstance() != null ? pageManager.getInstance().mMainActivity : null;
		// An AlertDialog needs a live activity, so when there is none the message appears as a
		// long toast instead.
		if (activity == null || activity.isFinishing())
		{
			Toast.makeText(mApplicationContext, message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Tells a free user that the feature is premium: the promotion plays in a dialog, and a tap
	 * leads to the payment screens.
	 */
	public void showPremiumPopup(final Activity activity)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final promoView promo = new promoView(activity, new promoViewEvents()
		{
			@Override public void onAnimationBegin() { logManager.getInstance().trace(TAG, "promo begins"); }
			@Override public void onAnimationEnd() { logManager.getInstance().trace(TAG, "promo ends"); }
		});
		// The drawing thread is created before the surface callbacks are attached.
		promo.createThread();
		// the frames are 480x74: the surface's size scales them, until the surface's end stops the thread
		promo.getHolder().addCallback(new SurfaceHolder.Callback()
		{
			// Once the surface is destroyed, later size changes are ignored.
			private boolean ended = false;
			@Override public void surfaceCreated(SurfaceHolder holder) { }
			@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { if (!ended) promo.setScreenSize(width, height); }
			@Override public void surfaceDestroyed(SurfaceHolder holder) { ended = true; }
		});
		promo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed before the payment screen starts, so it does not stay
				// over the new screen.
				dialog.dismiss();
				activity.startActivity(new Intent(activity, paymentIntroduceActivity.class));
			}
		});
		// The height is 74 density-independent pixels converted to pixels; at a density of 2.0
		// that is 148 pixels, and the width fills the dialog.
		dialog.setContentView(promo, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) (74 * activity.getResources().getDisplayMetrics().density)));
		dialog.show();
	}

	public void aboutTheDevelopper()
	{
		// Goes through the private startActivity, so a missing main activity or handler is handled
		// there.
		startActivity(new Intent(mApplicationContext, paymentIntroduceActivity.class));
	}

	/**
	 * Opens the app's store page and records that the user was asked.
	 */
	public void rateTheApp()
	{
		// Recorded before the launch, so the user counts as asked even if no store app handles the
		// link.
		preferenceManager.getInstance().setIntPreference("askedRate", 1);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mApplicationContext.getPackageName())));
	}

	public void askTranslation()
	{
		preferenceManager.getInstance().setBooleanPreference("askedTranslate", true);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type is the usual way to limit the chooser to e-mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-contact.example"});
		// The language is named in English; on a French device the subject ends with "(French)".
		intent.putExtra(Intent.EXTRA_SUBJECT, appName + " translation (" + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + ")");
		startActivity(Intent.createChooser(intent, mApplicationContext.getString(R.string.translate_title)));
	}

	/**
	 * Asks once to rate, from the fifth start on; from then on the rating offer of the payment
	 * screen is possible. A start is counted once per process, not per screen rebuild.
	 */
	public void popupRateIfNeeded()
	{
		preferenceManager pm = preferenceManager.getInstance();
		// For example, with 4 stored, the first call in a process writes 5 and qualifies; later
		// calls in the same process write 5 again.
		int starts = pm.getIntPreference("nbrStarts", 0) + (mStartCounted ? 0 : 1);
		mStartCounted = true;
		pm.setIntPreference("nbrStarts", starts);
		if (starts >= 5 && pm.getIntPreference("askedRate", 0) == 0 && !pm.getBooleanPreference("unlockForRatingPossible", false))
		{
			// Saved before the dialog and tested in the condition above, so the question appears
			// at most once, even if the user picks later.
			pm.setBooleanPreference("unlockForRatingPossible", true);
			askOnce(R.string.rate_title, R.string.rate_message, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which) { rateTheApp(); }
			});
		}
	}

	/**
	 * Asks once for a translation when the device's language is one the app is not written in.
	 */
	public void popupTranslateIfNeeded()
	{
		preferenceManager pm = preferenceManager.getInstance();
		// Any device language other than "en" qualifies; the flag is saved before the dialog, so
		// the question is asked once whatever the answer.
		if (!Locale.getDefault().getLanguage().equals("en") && !pm.getBooleanPreference("askedTranslate", false))
		{
			pm.setBooleanPreference("askedTranslate", true);
			askOnce(R.string.translate_title, R.string.translate_message, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which) { askTranslation(); }
			});
		}
	}

	private void askOnce(int title, int message, DialogInterface.OnClickListener yes)
	{
		// When no main activity is held nothing is shown, and by then the caller has already saved
		// its flag.
		Activity activity = pageManager.getInstance().mMainActivity;
		if (activity != null)
			new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, yes).setNegativeButton(R.string.later, null).show();
	}

	private void startActivity(Intent intent)
	{
		Activity activity = pageManager.getInstance() != null ? pageManager.getInstance().mMainActivity : null;
		try
		{
			if (activity != null)
			{
				activity.startActivity(intent);
			}
			else
			{
				// Starting an activity from a context that is not an activity requires a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mApplicationContext.startActivity(intent);
			}
		}
		catch (android.content.ActivityNotFoundException e)
		{
			// A missing handler, such as no store or mail app, is only traced.
			logManager.getInstance().trace(TAG, "no activity for " + intent);
		}
	}

	/*------------------------------------------------ billing ------------------------------------------------*/
	public void initBillingManager()
	{
		// Repeated calls keep the first helper.
		if (mHelper == null)
			mHelper = new billingHelper(mApplicationContext);
	}

	/**
	 * Asks the store whether the app is bought; true when it is paid, by the store or by the
	 * preferences.
	 */
	public boolean startBillingSetup()
	{
		// Returns the field, which can be true from the preferences even when no helper exists.
		if (mHelper != null && mHelper.isPurchased())
			setPaid();
		return isPaidApplication;
	}

	public void payTheApp(int index, final Activity activity)
	{
		// The index selects the product; any value outside 0 to 5 throws an
		// ArrayIndexOutOfBoundsException.
		mHelper.launchPurchaseFlow(activity, PRODUCTS[index], PURCHASE_REQUEST, new billingHelper.OnPurchaseFinishedListener()
		{
			@Override
			public void onPurchaseFinished(boolean success)
			{
				if (success)
				{
					// Saved before updateAdd, so the rebuilt menus and the billing listeners see
					// the paid state.
					setPaid();
					updateAdd();
				}
				else
				{
					Toast.makeText(mApplicationContext, R.string.buy_not_done, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void setPaid()
	{
		isPaidApplication = true;
		preferenceManager.getInstance().setBooleanPreference("isPaidApplication", true);
	}

	/**
	 * Applies the paid state to the screens: the menus are rebuilt and the billing listeners told.
	 */
	public void updateAdd()
	{
		// Posted to the main looper, so the menu rebuild and the listeners run on the UI thread.
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (pageManager.getInstance().mMainActivity != null)
					pageManager.getInstance().mMainActivity.supportInvalidateOptionsMenu();
				for (billingEvents l : new ArrayList<billingEvents>(mBillingListeners))
					l.onPaidAppStatusChanged();
			}
		});
	}

	/*------------------------------------------------ statistics ------------------------------------------------*/
	/**
	 * The customer id is the Wi-Fi MAC address without colons, as the unlock screen sends it.
	 */
	public void computeCustomerId()
	{
		// Only colons are removed; for example, 12:34:56 becomes 123456.
		mCustomerId = tools.getMacAddress(mApplicationContext).replace(":", "");
	}

	/**
	 * Writes the statistics summary with the customer id to the app's log.
	 */
	public void sendActivationStat(Activity activity)
	{
		if (statisticsManager.getInstance() != null)
			logManager.getInstance().trace("statistics", "id=" + mCustomerId + " " + statisticsManager.getInstance().getStatsResume());
	}
}
