/*
 * Runs the download app end to end under Robolectric. Each test launches the list screen on a
 * Phone, enters addresses, and lets the service download files written into a temporary folder
 * that the video host serves. Results are checked on disk in the Video folder, in the database, in
 * the list rows and in notifications, and error reports are checked at the report host. Two tests
 * use a socket server of their own instead, so they can hold back or cut short the answer.
 */
package com.zendenia.tb1.mate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.OutsideServers;
import standin.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private Phone phone;
	private File folder;

	@Before
	public void start() throws Exception {
		phone = new Phone(served.getRoot());
		folder = new File(Environment.getExternalStorageDirectory(), "Video");
	}

	@After
	public void stop() throws Exception {
		phone.close();
	}

	private byte[] serve(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes each file's content repeatable.
		new Random(size).nextBytes(bytes);
		Files.write(new File(served.getRoot(), name).toPath(), bytes);
		return bytes;
	}

	private String url(String name) {
		return "http://" + OutsideServers.VIDEO_HOST + "/" + name;
	}

	private void downloadAll(String... names) throws Exception {
		phone.launch();
		for (String name : names) phone.enterAddress(url(name));
		phone.runUntilDownloadsEnd();
	}

	private DownloadDialog openEntry(int position) {
		ListView list = (ListView) phone.screen.findViewById(R.id.listview);
		// Clicking a row with a live download starts DownloadDialog, and the started intent is
		// then used to build that activity.
		list.performItemClick(null, position, 0);
		Intent intent = shadowOf(phone.screen).getNextStartedActivity();
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, intent).setup().get();
		phone.run(0);
		return dialog;
	}

	@Test
	public void downloadsAnAddressIntoTheFolder() throws Exception {
		byte[] clip = serve("clip.mp4", 300000);
		phone.launch();
		phone.enterAddress(url("clip.mp4?from=list"));
		phone.runUntilDownloadsEnd();

		File file = new File(folder, "clip.mp4");
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
		assertEquals(300000, new DownloadDataHelper(phone.app).query(file.getPath()).totalSize);
		// 300000 bytes show as 292 KB, so sizes appear as whole kilobytes rounded down.
		assertEquals(Arrays.asList("clip.mp4  292 KB/292 KB"), phone.rows());
		assertEquals(Arrays.asList("clip.mp4: Completed : 292 KB"), phone.notifications());
	}

	@Test
	public void resumesAPartialFileAndTakes416AsComplete() throws Exception {
		byte[] clip = serve("clip.mp4", 200000);
		byte[] whole = serve("whole.mp4", 10240);
		folder.mkdirs();
		// Half of clip.mp4 is already on disk, so its request asks for bytes from 50000 on.
		// whole.mp4 is already complete, so its range starts at its full length, which the title's
		// 416 case treats as done.
		Files.write(new File(folder, "clip.mp4").toPath(), Arrays.copyOf(clip, 50000));
		Files.write(new File(folder, "whole.mp4").toPath(), whole);
		downloadAll("clip.mp4", "whole.mp4");

		assertArrayEquals(clip, Files.readAllBytes(new File(folder, "clip.mp4").toPath()));
		assertEquals("bytes=50000-", phone.server.requestsTo(OutsideServers.VIDEO_HOST, "/clip.mp4").get(0).header("Range"));
		assertEquals("bytes=10240-", phone.server.requestsTo(OutsideServers.VIDEO_HOST, "/whole.mp4").get(0).header("Range"));
		// 200000 bytes is 195 KB and 10240 is 10 KB.
		assertTrue(phone.notifications().containsAll(Arrays.asList("clip.mp4: Completed : 195 KB", "whole.mp4: Completed : 10 KB")));
	}

	/** A server of the test's own that, once the latch opens, declares so many bytes, sends so many and closes. */
	private static ServerSocket ownServer(CountDownLatch answer, int declared, int sent) throws Exception {
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads request lines up to the blank line that ends the headers before waiting on
				// the latch.
				while (!in.readLine().isEmpty()) {}
				answer.await();
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + declared + "\r\n\r\n").getBytes());
				// Sending fewer bytes than Content-Length and then closing cuts the body short.
				s.getOutputStream().write(new byte[sent]);
			} catch (Exception e) {}
		}).start();
		return server;
	}

	@Test
	public void failedDownloadsEndInErrors() throws Exception {
		int closed;
		// Binding a socket and closing it again yields a local port with nothing listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		String far = "http://127.0.0.1:" + closed + "/far.mp4";
		// A latch already at zero lets the cut server answer at once, declaring 100000 bytes and
		// sending 30000.
		try (ServerSocket cut = ownServer(new CountDownLatch(0), 100000, 30000)) {
			phone.launch();
			phone.enterAddress(url("missing.mp4"));
			phone.enterAddress(far);
			phone.enterAddress("http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp4");
			phone.runUntilDownloadsEnd();
			phone.enterAddress(far);
			phone.runUntilDownloadsEnd();
		}

		List<String> shown = phone.notifications();
		assertTrue(shown.toString(), shown.contains("missing.mp4: ERROR : File Not Found(404)"));
		assertTrue(shown.toString(), shown.contains("far.mp4: ERROR : Connection refused"));
		// 30000 of 100000 bytes show as 29 KB/97 KB.
		assertTrue(shown.toString(), shown.contains("cut.mp4: Dropped:  : 29 KB/97 KB"));
		assertEquals(30000, new File(folder, "cut.mp4").length());
		List<StandInServer.Request> reports = phone.server.requestsTo(OutsideServers.REPORT_HOST, "/report.jsp");
		assertEquals(3, reports.size());
		List<String> codes = new ArrayList<String>();
		for (StandInServer.Request report : reports) {
			codes.add(report.param("code"));
			assertEquals("url", report.param("vid"));
			if (report.param("code").equals("200")) {
				assertEquals("100000", report.param("total_bytes"));
				assertEquals("30000", report.param("curr_bytes"));
			}
		}
		Collections.sort(codes);
		// Three reports arrive, two with code 100 and one with code 200. The 200 report carries
		// the cut download's declared and received byte counts.
		assertEquals(Arrays.asList("100", "100", "200"), codes);
	}

	@Test
	public void dialogCancelsARunningDownload() throws Exception {
		serve("big.mp4", 400000);
		phone.server.chunkDelayMillis = 50;
		phone.launch();
		phone.enterAddress(url("big.mp4"));
		int id = phone.service.getVideoList().get(0).downloadID;
		// Waits up to 250 rounds of 20 ms for the total size to be known, so the dialog opens on a
		// running download; the 50 ms chunk delay keeps it running.
		for (int i = 0; i < 250 && phone.service.getDownloadThread(id).totalBytes == 0; i++) phone.run(20);

		DownloadDialog dialog = openEntry(0);
		dialog.findViewById(R.id.ButtonCancel).performClick();
		phone.runUntilDownloadsEnd();

		assertTrue(dialog.isFinishing());
		assertNull(phone.service.getDownloadThread(id));
		assertTrue(new File(folder, "big.mp4").length() < 400000);
		// A cancelled download leaves a partial file and posts no notification.
		assertEquals(0, phone.notifications().size());
	}

	@Test
	public void dialogOpenedBeforeTheSizeIsKnownFollowsTheDownloadToItsEnd() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		try (ServerSocket held = ownServer(answer, 5000, 5000)) {
			// with the site's cookies at hand the download asks the held server at once
			android.webkit.CookieManager.getInstance().setCookie("m.youtube.com", "PREF=f2=8000000");
			phone.launch();
			phone.enterAddress("http://127.0.0.1:" + held.getLocalPort() + "/held.mp4");
			int id = phone.service.getVideoList().get(0).downloadID;
			// The dialog opens while the server still holds its answer, so the download thread
			// exists and the total is not yet known.
			DownloadDialog dialog = openEntry(0);
			assertFalse(dialog.isFinishing());
			assertNotNull(phone.service.getDownloadThread(id));

			answer.countDown();
			phone.runUntilDownloadsEnd();
			assertFalse(dialog.isFinishing());
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.ButtonPlay).getVisibility());
			// 5000 bytes show as 4 KB/4 KB at 100%.
			assertTrue(((TextView) dialog.findViewById(R.id.TextViewStatus)).getText().toString().startsWith("4 KB/4 KB (100%, "));
		}
	}

	@Test
	public void dialogPlaysAndGoesToTheListOnceEnded() throws Exception {
		serve("a.mp4", 5000);
		serve("b.mp4", 6000);
		downloadAll("a.mp4", "b.mp4");

		DownloadDialog dialog = openEntry(0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.ButtonPlay).getVisibility());
		// After the download ends, Cancel goes back to the list instead of stopping anything.
		dialog.findViewById(R.id.ButtonCancel).performClick();
		Intent list = shadowOf(dialog).getNextStartedActivity();
		assertEquals(DownloadList.class.getName(),
				phone.app.getPackageManager().resolveActivity(list, 0).activityInfo.name);
		dialog.findViewById(R.id.ButtonPlay).performClick();
		phone.run(0);
		Intent play = shadowOf(dialog).getNextStartedActivity();
		assertEquals("video/*", play.getType());
		assertEquals("file:///" + new File(folder, "a.mp4").getPath(), play.getDataString());

		dialog = openEntry(1);
		// With the release string Robolectric reports by default, Save MP3 starts an audio viewer
		// rather than making a copy.
		dialog.findViewById(R.id.ButtonSaveMP3).performClick();
		phone.run(0);
		assertEquals("audio/*", shadowOf(dialog).getNextStartedActivity().getType());
	}

	@Test
	public void savesAnMp3CopyBeforeAndroid22() throws Exception {
		// Setting the release string to 2.0.1 makes the MP3 button open the title and artist form
		// instead.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "2.0.1");
		byte[] song = serve("song.mp4", 8000);
		downloadAll("song.mp4");

		DownloadDialog dialog = openEntry(0);
		dialog.findViewById(R.id.ButtonSaveMP3).performClick();
		phone.run(0);
		assertEquals("song", ((EditText) dialog.findViewById(R.id.EditTitle)).getText().toString());
		((EditText) dialog.findViewById(R.id.EditArtist)).setText("Kim");
		dialog.findViewById(R.id.ButtonSaveMP3_2).performClick();
		phone.run(0);

		// The copy goes under mp3 in the folder and is recorded at 8000 bytes, listed as 7 KB. The
		// toast names its path, and the artist goes into the media store insert.
		File mp3 = new File(folder, "mp3/song.mp3");
		assertArrayEquals(song, Files.readAllBytes(mp3.toPath()));
		assertEquals(8000, new DownloadDataHelper(phone.app).query(mp3.getPath()).totalSize);
		assertTrue(phone.rows().contains("song.mp3  7 KB/7 KB"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(mp3.getPath()));
		assertEquals("Kim", shadowOf(phone.app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Audio.Media.ARTIST));
	}

	@Test
	public void startDropsMissingFilesAndAddsFoundOnes() throws Exception {
		DownloadDataHelper db = new DownloadDataHelper(phone.app);
		// At launch, a record whose file is missing is dropped, and a file on disk with no record
		// is added as local. The found file takes id 135001.
		db.insert(new DownloadData(135001, "gone.mp4", new File(folder, "gone.mp4").getPath(), "url", 0));
		folder.mkdirs();
		Files.write(new File(folder, "found.mp4").toPath(), new byte[3072]);
		phone.launch();

		assertEquals(Arrays.asList("found.mp4  3 KB/3 KB"), phone.rows());
		assertNull(db.query(new File(folder, "gone.mp4").getPath()));
		DownloadData found = db.query(new File(folder, "found.mp4").getPath());
		assertEquals(135001, found.downloadID);
		assertEquals("local", found.vid);

		((ListView) phone.screen.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		assertEquals("video/*", shadowOf(phone.screen).getNextStartedActivity().getType());
	}

	@Test
	public void deletesAFileFromTheList() throws Exception {
		folder.mkdirs();
		File old = new File(folder, "old.mp4");
		Files.write(old.toPath(), new byte[100]);
		phone.launch();

		ListView list = (ListView) phone.screen.findViewById(R.id.listview);
		// The long-click listener is called directly, then the dialog's only item, delete, is
		// clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		assertFalse(old.exists());
		assertNull(new DownloadDataHelper(phone.app).query(old.getPath()));
		assertEquals(0, phone.rows().size());
	}
}
