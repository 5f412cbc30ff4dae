/*
 * Shows the saved clips in a list and lets the user copy one, delete all or close. onCreate wires
 * the buttons, builds a DataHandler and starts a FetchThread, which opens the shared database
 * helper and queries the rows whose _id is greater than 0 off the UI thread. The thread posts
 * message 291 to the handler, which on the UI thread binds the cursor to the list through a
 * SimpleCursorAdapter, scrolls to the last row and hides the progress bar. The helper, cursor and
 * adapter fields are shared by the fetch thread, the handler and onDestroy, which closes them.
 */
package alvelio.comeandpaste;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import alvelio.utils.mDatabaseHelper;

public class showSavedClipsAcitivity extends Activity {
	/**
	 * Set by fetchData on the fetch thread; onDestroy checks it only to decide whether to close
	 * the shared database.
	 */
	mDatabaseHelper helper;
	Button bn_del;
	Button bn_ok;
	SimpleCursorAdapter adapter = null;
	Toast toast;
	/**
	 * Replaced by each fetch; the handler binds whichever cursor is current when message 291
	 * arrives.
	 */
	Cursor cursor;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savedchlips);

		ListView listView = (ListView) findViewById(R.id.savedchlips_listview);
		ProgressBar bar = (ProgressBar) findViewById(R.id.savedchlips_progressbar);

		initComponents();

		// The handler must exist before startFetch starts FetchThread, because that thread calls
		// handler.sendEmptyMessage as soon as the query returns.
		handler = new DataHandler(listView, bar);
		startFetch();

		listView.setOnItemClickListener(new ItemClickListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu_clips, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		// The menu entry with id item is consumed with no action; every other id goes to the
		// default handling.
		switch (item.getItemId()) {
		case R.id.item:
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// helper and cursor are non-null only after fetchData has run, so leaving before the load
		// completes skips both closes; DataHandler then releases the late cursor and database.
		if (cursor != null)
			cursor.close();

		// After a tap has started another fetch, the list still holds the previous cursor.
		if (adapter != null)
			adapter.getCursor().close();

		if (helper != null)
			mDatabaseHelper.destroyInstance();
	}
	
	
	/*
	 *  Loads the saved clips in the background
	 * */
	private void startFetch() {
		FetchThread thread = new FetchThread();
		thread.start();
	}

	/**
	 * Runs on FetchThread, with no ordering or limit, so rows come in the database's default
	 * order. The _id column is needed because SimpleCursorAdapter requires it.
	 */
	private void fetchData() {
		helper = mDatabaseHelper.getInstance(this);

		cursor = helper.query(new String[] { "_id", "clips", "timeline" },
				"_id>?", new String[] { "0" }, null, null, null, null);
	}

	class FetchThread extends Thread {
		@Override
		public void run() {
			fetchData();
			// Tell the UI thread that the cursor is ready
			handler.sendEmptyMessage(291);
		}
	}

	private void initComponents() {
		bn_ok = (Button) findViewById(R.id.savedchlips_button_close);
		bn_ok.setOnClickListener(new CloseClickListener());
		bn_ok.setOnLongClickListener(new CloseLongClickListener());

		bn_del = (Button) findViewById(R.id.savedchlips_button_close_delete);
		bn_del.setOnClickListener(new DeleteClickListener());
	}

	/**
	 * Built on the UI thread in onCreate, so it is tied to the main looper and handleMessage runs
	 * where views may be changed.
	 */
	class DataHandler extends Handler {
		private final ListView listView;
		private final ProgressBar progressBar;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291: {
				// A screen that is closing shows nothing: the cursor is released, and so is the
				// database that a query after onDestroy has reopened.
				if (isFinishing()) {
					cursor.close();
					mDatabaseHelper.destroyInstance();
					break;
				}

				String[] from = { "clips" };
				int[] to = { R.id.clip_item_textview };

				// With no rows there is nothing to delete, so the delete button is turned off.
				if (cursor.getCount() == 0)
					bn_del.setEnabled(false);

				adapter = new SimpleCursorAdapter(showSavedClipsAcitivity.this,
						R.layout.clip_item, cursor, from, to);
				listView.setAdapter(adapter);
				// Selects the last row, for example position 4 when the cursor holds 5 rows.
				listView.setSelection(cursor.getCount() - 1);
				progressBar.setVisibility(View.INVISIBLE);
			}
				break;
			}
		}

		DataHandler(ListView listView, ProgressBar progressBar) {
			this.listView = listView;
			this.progressBar = progressBar;
		}
	}

	/**
	 * Removes every row whose _id is greater than 0 from the clips table, then reloads the list,
	 * shows a toast and closes the screen.
	 */
	class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			SQLiteDatabase db = mDatabaseHelper.getInstance(
					showSavedClipsAcitivity.this).getReadableDatabase();

			db.delete("clips", "_id>?", new String[] { "0" });
			startFetch();

			if (toast == null)
				toast = Toast.makeText(showSavedClipsAcitivity.this,
						R.string.app_toast_complied, Toast.LENGTH_SHORT);
			else
				toast.setText(R.string.app_toast_complied);

			toast.show();
			finish();
		}
	}

	class CloseLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			if (toast == null)
				toast = Toast.makeText(showSavedClipsAcitivity.this,
						"Global unhandle exception handler test.",
						Toast.LENGTH_SHORT);
			else
				toast.setText("Global unhandle exception handler test.");

			toast.show();

			// The exception leaves onLongClick on the UI thread, so it goes to the process's
			// default uncaught exception handler after the toast is shown.
			throw new IllegalStateException("This is a test");
		}
	}

	class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Copies the text shown in the tapped row's TextView, not a value read from the cursor, as a
	 * plain-text clip with no label.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i,
				long l) {
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText(null,
							((TextView) view.findViewById(R.id.clip_item_textview))
									.getText()));
			startFetch();
			bn_del.setEnabled(true);

			if (toast == null)
				toast = Toast.makeText(showSavedClipsAcitivity.this,
						R.string.app_toast_copied, Toast.LENGTH_SHORT);
			else
				toast.setText(R.string.app_toast_copied);

			toast.show();
			finish();
		}
	}
}
