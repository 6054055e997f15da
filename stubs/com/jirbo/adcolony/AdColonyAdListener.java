package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's listener: told whether the video ad was shown.
 */
public interface AdColonyAdListener {
	void onAdColonyAdAttemptFinished(boolean shown);
}
