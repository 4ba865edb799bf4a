/*
 * Stand-in for the phone: runs the app in Robolectric as a phone would. It starts the outside
 * servers' stand-in and points the proxy settings at it, grants what the manifest asks as an
 * install does, has its external storage (the SD card) mounted, hands the real DownloadService's
 * binder to whoever binds it, launches the launcher activity and works it through its menu and
 * dialogs.
 *
 * main: Phone <folder to serve> <screenshot.png> <address>... enters each address through the
 * URL menu item, runs the app until those downloads end, prints each list row and each
 * notification, and saves a PNG of the screen.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendenia.tb1.mate.DownloadData;
import com.zendenia.tb1.mate.DownloadService;
import com.zendenia.tb1.mate.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class Phone implements Closeable {

	public final StandInServer server;
	public final Application app = RuntimeEnvironment.getApplication();
	public DownloadService service;
	public Activity screen;

	public Phone(File servedFolder) throws Exception {
		server = new StandInServer(new OutsideServers(servedFolder));
		server.useAsProxy();
		String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		// Every permission the manifest asks is granted at once, whereas current Android grants
		// dangerous permissions only at run time, when the user allows them.
		shadowOf(app).grantPermissions(asked);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Launches the launcher activity, with the real DownloadService behind its binding. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch() throws Exception {
		service = Robolectric.setupService(DownloadService.class);
		ComponentName name = new ComponentName(app, DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<T> launcher = (Class<T>) Class.forName(main.getComponent().getClassName());
		screen = Robolectric.buildActivity(launcher, main).setup().get();
		run(0);
		return (T) screen;
	}

	/** Enters an address through the URL menu item and its dialog, and presses OK. */
	public void enterAddress(String url) {
		shadowOf(screen).clickMenuItem(R.string.menu_url);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(0);
	}

	/** Lets the app run for about this long: the main looper's clock moves along with real time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until no entry of the download list is still downloading (two minutes at most). */
	public void runUntilDownloadsEnd() {
		long end = System.currentTimeMillis() + 120000;
		while (downloading() && System.currentTimeMillis() < end) {
			run(20);
		}
		run(150);
	}

	private boolean downloading() {
		for (DownloadData dd : service.getVideoList()) {
			if (dd.status == DownloadData.STATUS_ON_DOWNLOAD) return true;
		}
		return false;
	}

	/** Each row of the list as it shows: the file name, then the sizes. */
	public List<String> rows() {
		ListView list = (ListView) screen.findViewById(R.id.listview);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.filename)).getText() + "  "
					+ ((TextView) row.findViewById(R.id.desc)).getText());
		}
		return rows;
	}

	/** Each notification shown: its title, then its text. */
	public List<String> notifications() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return shown;
	}

	public void screenshot(File png) throws IOException {
		View decor = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One session of the phone inside Robolectric, with the arguments main was given. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {
		@Test
		public void run() throws Exception {
			String[] args = System.getProperty("phone.args").split("\n");
			try (Phone phone = new Phone(new File(args[0]))) {
				phone.launch();
				for (int i = 2; i < args.length; i++) {
					phone.enterAddress(args[i]);
				}
				phone.runUntilDownloadsEnd();
				for (DownloadData dd : phone.service.getVideoList()) {
					System.out.println("[file] " + dd.path + " (" + new File(dd.path).length() + " bytes)");
				}
				for (String row : phone.rows()) System.out.println("[list] " + row);
				for (String n : phone.notifications()) System.out.println("[notification] " + n);
				phone.screenshot(new File(args[1]).getAbsoluteFile());
				System.out.println("[screenshot] " + new File(args[1]).getAbsolutePath());
			}
		}
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: Phone <folder to serve> <screenshot.png> <address>...");
			System.exit(2);
		}
		System.setProperty("phone.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Session.class);
		for (Failure f : result.getFailures()) System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
