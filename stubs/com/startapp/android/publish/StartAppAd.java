package com.startapp.android.publish;

import android.content.Context;

/**
 * Stand-in for an ad network's interstitial ad (stubs/). It loads and shows nothing; it only lets
 * the screens that hold one run.
 */
public class StartAppAd {

	public StartAppAd(Context context) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void showAd() {
	}

	public void loadAd() {
	}
}
