/*
 * Shows the preference screen from R.xml.pref and checks changes to the download-folder setting.
 * prefix is read in onCreate before the listener is registered in onResume, so each callback can
 * compare against it. A new folder under prefix is kept in prevFolder. Otherwise the setting is
 * rewritten to prefix plus "/Video".
 */
package com.zendenia.tb1.mate;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class TubeMatePref extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {
	
	public final static String PREF_KEY_FOLDER="pref_folder";
	/**
	 * Holds the last folder value accepted, starting from the stored setting or the default.
	 */
	public String prevFolder = "";
	private String prefix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pref);
		prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
		prevFolder = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_KEY_FOLDER, prefix + "/Video");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is active only between onResume and onPause, so changes made while paused
		// are not checked.
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences pref,
			String key) {
		if(key.equals(PREF_KEY_FOLDER))
		{
			String v = pref.getString(key, "");
			// the download folder has to stay on the external storage
			if(v.startsWith(prefix))
			{
				prevFolder = pref.getString(key, "");
				Toast.makeText(getApplicationContext(), "Folder is changed : "+prevFolder, Toast.LENGTH_SHORT).show();
			}
			else{
				// Committing fires this callback again with the default, which starts with prefix,
				// so it also shows the changed-folder toast.
				SharedPreferences.Editor e = pref.edit();
				e.putString(key, prefix+"/Video");
				e.commit();
				Toast.makeText(getApplicationContext(), "Failed to change folder. folder should be started with 'sdcard/'.\nsaving folder is changed to default folder.", Toast.LENGTH_LONG).show();
			}
		}
	}
}
