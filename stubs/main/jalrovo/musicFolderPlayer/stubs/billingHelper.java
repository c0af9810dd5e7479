/*
 * Stand-in for Google Play in-app billing, which can't be had here. It answers as a store where
 * nothing was bought: the app is never found paid, and every purchase ends unpaid.
 */
package jalrovo.musicFolderPlayer.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class billingHelper
{
	public interface OnPurchaseFinishedListener
	{
		public void onPurchaseFinished(boolean success);
	}

	public billingHelper(Context context)
	{
	}

	/**
	 * Whether the store holds a purchase of the app.
	 */
	public boolean isPurchased()
	{
		return false;
	}

	/**
	 * Starts a purchase; the store answers at once with the purchase state.
	 */
	public void launchPurchaseFlow(Activity activity, String product, int requestCode, OnPurchaseFinishedListener listener)
	{
		listener.onPurchaseFinished(isPurchased());
	}

	/**
	 * No store screen is ever opened, so no activity result is the store's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
