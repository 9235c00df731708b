package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for an ad network (stubs/). It loads and shows no ad. showInterstitial answers its
 * callback at once, as a device does when no ad is shown, so whoever waits for it goes on.
 */
public class MobileCore {

	public enum AD_UNITS { INTERSTITIAL }

	public enum AD_UNIT_TRIGGER { APP_START }

	public enum LOG_TYPE { DEBUG }

	public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
	}

	public static void setAdUnitEventListener(AdUnitEventListener listener) {
	}

	public static void loadAdUnit(AD_UNITS adUnit, AD_UNIT_TRIGGER trigger) {
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		if (callback != null) {
			callback.onConfirmation(null, CallbackResponse.TYPE.NOT_SHOWN);
		}
	}
}
