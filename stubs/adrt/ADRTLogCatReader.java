// Stand-in: the log reader of the on-device IDE that once built this app, a host program that is
// not here. It only lets the app's call run; it reads no log and sends nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String debuggerPackageName) {
	}
}
