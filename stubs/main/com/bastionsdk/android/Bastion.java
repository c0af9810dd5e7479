/*
 * Stand-in for the Bastion offers SDK, which can't be had here. It follows the activity's life
 * cycle and never redeems an offer.
 */
package com.bastionsdk.android;

import android.app.Activity;
import android.content.Intent;

public class Bastion
{
	public static void onStart(Activity activity, BastionOfferListener listener)
	{
	}

	public static void onNewIntent(Activity activity, Intent intent)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}
}
