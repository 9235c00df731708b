package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for an ad network's start call (stubs/). It contacts nothing.
 */
public class StartAppSDK {

	public static void init(Context context, String appId, boolean returnAds) {
	}
}
