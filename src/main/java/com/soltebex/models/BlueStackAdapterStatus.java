/*
 * Holds an adapter's initialization state together with a provider name and a status description.
 * All three are set once in the constructor and only read back through the getters.
 */
package com.soltebex.models;

import com.soltebex.enumeration.BlueStackAdapterInitializationState;

public class BlueStackAdapterStatus {

	private BlueStackAdapterInitializationState mState;
	private String mProvider;
	private String mDescriptionStatus;
	
	public BlueStackAdapterStatus(BlueStackAdapterInitializationState state, String provider, String description){
		this.mState = state;
		this.mProvider = provider;
		this.mDescriptionStatus = description;
	}

	public BlueStackAdapterInitializationState getState() {
		return mState;
	}

	public String getProvider() {
		return mProvider;
	}

	public String getDescriptionStatus() {
		return mDescriptionStatus;
	}
}
