package com.ironsource.mobilcore;

/**
 * Stand-in for an ad network's callback (stubs/), answered when an interstitial is done with.
 */
public interface CallbackResponse {

	enum TYPE { NOT_SHOWN }

	void onConfirmation(MobileCore.AD_UNIT_TRIGGER trigger, TYPE type);
}
