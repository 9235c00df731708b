package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for an analytics service (stubs/). It records and sends nothing.
 */
public class FlurryAgent {

	public static void init(Context context, String apiKey) {
	}
}
