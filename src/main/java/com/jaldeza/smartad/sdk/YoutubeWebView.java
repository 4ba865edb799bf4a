/*
 * A WebView for a YouTube watch page that routes link clicks through its own client. One kind of
 * parsed ad event leaves the view and opens an external app, and every other URL loads in place.
 * loadUrl(String, boolean) sets up the view and derives the video ID and thumbnail address from
 * the watch URL.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YoutubeWebView extends WebView {
	protected final String DEFAULT_THUMB_NAME = "lp_youtube_th.jpg";

	protected String mBaseUrl;

	protected String mMediaFileName;

	protected String mThumbnailUrl;

	protected WebViewClient mEventClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// The event is parsed from the clicked URL relative to mBaseUrl. Returning true below
			// means the WebView never navigates on its own, so each URL is either handed off or
			// loaded here explicitly.
			final AdEvent event = AdEvent.parse(mBaseUrl, url);
			if (AdEvent.YOUTUBEF == event.getId()) {
				// The intent's URI is the event scheme followed directly by its data, with no
				// separator added.
				AdManager.startApp(getContext(), new Intent(Intent.ACTION_VIEW,
						Uri.parse(event.getScheme() + event.getData())));
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			Logger.etrace("Youtube onReceivedError : " + description);
		}
	};

	public YoutubeWebView(final Context context) {
		this(context, null, 0);
	}

	public YoutubeWebView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YoutubeWebView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void loadUrl(final String url, final boolean isCache) {
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setWebViewClient(mEventClient);
		final WebSettings webSettings = this.getSettings();
		webSettings
				.setCacheMode(isCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		// For a watch URL ending in ?v=abc123 the ID is abc123 and the thumbnail path ends
		// vi/abc123/hqdefault.jpg. A URL with any other prefix, such as https, keeps its whole
		// text as the ID.
		mMediaFileName = url.replace("http://www.youtube.com/watch?v=", "");
		mThumbnailUrl = "http://i.ytimg.com/vi/" + mMediaFileName
				+ "/hqdefault.jpg";
	}
}
