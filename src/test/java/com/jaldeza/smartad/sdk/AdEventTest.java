/*
 * Checks how AdEvent.parse maps a link followed inside an ad page to an event id, a scheme and the
 * data after that scheme. Every case goes through one helper against the same base page address.
 * Touch links match regardless of case, several spellings map to one scheme, and an unknown scheme
 * gives id -1 with null scheme and data.
 */
package com.jaldeza.smartad.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class AdEventTest {

	/**
	 * The link doubles as the assertion message, so a failure names the link that broke.
	 */
	private static void assertEvent(String url, int id, String scheme, String data) {
		AdEvent e = AdEvent.parse("file:///android_asset/tc1.html", url);
		assertEquals(url, id, e.getId());
		assertEquals(url, scheme, e.getScheme());
		assertEquals(url, data, e.getData());
	}

	@Test
	public void parsesEachKindOfLink() {
		assertEvent("touch://hide", AdEvent.HIDE, "", "");
		assertEvent("TOUCH://?Close", AdEvent.HIDE, "", "");
		assertEvent("touch://next", AdEvent.NEXT, "", "");
		assertEvent("tel://0212345678", AdEvent.TEL, "tel:", "0212345678");
		assertEvent("tel:0212345678", AdEvent.TEL, "tel:", "0212345678");
		assertEvent("map://?q=37.5,127.0", AdEvent.MAP, "http://maps.google.co.kr", "?q=37.5,127.0");
		assertEvent("http://maps.google.co.kr/maps?q=seoul", AdEvent.MAP, "http://maps.google.co.kr", "/maps?q=seoul");
		assertEvent("http://www.youtube.com/watch?v=abc", AdEvent.YOUTUBE, "http://www.youtube.com", "/watch?v=abc");
		assertEvent("http://cdn.example/clip.MP4", AdEvent.MOVIE, "http://", "cdn.example/clip.MP4");
		assertEvent("rtsp://cdn.example/clip.mp4", AdEvent.MOVIE, "rtsp://", "cdn.example/clip.mp4");
		assertEvent("http://cdn.example/menu.pdf", AdEvent.PDF, "http://", "cdn.example/menu.pdf");
		// A leading c before http is stripped, which gives a plain HTTP event.
		assertEvent("chttp://shop.example/a", AdEvent.HTTP, "http://", "shop.example/a");
		assertEvent("http://shop.example/a?b=1", AdEvent.HTTP, "http://", "shop.example/a?b=1");
		assertEvent("market://details?id=x", AdEvent.MARKET, "market://", "details?id=x");
		assertEvent("mail:kim@mail.example", AdEvent.EMAIL, "mailto:", "kim@mail.example");
		assertEvent("mailto:kim@mail.example", AdEvent.EMAIL, "mailto:", "kim@mail.example");
		assertEvent("vnd.youtube:abc", AdEvent.YOUTUBEF, "vnd.youtube:", "abc");
		// An unrecognised scheme yields -1 and null fields rather than an exception.
		assertEvent("ftp://files.example/a", -1, null, null);
	}

	@Test
	public void dropsTheBaseAddressBeforeParsing() {
		// A link made of the page's own address plus ? loses that prefix, leaving the embedded
		// touch link as the event URL.
		AdEvent e = AdEvent.parse("file:///android_asset/tc1.html", "file:///android_asset/tc1.html?touch://next");
		assertEquals(AdEvent.NEXT, e.getId());
		assertEquals("touch://next", e.getUrl());
	}
}
