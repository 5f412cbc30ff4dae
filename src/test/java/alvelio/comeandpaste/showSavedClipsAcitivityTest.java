/*
 * Robolectric tests that drive the saved-clips activity against the real database helper
 * singleton, plus the service lookup helper and the global crash handler. Each test seeds rows
 * through insertClips, starts the activity with start, and then waits with awaitFetch so the
 * background fetch has finished and its result has reached the main looper before anything is
 * asserted. The @After hook resets the shared singleton, so the order of the tests does not
 * matter.
 */
package alvelio.comeandpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import alvelio.utils.mComponentHelper;
import alvelio.utils.mCrashHandler;
import alvelio.utils.mDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class showSavedClipsAcitivityTest {
	/** Each test gets its own clips.db: the singleton would keep the previous test's Context. */
	@After
	public void resetClipStore() throws Exception {
		// destroyInstance alone is not enough: the private static field "helper" is also nulled by
		// reflection, so the next getInstance call has to construct a fresh helper for the new
		// test's application.
		mDatabaseHelper.destroyInstance();
		Field helper = mDatabaseHelper.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	private static void insertClips(String... clips) {
		// Rows are inserted in argument order, and the list tests expect them back in that same
		// order (position 0 is "first").
		mDatabaseHelper helper = mDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		for (String clip : clips)
			helper.insert("alvelio.comeandpaste", clip, "0");
	}

	/** Waits for every FetchThread, then lets the UI thread handle message 291. */
	private static void awaitFetch() throws InterruptedException {
		// A thread that has already ended returns from join at once. Joining before idle means
		// anything the threads posted is already queued when the main looper is drained.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof showSavedClipsAcitivity.FetchThread)
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<showSavedClipsAcitivity> start() throws InterruptedException {
		// setup() takes the activity through create, start and resume, so the fetch has begun by
		// the time awaitFetch runs.
		ActivityController<showSavedClipsAcitivity> controller = Robolectric
				.buildActivity(showSavedClipsAcitivity.class).setup();
		awaitFetch();
		return controller;
	}

	private static View row(showSavedClipsAcitivity activity, int position) {
		ListView list = activity.findViewById(R.id.savedchlips_listview);
		// Asks the adapter for a new view with no recycled view, so the row can be read whether or
		// not the ListView has attached it.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(showSavedClipsAcitivity activity, int position) {
		return ((TextView) row(activity, position).findViewById(R.id.clip_item_textview)).getText()
				.toString();
	}

	@Test
	public void listsSavedClipsAndDisablesDeleteWhenNone() throws Exception {
		// The first run uses an empty store and is destroyed before any rows are inserted, so the
		// second start reads exactly the two new clips.
		ActivityController<showSavedClipsAcitivity> empty = start();
		assertFalse(empty.get().bn_del.isEnabled());
		empty.destroy();

		insertClips("first", "second");
		showSavedClipsAcitivity activity = start().get();
		ListView list = activity.findViewById(R.id.savedchlips_listview);
		assertEquals(2, list.getCount());
		assertEquals("first", rowText(activity, 0));
		assertEquals("second", rowText(activity, 1));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.savedchlips_progressbar).getVisibility());
		assertTrue(activity.bn_del.isEnabled());
	}

	@Test
	public void tapCopiesClipAndCloses() throws Exception {
		insertClips("first", "second");
		showSavedClipsAcitivity activity = start().get();
		ListView list = activity.findViewById(R.id.savedchlips_listview);
		// The click is given the row view, position 1 and its item id. awaitFetch is called again
		// so any work started by the click has run before the clipboard and toast are checked.
		list.performItemClick(row(activity, 1), 1, list.getItemIdAtPosition(1));
		awaitFetch();

		ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.app_toast_copied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteRemovesEveryClipAndCloses() throws Exception {
		insertClips("first", "second");
		showSavedClipsAcitivity activity = start().get();
		activity.bn_del.performClick();
		awaitFetch();

		// A projection of just "_id" with every other argument null counts all remaining rows, so
		// 0 shows the delete removed both clips.
		assertEquals(0, mDatabaseHelper.getInstance(activity)
				.query(new String[] { "_id" }, null, null, null, null, null, null).getCount());
		assertEquals(activity.getString(R.string.app_toast_complied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeButtonAndBackClose() throws Exception {
		showSavedClipsAcitivity closed = start().get();
		closed.bn_ok.performClick();
		assertTrue(closed.isFinishing());

		showSavedClipsAcitivity backed = start().get();
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
	}

	@Test
	public void optionsMenuHandlesOnlyItsItem() throws Exception {
		showSavedClipsAcitivity activity = start().get();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.item));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.item)));
		// android.R.id.copy is not in the inflated menu, so false shows that unknown items are
		// passed on.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
	}

	@Test
	public void serviceExistsOnlyForThisUidAndClassName() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		// Only this process's uid is reported. The later uid + 1 case, with the same class name,
		// proves the lookup compares the uid as well as the name.
		info.uid = Process.myUid();
		info.service = new ComponentName(app, "alvelio.comeandpaste.ClipService");
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));

		assertTrue(mComponentHelper.isServiceExisted(app, "alvelio.comeandpaste.ClipService"));
		assertFalse(mComponentHelper.isServiceExisted(app, "alvelio.comeandpaste.OtherService"));
		info.uid = Process.myUid() + 1;
		assertFalse(mComponentHelper.isServiceExisted(app, "alvelio.comeandpaste.ClipService"));
	}

	@Test
	public void longPressOnCloseCrashWritesLog() throws Exception {
		showSavedClipsAcitivity activity = start().get();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// assertSame shows the application's onCreate already made the crash handler the default
		// uncaught-exception handler.
		assertSame(mCrashHandler.getInstance(), handler);
		// External storage must report mounted for the handler to write its log under
		// getExternalFilesDir("crash").
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		IllegalStateException thrown = assertThrows(IllegalStateException.class,
				activity.bn_ok::performLongClick);
		assertEquals("Global unhandle exception handler test.", ShadowToast.getTextOfLatestToast());

		// The handler ends the process with System.exit(1); here that exit throws instead.
		SecurityManager previous = System.getSecurityManager();
		// checkPermission is left empty so installing this manager and everything else the test
		// does stay allowed; only the exit is blocked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertThrows(SecurityException.class,
					() -> handler.uncaughtException(Thread.currentThread(), thrown));
		} finally {
			// Restored in finally so that a failed assertion cannot leave the exit-blocking
			// manager installed for later tests.
			System.setSecurityManager(previous);
		}

		File[] logs = activity.getExternalFilesDir("crash").listFiles();
		assertEquals(1, logs.length);
		// The name is "crash-", then a date and time as digits in the form yyyy-MM-dd HH:mm:ss,
		// then "-", a run of digits and ".log".
		assertTrue(logs[0].getName().matches("crash-\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d-\\d+\\.log"));
		String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		// Both version entries are written as key=value, each ending with its own newline.
		assertTrue(log.contains("versionName=1.0\n"));
		assertTrue(log.contains("versionCode=1\n"));
		assertTrue(log.contains("MODEL="));
		assertTrue(log.contains("java.lang.IllegalStateException: This is a test"));
		// The final toast tells the user where the log went, so it includes the crash directory's
		// path.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(logs[0].getParent()));
	}
}
