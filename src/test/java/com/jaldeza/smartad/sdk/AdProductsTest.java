/*
 * Checks how AdProducts turns a server answer or a test id into ad pages. A JSON answer gives the
 * ad id, an exposure time given in seconds and returned in milliseconds, and one page per
 * comma-separated height in d. Each page is port<index>.html under the ad's folder. Non-JSON or
 * incomplete answers leave no ad id.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdProductsTest {

	@Test
	public void parsesAServerAnswer() {
		AdProducts one = new AdProducts("{\"a\":\"77\",\"b\":12,\"d\":\"50\",\"f\":\"success\"}");
		assertEquals("77", one.getAdId());
		// A b of 12 becomes 12000, so exposure is held in milliseconds.
		assertEquals(12000, one.getExposure());
		assertEquals(1, one.getCount());
		assertEquals("http://www.adnetwork.example/product/images/77/port0.html", one.getInfo(0).mUrl);
		assertEquals(50, one.getInfo(0).mHeight);
		assertNull(one.getInfo(1));

		// A d of 50,280 gives two pages: port0 at 50 and port1 at 280.
		AdProducts two = new AdProducts("{\"a\":\"78\",\"b\":5,\"d\":\"50,280\",\"f\":\"success\"}");
		assertEquals(2, two.getCount());
		assertEquals("http://www.adnetwork.example/product/images/78/port1.html", two.getInfo(1).mUrl);
		assertEquals(280, two.getInfo(1).mHeight);
	}

	@Test
	public void aBadAnswerLeavesNoAd() {
		assertNull(new AdProducts("<html>busy</html>").getAdId());
		assertNull(new AdProducts("{\"a\":\"79\"}").getAdId());
	}

	@Test
	public void testIdsGiveTheirAssetPages() {
		// Test ids map to bundled asset pages: 3 gives the single page tc3, 17 gives tc15 plus
		// expand3, and 31 gives no page at all.
		AdProducts plain = new AdProducts("3", 15000);
		assertEquals(1, plain.getCount());
		assertEquals("file:///android_asset/tc3.html", plain.getInfo(0).mUrl);

		AdProducts expand = new AdProducts("17", 15000);
		assertEquals("file:///android_asset/tc15.html", expand.getInfo(0).mUrl);
		assertEquals("file:///android_asset/expand3.html", expand.getInfo(1).mUrl);
		assertEquals(0, new AdProducts("31", 15000).getCount());
	}
}
