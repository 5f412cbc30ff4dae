package alvelio.comeandpaste;

import android.app.Application;

import alvelio.utils.mCrashHandler;

/**
 * Installs the crash handler once, when the app's process starts.
 */
public class ComeAndPasteApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		mCrashHandler.getInstance().init(this);
	}
}
