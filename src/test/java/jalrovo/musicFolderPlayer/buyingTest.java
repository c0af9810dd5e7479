/*
 * Drives each buying path through Robolectric. Every test starts the app over a newly made
 * one-song folder and closes the help page. It then opens a screen by menu item, drawer row or
 * direct build, and follows the intents that screen starts. opened() turns a started intent into a
 * built activity, so a chain such as intro, choose and rating is walked one screen at a time.
 * billingHelper and unlockServer take the place of the store and the unlock host, and tearDown
 * resets the singletons so a paid state from one test does not carry into the next.
 */
package jalrovo.musicFolderPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bastionsdk.android.Feature;
import com.bastionsdk.android.Offer;

import jalrovo.musicFolderPlayer.buy.promoView;
import jalrovo.musicFolderPlayer.buy.promoViewEvents;
import jalrovo.musicFolderPlayer.display.activity.paymentChooseActivity;
import jalrovo.musicFolderPlayer.display.activity.paymentIntroduceActivity;
import jalrovo.musicFolderPlayer.display.activity.paymentRatingActivity;
import jalrovo.musicFolderPlayer.display.activity.unlockActivity;
import jalrovo.musicFolderPlayer.framework.managers.dataManager;
import jalrovo.musicFolderPlayer.framework.managers.preferenceManager;
import jalrovo.musicFolderPlayer.player.mp3PlayerActivity;
import jalrovo.musicFolderPlayer.stubs.billingHelper;
import jalrovo.musicFolderPlayer.stubs.unlockServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The buying screens: premium popup and its promotion, payment intro, choose and rating screens,
 * billing at start, the unlock code screen and the Bastion offer.
 */
@RunWith(RobolectricTestRunner.class)
public class buyingTest {

	@After
	public void tearDown() throws Exception {
		appHarness.resetSingletons();
	}

	private static mp3PlayerActivity startApp() throws Exception {
		// System.nanoTime gives every test its own folder, so no two tests list the same songs.
		File folder = new File(Environment.getExternalStorageDirectory(), "Music/Buy" + System.nanoTime());
		appHarness.makeSong(folder, "a.mp3", "Artist", "Song");
		mp3PlayerActivity a = new appHarness().start(folder);
		// Closes the help page that start leaves shown, as appStartTest checks, before the test
		// acts.
		a.findViewById(R.id.help_ok).performClick();
		appHarness.idle(100);
		return a;
	}

	/** Builds the activity that from has just started, checking its class. */
	private static <T extends Activity> T opened(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so successive calls see successive starts.
		// If nothing was started it returns null and getComponent throws.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// Building with the started intent gives the new activity that intent's extras, and setup
		// runs it through create, start and resume.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String latestAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no AlertDialog has been shown; the unlock test polls this with waitFor
		// until the error alert appears.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	private static boolean promoRunning() {
		// The test holds no reference to the promo's drawing thread, so it finds the thread among
		// all live threads by its nested class name.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("promoView$promoThread") && t.isAlive())
				return true;
		return false;
	}

	@Test
	public void paidControlShowsPromotionWhoseTapLeadsToPayment() throws Exception {
		mp3PlayerActivity a = startApp();
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// Position 5 must be the drawer row of the page that holds start_sleep_timer. Idling lets
		// the page switch finish before the click.
		drawer.performItemClick(null, 5, 5);
		appHarness.idle(500);
		a.findViewById(R.id.start_sleep_timer).performClick();
		appHarness.idle(100);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		promoView promo = (promoView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		// the system creates the surface and sizes it: the animation plays
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(promo).getFakeSurfaceHolder();
		// The callbacks are copied first because a callback may register or remove itself while it
		// is called, which would break iteration over the live list.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			c.surfaceCreated(holder);
		// A 1080 by 166 size is reported for the surface; the check only needs the animation
		// thread alive, not anything drawn.
		holder.emitSurfaceChanged(0, 1080, 166);
		assertTrue(promoRunning());

		// A single tap must both close the dialog and start the payment intro.
		promo.performClick();
		assertFalse(d.isShowing());
		opened(a, paymentIntroduceActivity.class);
		// Destroying the surface must end the drawing thread, and the app stays unpaid because the
		// tap only opened the intro.
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			c.surfaceDestroyed(holder);
		assertFalse(promoRunning());
		assertFalse(dataManager.getInstance().isPaidApplication);
	}

	@Test
	public void promotionPausedWhilePlayingTellsItsEnd() throws Exception {
		mp3PlayerActivity a = startApp();
		// A one-element array lets the anonymous listener count calls, since the locals it
		// captures must be effectively final.
		int[] ends = {0};
		promoView promo = new promoView(a, new promoViewEvents() {
			@Override public void onAnimationBegin() { }
			@Override public void onAnimationEnd() { ends[0]++; }
		});
		promo.createThread();
		promo.startAnimation();
		// Pausing straight after starting still reports exactly one end, even though the animation
		// was cut short.
		promo.pauseAnimation();
		assertEquals(1, ends[0]);
		// stopThread ends the thread that createThread made, so it does not outlive the test.
		promo.stopThread();
	}

	@Test
	public void introTypesItsTextAndEveryChoiceStaysUnpaid() throws Exception {
		mp3PlayerActivity a = startApp();
		shadowOf(a).clickMenuItem(R.id.the_developer);
		paymentIntroduceActivity intro = opened(a, paymentIntroduceActivity.class);
		// After 250 ms the intro is only partly typed, a non-empty prefix under 20 characters;
		// 3000 ms later the whole text is there.
		appHarness.idle(250);
		String typed = text(intro, R.id.tv_text);
		assertTrue(typed.length() > 0 && typed.length() < 20 && string(R.string.pay_intro).startsWith(typed));
		appHarness.idle(3000);
		assertEquals(string(R.string.pay_intro), text(intro, R.id.tv_text));
		intro.findViewById(R.id.next_bt).performClick();
		assertTrue(intro.isFinishing());

		paymentChooseActivity choose = opened(intro, paymentChooseActivity.class);
		// A layout height of 0 hides the rating row while unlockForRatingPossible is unset.
		assertEquals(0, choose.findViewById(R.id.ll_rating).getLayoutParams().height);
		int[] choices = {R.id.ll_cofe, R.id.ll_pie, R.id.ll_gas, R.id.ll_salad, R.id.ll_beer, R.id.ll_cinema};
		for (int id : choices) {
			choose.findViewById(id).performClick();
			appHarness.idle(100);
			// Every choice only toasts buy_not_done. The count check after the loop, six toasts
			// for six clicks, shows that no click toasted twice or was skipped.
			assertEquals(string(R.string.buy_not_done), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(choices.length, ShadowToast.shownToastCount());
		assertFalse(dataManager.getInstance().isPaidApplication);
		assertFalse(preferenceManager.getInstance().getBooleanPreference("isPaidApplication", false));
	}

	@Test
	public void ratingRowLeadsToRatingAndCodeRequest() throws Exception {
		mp3PlayerActivity a = startApp();
		// Setting the preference before building the choose screen gives the rating row a non-zero
		// height.
		preferenceManager.getInstance().setBooleanPreference("unlockForRatingPossible", true);
		paymentChooseActivity choose = Robolectric.buildActivity(paymentChooseActivity.class).setup().get();
		assertNotEquals(0, choose.findViewById(R.id.ll_rating).getLayoutParams().height);
		choose.findViewById(R.id.ll_rating).performClick();
		paymentRatingActivity rating = opened(choose, paymentRatingActivity.class);

		rating.findViewById(R.id.rating_bt).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
		// The askedRate preference starts at 0, and one click on the rating button makes it 1.
		assertEquals(1, preferenceManager.getInstance().getIntPreference("askedRate", 0));

		rating.findViewById(R.id.email_bt).performClick();
		Intent mail = shadowOf(rating).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app-contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("MusicFolderPlayer for free", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("unlock code"));
	}

	@Test
	public void unlockCodeIsSentAndTheRefusalShowsTheError() throws Exception {
		mp3PlayerActivity a = startApp();
		unlockServer server = new unlockServer();
		try {
			shadowOf(a).clickMenuItem(R.id.unlock_code);
			unlockActivity unlock = opened(a, unlockActivity.class);
			EditText input = (EditText) unlock.findViewById(R.id.buy_input);
			View send = unlock.findViewById(R.id.buy_send);

			// A two-letter code is refused before any request is made. The send button stays
			// visible, no message appears and the server sees nothing. The sleep gives any
			// background request time to reach the server before that is checked.
			input.setText("ab");
			send.performClick();
			Thread.sleep(300);
			appHarness.idle(100);
			assertEquals(View.VISIBLE, send.getVisibility());
			assertEquals("", text(unlock, R.id.buy_message_txt));
			assertTrue(server.requests.isEmpty());

			// Three letters pass the check, so the screen shows the loading text and hides send
			// while the request runs.
			input.setText("abc");
			send.performClick();
			assertEquals(string(R.string.loading_content), text(unlock, R.id.buy_message_txt));
			assertEquals(View.INVISIBLE, send.getVisibility());
			appHarness.waitFor(() -> latestAlert() != null);
			assertEquals(string(R.string.inapp_purchasing_error), latestAlert());
			// A CONNECT line is what an HTTPS request sends to a proxy, so the server received the
			// app's request for unlock.example on port 443 as its proxy. The refusal ends in the
			// purchasing-error alert, and send comes back.
			assertTrue(server.requests.get(0).startsWith("CONNECT unlock.example:443 "));
			assertEquals(View.VISIBLE, send.getVisibility());
			assertFalse(unlock.isFinishing());
			assertFalse(dataManager.getInstance().isPaidApplication);
		} finally {
			// Stopping in finally frees the server's port even when an assert fails.
			server.stop();
		}
	}

	@Test
	public void paidPreferenceStaysPaidWithTheUnpaidStore() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The paid flag is committed before startApp without overriding the store, so start must
		// keep the app paid from preferences alone.
		app.getSharedPreferences("MusicFolderPlayer", Context.MODE_PRIVATE).edit().putBoolean("isPaidApplication", true).commit();
		mp3PlayerActivity a = startApp();
		assertTrue(dataManager.getInstance().isPaidApplication);

		shadowOf(a).clickMenuItem(R.id.unlock_code);
		unlockActivity unlock = opened(a, unlockActivity.class);
		// buy_done holds bracket tags such as [b] and [/b], which the screen turns into styling,
		// and the view adds line breaks. Stripping both makes the two plain texts comparable.
		assertEquals(string(R.string.buy_done).replaceAll("\\[/?\\w+\\]", ""), text(unlock, R.id.buy_message_txt).replace("\n", ""));
		assertEquals(View.INVISIBLE, unlock.findViewById(R.id.buy_input).getVisibility());
		assertEquals(View.INVISIBLE, unlock.findViewById(R.id.buy_send).getVisibility());

		// a paid user is not offered the rating row
		preferenceManager.getInstance().setBooleanPreference("unlockForRatingPossible", true);
		paymentChooseActivity choose = Robolectric.buildActivity(paymentChooseActivity.class).setup().get();
		assertEquals(0, choose.findViewById(R.id.ll_rating).getLayoutParams().height);
	}

	@Test
	public void storeFoundPaidAtStartTurnsTheAppPaidAndThanksOnce() throws Exception {
		dataManager dm = dataManager.getInstance();
		// Overriding isPurchased before startApp makes the store report a purchase during start.
		dm.mHelper = new billingHelper(RuntimeEnvironment.getApplication()) {
			@Override public boolean isPurchased() { return true; }
		};
		mp3PlayerActivity a = startApp();
		assertTrue(dm.isPaidApplication);
		assertTrue(preferenceManager.getInstance().getBooleanPreference("isPaidApplication", false));
		assertEquals(string(R.string.thanks_title), latestAlert());
		// Counting the shown alerts before and after updateAdd shows that the thanks alert is not
		// shown a second time.
		int shown = ShadowAlertDialog.getShownDialogs().size();
		dm.updateAdd();
		appHarness.idle(100);
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void bastionFreeAppOfferTurnsTheAppPaidWithOnePopup() throws Exception {
		mp3PlayerActivity a = startApp();
		// An offer whose only feature is OTHER must change nothing and show no dialog.
		a.onRedeemOffer(new Offer(Arrays.asList(new Feature("OTHER"))));
		appHarness.idle(100);
		assertFalse(dataManager.getInstance().isPaidApplication);
		assertNull(ShadowDialog.getLatestDialog());

		a.onRedeemOffer(new Offer(Arrays.asList(new Feature("APP_FOR_FREE"))));
		appHarness.idle(100);
		preferenceManager pm = preferenceManager.getInstance();
		assertTrue(dataManager.getInstance().isPaidApplication);
		assertTrue(pm.getBooleanPreference("isPaidApplication", false));
		assertEquals("unlocked", pm.getPreference("bastion", ""));
		assertEquals(string(R.string.thanks_title), latestAlert());
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertNotNull(ShadowDialog.getShownDialogs().get(0).findViewById(R.id.close));
		// Calling showBastionPopup after the unlock adds no dialog, so the popup appears only
		// once.
		a.showBastionPopup();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}
}
