/*
 * Becomes the default uncaught exception handler through init and keeps the previous one. On a
 * crash it gathers the app version and the public Build fields into mMessage, and writes them with
 * the stack trace and its causes to a timestamped log under the app's external crash directory. A
 * separate looper thread shows a long toast with the trace. After five seconds the process is
 * killed. init must run before any crash because mContext is used throughout; the previous handler
 * is used only for a null throwable.
 */
package alvelio.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class mCrashHandler implements Thread.UncaughtExceptionHandler {
	private static mCrashHandler sInstance = null;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Map<String, String> mMessage = new HashMap<String, String>();
	private String err;

	/**
	 * Creates the single instance lazily, checking again under the class lock so that two threads
	 * racing here make only one.
	 */
	public static mCrashHandler getInstance() {
		if (sInstance == null) {
			synchronized (mCrashHandler.class) {
				if (sInstance == null)
					sInstance = new mCrashHandler();
			}
		}
		return sInstance;
	}

	mCrashHandler() {

	}

	public void init(Context context) {
		mContext = context;
		// The current default handler is saved before this instance replaces it, so
		// uncaughtException can pass work on to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, final Throwable throwable) {
		// handleException returns false only for a null throwable, so only that case goes to the
		// saved handler.
		if (!handleException(throwable)) {
			if (mDefaultHandler != null)
				mDefaultHandler.uncaughtException(thread, throwable);
		} else {
			try {
				// Five seconds gives ToastThread time to show its toast before the process ends.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Kill process once the crash has been handled
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private boolean handleException(Throwable throwable) {
		if (throwable == null)
			return false;

		collectErrorMessages();
		saveErrorMessages(throwable);

		ToastThread thread = new ToastThread();
		thread.start();

		return true;
	}

	/**
	 * mMessage is never cleared, so a later call overwrites the same keys. versionName falls back
	 * to the text "null" when empty, and versionCode is stored as a decimal string.
	 */
	private void collectErrorMessages() {
		PackageManager pm = mContext.getPackageManager();

		try {
			PackageInfo packageInfo = pm.getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

			if (packageInfo != null) {
				String versionName = TextUtils.isEmpty(packageInfo.versionName) ? "null"
						: packageInfo.versionName;
				String versionCode = packageInfo.versionCode + "";

				mMessage.put("versionName", versionName);
				mMessage.put("versionCode", versionCode);
			}

			Field[] fields = Build.class.getFields();

			if (fields != null && fields.length > 0) {
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];

					try {
						field.setAccessible(true);
						// Passing null reads a static field; any field that throws is logged by
						// the catch and left out.
						Object value = field.get(null);
						// Array fields such as SUPPORTED_ABIS are written element by element.
						mMessage.put(field.getName(), value instanceof Object[] ? Arrays
								.toString((Object[]) value) : String.valueOf(value));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				return;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lines come out as key=value in HashMap order, which has no fixed sequence, and the trace
	 * text is added after them.
	 */
	private void saveErrorMessages(Throwable throwable) {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> entry : mMessage.entrySet()) {
			// Key
			String key = entry.getKey();
			// Value
			String value = entry.getValue();

			sb.append(key).append("=").append(value).append("\n");
		}

		// Save stack trace
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);

		throwable.printStackTrace(printWriter);

		// Each cause in the chain is printed again as its own full trace after the top-level
		// trace.
		Throwable cause = throwable.getCause();

		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		printWriter.close();

		sb.append(writer.toString());
		// err keeps only the trace, without the key=value lines, for the toast text.
		err = writer.toString();

		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA).format(new Date());
		// The name holds both the formatted time and the epoch milliseconds, as
		// crash-<time>-<millis>.log.
		String fileName = "crash-" + time + "-" + System.currentTimeMillis() + ".log";

		// Build save dir
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String path = mContext.getExternalFilesDir("crash").getPath() + "/";
			Log.v("Oops", path);
			File dir = new File(path);

			if (!dir.exists())
				dir.mkdirs();

			FileOutputStream stream = null;

			try {
				stream = new FileOutputStream(path + fileName);
				stream.write(sb.toString().getBytes());
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			}
		}
	}

	
	/**
	 * A worker thread needs its own Looper before it can show a Toast; Looper.loop keeps the
	 * thread alive until the process is killed.
	 */
	class ToastThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();

			Toast.makeText(
					mContext,
					"捕获到异常, Log 在"
							+ mContext.getExternalFilesDir("crash").getPath()
							+ "/ 之下，请把这份 log文件 反馈到作者，感谢 :D\n" + err,
					Toast.LENGTH_LONG).show();

			Looper.loop();
		}
	}

	/**
	 * Shows a dialog that can't be cancelled, with the throwable's text and a button that copies
	 * that text to the clipboard.
	 */
	class ReportThread extends Thread {
		private final Throwable throwable;

		@Override
		public void run() {
			Looper.prepareMainLooper();

			new AlertDialog.Builder(mContext)
					.setTitle("Please report this to author")
					.setMessage(throwable.toString())
					.setCancelable(false)
					.setPositiveButton("Copied to clipboard",
							new CopyClickListener(throwable)).show();

			Looper.loop();
		}

		ReportThread(Throwable throwable) {
			this.throwable = throwable;
		}

		class CopyClickListener implements DialogInterface.OnClickListener {
			private final Throwable throwable;

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				((ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE))
						.setPrimaryClip(ClipData
								.newPlainText(" ", throwable.toString()));
				Toast.makeText(mContext, "Done.", Toast.LENGTH_SHORT);
			}

			CopyClickListener(Throwable throwable) {
				this.throwable = throwable;
			}
		}
	}
}
