/*
 * Reports whether a service with exactly the class name className is running under this app's uid,
 * by scanning ActivityManager's list of running services with no limit on its length, and returns
 * false when no entry matches.
 */
package alvelio.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class mComponentHelper {
	public static boolean isServiceExisted(Context context, String className) {
		boolean existed = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> servicesList = manager
				.getRunningServices(Integer.MAX_VALUE);
		int defaultUid = android.os.Process.myUid();

		for (ActivityManager.RunningServiceInfo info : servicesList) {
			if (info.uid == defaultUid
					&& info.service.getClassName().equals(className)) {
				existed = true;
				break;
			}
		}

		return existed;
	}
}
