/*
 * Stand-in for the Bastion offers SDK: one feature of an offer, named by its reference.
 */
package com.bastionsdk.android;

public class Feature
{
	private String reference;

	public Feature(String reference)
	{
		this.reference = reference;
	}

	public String getReference()
	{
		return reference;
	}
}
