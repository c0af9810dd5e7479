/*
 * Stand-in for the Bastion offers SDK: the listener told of a redeemed offer.
 */
package com.bastionsdk.android;

public interface BastionOfferListener
{
	public void onRedeemOffer(Offer offer);
}
