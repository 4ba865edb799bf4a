/*
 * Shows the download service's file list and sends each tap either to a progress dialog or to a
 * video player. onCreate sets up the list's click handlers first, then starts DownloadService and
 * binds to it. Only when the binding connects does mConnection build the adapter over the
 * service's list, hand it back to the service, register a change listener and attach the adapter
 * to the list view. The options menu offers a URL prompt that feeds download() and a preferences
 * screen. onDestroy removes the listener and then unbinds.
 */
package com.zendenia.tb1.mate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher screen: the service's download list with the ad banner below it. It starts and
 * binds DownloadService and shows the service's own list through the adapter it hands back.
 */
public class DownloadList extends Activity {

	/**
	 * Set when the binding connects and cleared when it disconnects. The click handlers and
	 * download() use it without a check, so they assume a live binding.
	 */
	private DownloadService downloader;
	private ArrayAdapter<DownloadData> mAdapter;
	private ListView mListView;
	/**
	 * Records that unbindService is still owed, so onDestroy unbinds at most once.
	 */
	private boolean isBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mListView = (ListView) findViewById(R.id.listview);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadData dd = mAdapter.getItem(position);
				// A running download still has a thread in the service, so its row opens the
				// progress dialog keyed by downloadID. A finished or found file has no thread and
				// is played directly.
				if (downloader.getDownloadThread(dd.downloadID) != null) {
					Intent intent = new Intent(DownloadList.this, DownloadDialog.class);
					intent.putExtra("downloadID", dd.downloadID);
					startActivity(intent);
				} else {
					play(dd.path);
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final DownloadData dd = mAdapter.getItem(position);
				// A long press offers one action: deleting the file at the row's path through the
				// service.
				new AlertDialog.Builder(DownloadList.this)
						.setTitle(dd.filename)
						.setItems(new CharSequence[] { getString(R.string.menu_delete_file) },
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloader.deleteFile(dd.path);
									}
								})
						.show();
				// Returning true consumes the long press, so the short-click listener does not
				// also fire.
				return true;
			}
		});

		Intent intent = new Intent(this, DownloadService.class);
		// startService keeps the service running after onDestroy unbinds, so downloads outlive
		// this screen. The binding then delivers the service object to mConnection asynchronously.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		isBound = true;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloader = ((DownloadService.DownloadBinder) service).getService();
			// The adapter is built over the list returned by getVideoList and is handed back to
			// the service through setArrayAdapter, so the service can drive the rows.
			mAdapter = new ArrayAdapter<DownloadData>(DownloadList.this, R.layout.list_row, R.id.filename,
					downloader.getVideoList()) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// super.getView inflates or reuses list_row. The filename and a current/total
					// size line are then set on it; for example, 300000 of 300000 bytes shows as
					// 292 KB/292 KB.
					View row = super.getView(position, convertView, parent);
					DownloadData dd = getItem(position);
					((TextView) row.findViewById(R.id.filename)).setText(dd.filename);
					((TextView) row.findViewById(R.id.desc)).setText(DownloadService.getKBString(dd.currSize)
							+ "/" + DownloadService.getKBString(dd.totalSize));
					return row;
				}
			};
			downloader.setArrayAdapter(mAdapter);
			// Downloads report from their own threads, so the list is refreshed on the UI thread.
			downloader.setDownloadChangeListener(new DownloadService.DownloadChangeListener() {
				public void onDownloadChanged(DownloadData dd) {
					runOnUiThread(new Runnable() {
						public void run() {
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			mListView.setAdapter(mAdapter);
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the service reference is dropped; the adapter and the list view stay as they
			// are.
			downloader = null;
		}
	};

	@Override
	protected void onDestroy() {
		// downloader is null if the binding never connected or was lost. Otherwise the listener is
		// removed before unbinding, so the service stops calling back into this activity.
		if (downloader != null) {
			downloader.removeDownloadChangeListener();
		}
		if (isBound) {
			unbindService(mConnection);
			isBound = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource IDs double as menu item IDs, which lets onOptionsItemSelected switch on
		// the same constants.
		menu.add(0, R.string.menu_url, 0, R.string.menu_url);
		menu.add(0, R.string.menu_preferences, 0, R.string.menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.menu_url:
			final EditText address = new EditText(this);
			address.setSingleLine(true);
			new AlertDialog.Builder(this)
					.setTitle(R.string.menu_url)
					.setView(address)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The typed address is trimmed, and download() ignores it if it is
							// empty.
							download(address.getText().toString().trim());
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return true;
		case R.string.menu_preferences:
			startActivity(new Intent(this, TubeMatePref.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Downloads the address into the download folder under its last path segment. */
	private void download(String url) {
		if (url.length() == 0) {
			return;
		}
		// The folder comes from the preference and defaults to a Video directory on external
		// storage.
		String folder = PreferenceManager.getDefaultSharedPreferences(this).getString(
				TubeMatePref.PREF_KEY_FOLDER,
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Video");
		downloader.download(url, folder + "/" + Uri.parse(url).getLastPathSegment(), "url", 0);
	}

	private void play(String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Any installed video viewer may take the file. If none can, startActivity throws and
			// a toast reports the failure instead.
			intent.setDataAndType(Uri.parse("file:///" + path), "video/*");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.toast_fail_to_play, Toast.LENGTH_SHORT).show();
		}
	}
}
