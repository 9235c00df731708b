package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's start call (stubs/). It reports nothing.
 */
public class c {

	public static void a(Context context, Object... kits) {
	}
}
