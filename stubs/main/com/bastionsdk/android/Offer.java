/*
 * Stand-in for the Bastion offers SDK: an offer and the features it gives.
 */
package com.bastionsdk.android;

import java.util.List;

public class Offer
{
	private List<Feature> features;

	public Offer(List<Feature> features)
	{
		this.features = features;
	}

	public List<Feature> getFeatures()
	{
		return features;
	}
}
