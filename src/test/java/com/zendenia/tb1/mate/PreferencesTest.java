/*
 * Robolectric test that the folder preference of TubeMatePref keeps a path under external storage
 * and rejects one outside it. A path under the storage root stays stored, is copied to prevFolder
 * and is announced by a toast. A path outside it fails with a toast. After each commit the main
 * looper is idled so pending main-thread work runs before the checks.
 */
package com.zendenia.tb1.mate;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void keepsTheFolderOnlyOnExternalStorage() {
		TubeMatePref pref = Robolectric.buildActivity(TubeMatePref.class).setup().get();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(pref);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertNotNull(pref.findPreference(TubeMatePref.PREF_KEY_FOLDER));

		sp.edit().putString(TubeMatePref.PREF_KEY_FOLDER, root + "/Movies").commit();
		ShadowLooper.idleMainLooper();
		assertEquals(root + "/Movies", sp.getString(TubeMatePref.PREF_KEY_FOLDER, null));
		assertEquals(root + "/Movies", pref.prevFolder);
		assertEquals("Folder is changed : " + root + "/Movies", ShadowToast.getTextOfLatestToast());

		sp.edit().putString(TubeMatePref.PREF_KEY_FOLDER, "/data/elsewhere").commit();
		ShadowLooper.idleMainLooper();
		// A rejected path does not bring back the previous /Movies value: the stored value ends up
		// as root + "/Video".
		assertEquals(root + "/Video", sp.getString(TubeMatePref.PREF_KEY_FOLDER, null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to change folder."));
	}
}
