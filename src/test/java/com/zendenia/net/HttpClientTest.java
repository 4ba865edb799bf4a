/*
 * Exercises HttpClient against a local server whose answer depends on the path: a plain page, a
 * gzip body, a gzip body cut in half, a login that sets two cookies, and 404 for anything else.
 * The tests cover reading whole pages, pulling text out between delimiter pairs, keeping cookies
 * with one excluded, adding and removing request headers, and how a 404 reaches the progress
 * listener.
 */
package com.zendenia.net;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;
import standin.StandInServer.Response;

public class HttpClientTest {

	private final StandInServer server = new StandInServer(r -> {
		switch (r.path) {
		case "/page":
			return new Response(200, "<title>Hello</title>\n<b>one</b>");
		case "/gzip":
			return new Response(200, gzip("x <id>42</id>\n<name>clip</name> <n>7</n>"))
					.header("Content-Encoding", "gzip");
		case "/cut-gzip": {
			// a gzip body cut short well after its first line
			StringBuilder text = new StringBuilder("<id>42</id>\n");
			// A seeded Random makes the cut body the same on every run. Random letters with a
			// newline every 13th character give many short lines, so the read fails well past the
			// first.
			java.util.Random letters = new java.util.Random(1);
			for (int i = 0; i < 40000; i++) text.append(i % 13 == 12 ? '\n' : (char) ('a' + letters.nextInt(26)));
			byte[] whole = gzip(text.toString());
			// Keeping half of the compressed bytes leaves the decoder short of data partway
			// through the text.
			return new Response(200, java.util.Arrays.copyOf(whole, whole.length / 2)).header("Content-Encoding", "gzip");
		}
		case "/login":
			return new Response(200, "ok").header("Set-Cookie", "user=kim; path=/")
					.header("Set-Cookie", "session=abc; path=/");
		default:
			return new Response(404, "missing");
		}
	});

	/**
	 * Declared with throws Exception because the server field's initialiser may throw a checked
	 * exception.
	 */
	public HttpClientTest() throws Exception {
	}

	private static byte[] gzip(String text) throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(bytes)) {
			z.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	@Test
	public void readsPagesAndValuesBetweenDelimiters() throws Exception {
		HttpClient http = new HttpClient();
		// getDataFromUrl joins lines without their newlines, so the expected text has none.
		assertEquals("<title>Hello</title><b>one</b>", http.getDataFromUrl(server.address() + "/page"));
		assertEquals("Hello", http.getParamFromUrl(server.address() + "/page", "<title>", "</title>"));

		String[] values = http.getParamFromUrl(server.address() + "/gzip",
				new String[] { "<id>", "<name>", "<none>" }, new String[] { "</id>", "</name>", "</none>" });
		// A delimiter pair that never appears in the body comes back as null.
		assertArrayEquals(new String[] { "42", "clip", null }, values);

		// a read error after the first line marks the pair still searched for
		values = http.getParamFromUrl(server.address() + "/cut-gzip",
				new String[] { "<id>", "<name>" }, new String[] { "</id>", "</name>" });
		// The value found before the read error is still kept.
		assertEquals("42", values[0]);
		assertTrue(values[1], values[1].startsWith("ERR : "));
	}

	@Test
	public void keepsCookiesButTheExcludedOne() throws Exception {
		HttpClient http = new HttpClient(new Properties());
		// The excluded cookie is given in the same name=value; form the client stores. Only the
		// other cookie is then returned, and it is sent without its trailing space.
		http.setExcludeCookie("session=abc; ");
		assertEquals("user=kim; ", http.getCookiesFromUrl(server.address() + "/login"));
		http.getDataFromUrl(server.address() + "/page");
		// Index 1 is the second request: the page fetch that follows the login.
		assertEquals("user=kim;", server.requests.get(1).header("Cookie"));
	}

	@Test
	public void aPlainClientSendsItsCookiesAndHeaders() throws Exception {
		HttpClient http = new HttpClient();
		http.getCookiesFromUrl(server.address() + "/login");
		http.getDataFromUrl(server.address() + "/page");
		String cookie = server.requests.get(1).header("Cookie");
		assertTrue(cookie, cookie != null && cookie.contains("user=kim") && cookie.contains("session=abc"));

		// An added header goes with every request until it is removed, so request 2 carries Range
		// and request 3 does not.
		http.addHeader("Range", "bytes=5-");
		http.getDataFromUrl(server.address() + "/page");
		http.removeHeader("Range");
		http.getDataFromUrl(server.address() + "/page");
		assertEquals("bytes=5-", server.requests.get(2).header("Range"));
		assertNull(server.requests.get(3).header("Range"));
	}

	@Test
	public void notFoundGivesNullAndAnError() throws Exception {
		final Exception[] error = new Exception[1];
		HttpClient http = new HttpClient();
		http.SetProgressListener(new HttpProgressListener() {
			public void setTotalBytes(long value) {}
			public void setCurrBytes(long value) {}
			public boolean isRunning() { return true; }
			public void setError(Exception err) { error[0] = err; }
		});
		assertNull(http.getDataFromUrl(server.address() + "/nothing"));
		// result holds the HTTP status, and the listener receives an error naming it.
		assertEquals(404, http.result);
		assertEquals("HTTP Response Error: 404", error[0].getMessage());
	}
}
