/*
 * Sends one request to a fixed URL, optionally writing a message body, and keeps the response
 * text, final URL and last exception in fields for the getters to read. The constructor parses the
 * address and records a parse failure instead of throwing. Connect opens, writes, reads and tears
 * down the connection inside an attempt loop, and DisConnect releases any open connection. Success
 * means a 2xx status; any thrown exception is logged, stored and makes the result false.
 */
package com.jaldeza.smartad.sdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HTTPConnector {
	protected static final String TAG = "HTTPConnector";

	protected static final int URL_MSG_SIZE_MAX = 4096;
	
	/**
	 * Milliseconds, applied separately as the connect timeout and the read timeout.
	 */
	protected final int HTTP_TIMEOUT = 3000;

	protected HttpURLConnection mHttpConnection;

	protected int mAttemptCnt;

	protected int mAttemptMax;

	protected String mPostMessage;

	protected URL mUrl;

	protected boolean mResponseExpect;

	protected String mResponseMessage;

	protected Exception mException;

	protected boolean mAbort;
	
	protected int mTimeOut = HTTP_TIMEOUT;

	public HTTPConnector(String serverPath, String msg, boolean resExpect) {
		mPostMessage = msg;
		mAttemptCnt = 0;
		// Allows one pass of the attempt loop in Connect.
		mAttemptMax = 1;
		mHttpConnection = null;
		mAbort = false;
		mResponseExpect = resExpect;

		try {
			mUrl = new URL(serverPath);
		} catch (MalformedURLException e) {
			// A null URL makes Connect return false at once, and the parse error stays available
			// through getException.
			mUrl = null;
			mException = e;
		}
	}

	public final URL getURL() {
		return mUrl;
	}

	String getRspMessage() {
		return mResponseMessage;
	}

	String getPostMessage() {
		return mPostMessage;
	}

	public boolean getResponseExpect() {
		return mResponseExpect;
	}

	public Exception getException() {
		return mException;
	}

	public boolean Connect() {
		boolean result = true;
		BufferedWriter writer = null;

		if (mUrl == null) {
			result = false;
			return result;
		}

		// This is a static setting, so it affects every HttpURLConnection in the process, not just
		// this one.
		HttpURLConnection.setFollowRedirects(true);

		result = false;
		// Retry
		while ((mAttemptCnt < mAttemptMax) && (result == false)) {
			try {
				DisConnect();

				if (mAbort) {
					throw new Exception("Aborted");
				}

				// Connection
				mHttpConnection = (HttpURLConnection) mUrl.openConnection();
				if (null == mHttpConnection) {
					DisConnect();
					continue;
				}
				mHttpConnection.setConnectTimeout(this.mTimeOut);
				mHttpConnection.setReadTimeout(this.mTimeOut);

				String msg = getPostMessage();
				if (msg != null) {
					mHttpConnection.setRequestMethod("GET");
					mHttpConnection.setDoOutput(true);
					OutputStream outputStream = mHttpConnection
							.getOutputStream();
					writer = new BufferedWriter(new OutputStreamWriter(
							outputStream), URL_MSG_SIZE_MAX);
					writer.write(msg);
					// Nulling the writer after a normal close keeps the finally block from closing
					// it twice; if write throws first, finally closes it instead.
					writer.close();
					writer = null;
				} else {
					mHttpConnection.connect();
				}

				final int rspCode = mHttpConnection.getResponseCode();

				if ((rspCode >= 200) && (rspCode < 300)) {
					// Records the address that actually answered, which differs from the requested
					// one after a followed redirect.
					mUrl = mHttpConnection.getURL();

					if (getResponseExpect()) {
						InputStream inputStream = mHttpConnection
								.getInputStream();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(inputStream, "utf-8"));
						String readline;
						// readLine drops line terminators and the lines are joined directly, so a
						// body "a\nb" is stored as "ab".
						mResponseMessage = "";
						while ((readline = reader.readLine()) != null) {
							if (mAbort) {
								throw new Exception("Aborted");
							} else {
								mResponseMessage = mResponseMessage
										+ readline;
							}
						}
					}
					result = true;
				}

				DisConnect();

			} catch (final Exception e) {
				// Exceptions without a message are not logged but are still kept in mException.
				if (null != e.getMessage()) {
					Logger.itrace(e.getMessage());

				}

				mException = e;
				result = false;
			} finally {
				if (null != writer) {
					try {
						writer.close();
					} catch (Exception e2) {
					}
				}
				DisConnect();
			}
			mAttemptCnt++;
		}
		return result;
	}

	public void DisConnect() {
		if (null != mHttpConnection) {
			mHttpConnection.disconnect();
			mHttpConnection = null;
		}
	}
}
