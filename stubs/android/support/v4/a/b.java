package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * The permission check that Splash calls under this short name (stubs/). It hands on to the
 * support library's ContextCompat.checkSelfPermission.
 */
public class b {

	public static int a(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
