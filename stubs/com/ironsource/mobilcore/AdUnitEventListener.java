package com.ironsource.mobilcore;

/**
 * Stand-in for an ad network's event listener (stubs/). The stand-in MobileCore sends no events.
 */
public interface AdUnitEventListener {

	enum EVENT_TYPE { AD_UNIT_INIT_SUCCEEDED, AD_UNIT_READY }

	void onAdUnitEvent(MobileCore.AD_UNITS type, EVENT_TYPE event, MobileCore.AD_UNIT_TRIGGER... triggers);
}
