/*
 * Wraps the clips.db SQLite database as one helper for the whole process. getInstance creates it
 * once and returns that object to every caller. destroyInstance closes its open database but keeps
 * the object, so a later query reopens it. onCreate makes the clips table with an autoincrement
 * _id and the text columns package, clips and timeline. insert and query lock on the helper, so
 * calls from different threads run one at a time.
 */
package alvelio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class mDatabaseHelper extends SQLiteOpenHelper {
	private Context mContext;
	private static mDatabaseHelper helper;

	public static class DATABASE_COLUMNS implements BaseColumns {
		public static final String CLIP_TEXT = "clips";
		public static final String APP_PACKAGE = "package";
		public static final String TIME_LINE = "timeline";
		public static final String DB_NAME = "clips.db";
		public static final String DB_TABLENAME = "clips";
		public static final String CREATE_DATABASE = "create table if not exists clips"
				+ "(_id integer primary key autoincrement, "
				+ APP_PACKAGE
				+ " "
				+ "text, "
				+ CLIP_TEXT
				+ " "
				+ "text, "
				+ TIME_LINE
				+ " " + "text)";
		public static final int DB_VERSION = 1;
	}

	mDatabaseHelper(Context context) {
		super(context, DATABASE_COLUMNS.DB_NAME, null,
				DATABASE_COLUMNS.DB_VERSION);
		mContext = context;
	}

	/**
	 * Being static and synchronized, two threads can't build two helpers here; only the context
	 * passed on the first call is kept.
	 */
	public static synchronized mDatabaseHelper getInstance(Context context) {
		if (helper == null)
			helper = new mDatabaseHelper(context);

		return helper;
	}

	public static synchronized void destroyInstance() {
		if (helper != null)
			helper.close();
	}

	/**
	 * Runs only when the database has no schema yet, on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_COLUMNS.CREATE_DATABASE);
	}

	public void insert(String appPackage, String clip, String timeLine) {
		synchronized (this) {
			ContentValues values = new ContentValues(3);

			values.put(DATABASE_COLUMNS.APP_PACKAGE, appPackage);
			values.put(DATABASE_COLUMNS.CLIP_TEXT, clip);
			values.put(DATABASE_COLUMNS.TIME_LINE, timeLine);

			SQLiteDatabase db = getWritableDatabase();

			db.insert(DATABASE_COLUMNS.DB_TABLENAME, null, values);
		}
	}

	/**
	 * The Cursor stays open after the lock is released; the caller owns it and must close it.
	 */
	public Cursor query(String[] fields, String where, String[] whereArgs,
			String groupBy, String having, String orderBy, String limit) {
		synchronized (this) {
			SQLiteDatabase db = getReadableDatabase();

			return db.query(DATABASE_COLUMNS.DB_TABLENAME, fields, where,
					whereArgs, groupBy, having, orderBy, limit);
		}
	}

	/**
	 * Because this does nothing, raising DB_VERSION leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

	}
}
