/*
 * Drives the ad SDK end to end inside a Robolectric app: the banner on the launcher screen, its
 * click and expand flows, and the landing and detail activities. Each test gets a fresh Phone over
 * a temporary folder whose files its server hands out, and the SDK's static singletons are cleared
 * first so no state passes between tests. The helpers imitate what a real WebView would report by
 * calling the ad's WebViewClient callbacks by hand and then running the looper. awaitReports polls
 * the server for report requests, which arrive off the main thread.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import com.zendenia.tb1.mate.R;

import standin.OutsideServers;
import standin.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	private Phone phone;

	@Before
	public void start() throws Exception {
		// a new app process: the SDK's singletons start empty
		ReflectionHelpers.setStaticField(AdManager.class, "mSelf", null);
		AdAnimation.mSelf = null;
		phone = new Phone(served.getRoot());
	}

	@After
	public void stop() throws Exception {
		// Resets the static test id that testIdShowsItsAssetPage sets, so it cannot carry into
		// later tests.
		AdBannerView.setTestId(0);
		phone.close();
	}

	private AdBannerView banner() throws Exception {
		phone.launch();
		// Runs the looper for 700 ms so the banner can make its first request and load its first
		// view before the test looks it up.
		phone.run(700);
		return (AdBannerView) phone.screen.findViewById(R.id.ad);
	}

	/** The banner's first ad, once its page has loaded. */
	private AdViewWeb shownAd() throws Exception {
		AdViewWeb ad = (AdViewWeb) banner().getChildAt(0);
		finishLoading(ad);
		return ad;
	}

	private static ShadowWebView web(View view) {
		return shadowOf((WebView) view);
	}

	/** What the WebView does once a page has loaded. */
	private void finishLoading(AdViewWeb view) {
		// The shadow WebView only records loads, so the page-finished callback is invoked by hand
		// with the last loaded URL.
		view.mEventClient.onPageFinished(view, web(view).getLastLoadedUrl());
		phone.run(0);
	}

	/** What the WebView does when a link in its page is followed. */
	private void follow(AdViewWeb view, String link) {
		view.mEventClient.shouldOverrideUrlLoading(view, link);
		phone.run(0);
	}

	private String deviceId() {
		return Settings.System.getString(phone.app.getContentResolver(), "SmartAd DID v2");
	}

	private List<StandInServer.Request> awaitReports(String path, int count) {
		// Polls for up to five seconds, running the looper 20 ms at a time, and returns whatever
		// has arrived. Callers index into the result, so too few reports show up as an index
		// error.
		long end = System.currentTimeMillis() + 5000;
		while (phone.server.requestsTo(OutsideServers.AD_HOST, path).size() < count && System.currentTimeMillis() < end) {
			phone.run(20);
		}
		return phone.server.requestsTo(OutsideServers.AD_HOST, path);
	}

	@Test
	public void bannerAsksForAnAdShowsItAndReportsIt() throws Exception {
		AdBannerView banner = banner();
		// The ad request carries the manifest's slot id as a and the device id stored in system
		// settings as b.
		StandInServer.Request ask = phone.server.requestsTo(OutsideServers.AD_HOST, "/adMobileReq.do").get(0);
		assertEquals("video-slot", ask.param("a"));
		assertEquals(deviceId(), ask.param("b"));

		AdViewWeb first = (AdViewWeb) banner.getChildAt(0);
		// The first view loads port0 for ad 101 and stays invisible until its page finishes. It
		// then becomes visible, and an exposure report for 101 follows.
		assertEquals("http://www.adnetwork.example/product/images/101/port0.html", web(first).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, first.getVisibility());
		finishLoading(first);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("101", awaitReports("/adMobileExposure.do", 1).get(0).param("b"));

		// the ad is asked for off the main thread: a server that never answers keeps no screen waiting
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Pointing the HTTP proxy at a socket that never replies makes any request hang, yet
			// startFreshAd must still return within a second.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			long asked = System.currentTimeMillis();
			banner.startFreshAd(0);
			phone.run(0);
			assertTrue(System.currentTimeMillis() - asked < 1000);
		} finally {
			// Puts the test server back as proxy so later steps reach it again.
			phone.server.useAsProxy();
		}

		// a banner the app hid stays stopped when its window shows again
		banner.setVisibility(View.GONE);
		banner.dispatchWindowVisibilityChanged(View.GONE);
		banner.dispatchWindowVisibilityChanged(View.VISIBLE);
		// After the window shows again, the request runnable must not be queued again for the
		// hidden banner.
		assertFalse(banner.mRequestAdHandler.hasCallbacks(ReflectionHelpers.getField(banner, "mRequestThread")));
	}

	@Test
	public void noAdWithoutAPermissionOrSlot() throws Exception {
		shadowOf(phone.app).denyPermissions(android.Manifest.permission.WRITE_SETTINGS);
		assertNull(AdManager.getInstance(phone.app));
		shadowOf(phone.app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
		android.os.Bundle metaData = shadowOf(phone.app.getPackageManager())
				.getInternalMutablePackageInfo(phone.app.getPackageName()).applicationInfo.metaData;
		String slot = metaData.getString("SlotId");
		metaData.remove("SlotId");
		assertNull(AdManager.getInstance(phone.app));
		metaData.putString("SlotId", slot);
		assertEquals("video-slot", AdManager.getInstance(phone.app).getSlotId());
	}

	@Test
	public void testIdShowsItsAssetPage() throws Exception {
		AdBannerView.setTestId(3);
		AdBannerView banner = banner();
		assertEquals("file:///android_asset/tc3.html", web(banner.getChildAt(0)).getLastLoadedUrl());
		assertNotNull(phone.app.getAssets().open("tc3.html"));
		assertEquals(0, phone.server.requestsTo(OutsideServers.AD_HOST, "/adMobileReq.do").size());
	}

	@Test
	public void aClickGoesThroughTheClickServerToItsTarget() throws Exception {
		AdViewWeb ad = shownAd();
		// a page that failed in the banner's other view blocks no click in this one
		AdViewWeb other = (AdViewWeb) ((AdBannerView) ad.getParent()).getChildAt(1);
		other.mEventClient.onReceivedError(other, -2, "failed", "http://www.adnetwork.example/gone.html");
		phone.run(0);
		follow(ad, "http://shop.example/item?id=7&color=red");
		// The click is wrapped in a click-tracking address made of the slot, the ad id, the target
		// and the device id. The target is URL-encoded, with & turned into ^ first, so &color
		// arrives as %5Ecolor.
		assertEquals("http://ads.sdk-server.example/adMobileClick.do?a=video-slot&b=101&c="
				+ "http%3A%2F%2Fshop.example%2Fitem%3Fid%3D7%5Ecolor%3Dred&d=" + deviceId(),
				web(ad.mAdServerRd).getLastLoadedUrl());

		// Once the redirect view's client sees a tel link, it starts the dialer with that number.
		ad.mServerRdClient.shouldOverrideUrlLoading(ad.mAdServerRd, "tel:0212345678");
		phone.run(0);
		Intent dial = shadowOf(phone.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0212345678", dial.getDataString());

		// An ordinary web target opens AdLandActivity with the URL and the ad id as extras.
		ad.mServerRdClient.shouldOverrideUrlLoading(ad.mAdServerRd, "http://shop.example/item?id=7");
		phone.run(0);
		Intent land = shadowOf(phone.screen).getNextStartedActivity();
		assertEquals(AdLandActivity.class.getName(), land.getComponent().getClassName());
		assertEquals("http://shop.example/item?id=7", land.getStringExtra("url"));
		assertEquals("101", land.getStringExtra("adid"));

		// A PDF target is fetched from the served folder into lp_youtube.pdf on external storage
		// and opened as application/pdf from that file.
		byte[] menu = "%PDF-1.4 menu".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(served.getRoot(), "menu.pdf").toPath(), menu);
		ad.mServerRdClient.shouldOverrideUrlLoading(ad.mAdServerRd, "http://" + OutsideServers.VIDEO_HOST + "/menu.pdf");
		phone.run(0);
		Intent pdf = shadowOf(phone.screen).getNextStartedActivity();
		File saved = new File(Environment.getExternalStorageDirectory(), "lp_youtube.pdf");
		assertEquals("application/pdf", pdf.getType());
		assertEquals(Uri.fromFile(saved), pdf.getData());
		assertArrayEquals(menu, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void nextOpensTheExpandPageAndHideClosesIt() throws Exception {
		AdViewWeb ad = shownAd();
		AdBannerView banner = (AdBannerView) ad.getParent();
		// the last fetch found no ad while this one still shows: next opens nothing
		Object shown = ReflectionHelpers.getField(banner, "mAdProducts");
		// With no products held, next must leave mAdExpandView null.
		ReflectionHelpers.setField(banner, "mAdProducts", null);
		follow(ad, "touch://next");
		assertNull(banner.mAdExpandView);
		// Restores the fetched products so the second next can open the expand page.
		ReflectionHelpers.setField(banner, "mAdProducts", shown);

		follow(ad, "touch://next");
		AdViewWeb expand = banner.mAdExpandView;
		// The expand page is port1 of the same ad. Once it has loaded, it shows in a popup and
		// sends the second exposure report.
		assertEquals("http://www.adnetwork.example/product/images/101/port1.html", web(expand).getLastLoadedUrl());
		finishLoading(expand);
		assertTrue(banner.mPopUpWindow.isShowing());
		assertEquals("101", awaitReports("/adMobileExposure2.do", 1).get(0).param("b"));

		// Kept in a local because hide clears the field, and the test still has to check that the
		// popup itself closed.
		android.widget.PopupWindow popup = banner.mPopUpWindow;
		follow(expand, "touch://hide");
		assertFalse(popup.isShowing());
		assertNull(banner.mPopUpWindow);
	}

	@Test
	public void landingPageShowsAYoutubeAddressWithItsMenu() throws Exception {
		// A watch address is turned into a local HTML page in the app's files directory, which
		// links the video by its id and shows its thumbnail.
		Intent intent = new Intent(phone.app, AdLandActivity.class).putExtra("url", "http://www.youtube.com/watch?v=abc")
				.putExtra("adid", "101");
		AdLandActivity land = Robolectric.buildActivity(AdLandActivity.class, intent).setup().get();
		File page = land.getFileStreamPath("lp_youtube.html");
		assertEquals("file://" + page.getAbsolutePath(), web(land.mWebView).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("'vnd.youtube:abc'"));
		assertTrue(html.contains("http://i.ytimg.com/vi/abc/hqdefault.jpg"));

		// The progress bar stays visible below 100 and hides at 100.
		land.mAdLoadChrome.onProgressChanged(land.mWebView, 40);
		assertEquals(View.VISIBLE, land.mProgress.getVisibility());
		land.mAdLoadChrome.onProgressChanged(land.mWebView, 100);
		assertEquals(View.GONE, land.mProgress.getVisibility());

		RoboMenu menu = new RoboMenu(land);
		land.onCreateOptionsMenu(menu);
		assertEquals(6, menu.size());
		assertNotNull(menu.getItem(5).getIcon());
		// With history available, Back goes back in the WebView instead of finishing; only the
		// close item finishes the activity.
		web(land.mWebView).setCanGoBack(true);
		land.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web(land.mWebView).getGoBackInvocations());
		assertFalse(land.isFinishing());
		shadowOf(land).clickMenuItem(land.MENU_CLOSE);
		assertTrue(land.isFinishing());
	}

	@Test
	public void landingPageKeepsItsPageAcrossRestartsAndOpensItsOwnLinkInTheBrowser() throws Exception {
		Intent intent = new Intent(phone.app, AdLandActivity.class).putExtra("url", "http://shop.example/item")
				.putExtra("adid", "101");
		ActivityController<AdLandActivity> controller = Robolectric.buildActivity(AdLandActivity.class, intent).setup();
		AdLandActivity land = controller.get();
		// The page the user moved to must survive stop and restart rather than reloading the
		// intent's URL.
		land.mWebView.loadUrl("http://shop.example/item/2");
		controller.pause().stop().restart().resume();
		assertEquals("http://shop.example/item/2", web(land.mWebView).getLastLoadedUrl());

		// A new intent replaces the page at the next restart. The browser item still opens the
		// intent's address, not the local file.
		controller.newIntent(new Intent(intent).putExtra("url", "http://www.youtube.com/watch?v=abc"));
		controller.pause().stop().restart().resume();
		assertEquals("file://" + land.getFileStreamPath("lp_youtube.html").getAbsolutePath(),
				web(land.mWebView).getLastLoadedUrl());
		shadowOf(land).clickMenuItem(land.MENU_BROWSER);
		assertEquals("http://www.youtube.com/watch?v=abc", shadowOf(land).getNextStartedActivity().getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the view animation runs only where views are drawn
	public void detailPageShowsTheAdAndHideClosesItAfterItsAnimation() throws Exception {
		Intent intent = new Intent(phone.app, AdDetailActivity.class)
				.putExtra("url", "http://www.adnetwork.example/product/images/101/port1.html").putExtra("adid", "101");
		ActivityController<AdDetailActivity> controller = Robolectric.buildActivity(AdDetailActivity.class, intent).setup();
		AdDetailActivity detail = controller.get();
		assertEquals("http://www.adnetwork.example/product/images/101/port1.html", web(detail.mWebView).getLastLoadedUrl());
		// Opening the detail page sends the second exposure report for its ad id.
		assertEquals("101", awaitReports("/adMobileExposure2.do", 1).get(0).param("b"));
		// coming back keeps the page centred between its two pads
		controller.pause().stop().restart().resume();
		assertEquals(3, detail.mAdLayout.getChildCount());

		// Uptime is read before hide so that the delay before finishing can be measured.
		long hidden = SystemClock.uptimeMillis();
		follow(detail.mWebView, "touch://hide");
		// the page closes once the slide-out has run its second
		assertTrue(SystemClock.uptimeMillis() - hidden >= AdAnimation.SHORT_TIME);
		assertTrue(detail.isFinishing());
	}
}
