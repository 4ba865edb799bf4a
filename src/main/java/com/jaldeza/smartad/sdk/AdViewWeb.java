/*
 * A WebView for ad content whose main client never lets it follow links itself: each tapped URL is
 * parsed into an AdEvent and then handed to an EventListener, acted on by procEvent, or first
 * reported through a hidden second web view whose redirect is then acted on. init must run before
 * a page loads, since it installs the client, the settings and the report view; loadUrl(url, adId,
 * notify) then resets the per-page state. The main client's callbacks post their work through a
 * Handler, so the listener runs in a later message rather than inside the WebView callback. A
 * received error stops link handling and the page-finished notice until the next loadUrl.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class AdViewWeb extends WebView {	

	protected static final int BANNER = 1;
	protected static final int EXPAND = 2;
	protected static final int POPUP = 3;
	
	public static final String TAG = "AdViewWeb";
	
	/**
	 * Stays 0 until init runs; AdLandActivity relies on that to tell whether init has been called.
	 */
	protected int mClientId;
	protected EventListener mListener;
	
	private String mAdId;
	private boolean mNotifyToServer;
	
	protected AdViewWeb mAdServerRd;	// 광고 클릭횟수를 서버로 전송하기 위한 웹뷰
	private AdManager mAdManager;
	private String mBaseUrl;
	/**
	 * Set by onReceivedError and cleared only by loadUrl(String, String, boolean).
	 */
	private boolean mPageLoadError;
	
	public AdViewWeb(Context context) {
		this(context, null, 0);
	}

	public AdViewWeb(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdViewWeb(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
			
	protected void init(int id, boolean useCache, AdManager adManager) {
        mClientId = id;

        setBackgroundColor(Color.TRANSPARENT);									// 테두리가 검게 보이지 않도록 투명 배경
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setWebViewClient(mEventClient);

        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(
        	useCache ? WebSettings.LOAD_DEFAULT :
        		WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setDefaultTextEncodingName("UTF-8");

        mAdManager = adManager;
        
        // The report view is made once per instance and is never added to a layout; its settings
        // match the main view's except that its cache is always off.
        if (null == mAdServerRd) {
            mAdServerRd = new AdViewWeb(getContext());
            WebSettings settings = mAdServerRd.getSettings();
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(true);
            settings.setSavePassword(false);
            settings.setSaveFormData(false);
            settings.setDefaultTextEncodingName("UTF-8");

            mAdServerRd.setWebViewClient(mServerRdClient);
            // TODO : shall we add the server report webview to the view hierarchy and
            //        hide it on purpose. Or, is it OK with a standalone webview?
            mAdServerRd.setVisibility(View.INVISIBLE);
		}
	}

	protected void setEventListener(EventListener listener) {
		mListener = listener;
	}

	protected void setAdId(String adId) {
		mAdId = adId;
	}

	protected void setNotifyToServer(boolean bNotify) {
		mNotifyToServer = bNotify;
	}
												
	/**
	 * Most cases join the event's scheme and data directly into a URI, while MAP puts a "/"
	 * between them. HIDE and NEXT do nothing here and are left to the listener.
	 */
	protected void procEvent(AdEvent event) {
		switch (event.getId()) {
		case AdEvent.HIDE:		break;
		case AdEvent.NEXT:		break;
		case AdEvent.TEL:		// 전화 걸기
			AdManager.startApp(getContext(), new Intent(Intent.ACTION_DIAL,
								 Uri.parse(event.getScheme() + event.getData())));
			break;
		case AdEvent.MAP:		// 팝업 광고
			AdManager.startLandActivity(getContext(), event.getScheme() + "/" + event.getData(), mAdId);
			break;
		case AdEvent.YOUTUBE:		// 브라우저
			// In a popup the link is opened by an outside app; under any other client id it opens
			// a landing activity for the same ad.
			if (AdViewWeb.POPUP == mClientId) {
			// 팝업에서는 외부 앱으로 링크 열기
            Intent call = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getScheme() + event.getData()));
			AdManager.startApp(getContext(), call);
			} else {
				AdManager.startLandActivity(getContext(), event.getScheme() + event.getData(), mAdId);
			}
			break;
		case AdEvent.MOVIE:
			AdManager.startApp(getContext(), new Intent(Intent.ACTION_VIEW,
								 Uri.parse(event.getScheme() + event.getData())).addCategory(Intent.CATEGORY_BROWSABLE));
			break;
		case AdEvent.HTTP:		// 영상 팝업
			AdManager.startLandActivity(getContext(), event.getScheme() + event.getData(), mAdId);
			break;
		case AdEvent.PDF: {	// PDF 다운로드 후 열기
			Uri uri = AdManager.downloadFile(getContext(), event.getScheme() + event.getData(), "lp_youtube.pdf");
			if (null == uri) {
				Toast.makeText(getContext(), "download error", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/pdf");
				AdManager.startApp(getContext(), intent);			
			}
			break;
		}
		case AdEvent.MARKET:
			AdManager.startApp(getContext(), new Intent(Intent.ACTION_VIEW,
								 Uri.parse(event.getScheme() + event.getData())));
			break;
		case AdEvent.EMAIL:		// 문자 보내기
			AdManager.startApp(getContext(), new Intent(Intent.ACTION_SENDTO,
								 Uri.parse(event.getScheme() + event.getData())));
			break;
		case AdEvent.YOUTUBEF: {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getScheme() + event.getData()));
			AdManager.startApp(getContext(), intent);
			break;
		}
		default:
			Logger.etrace("Unexpected event " + event.getUrl());
		}
	}

	protected WebViewClient mEventClient = new WebViewClient() {
        
		// Always returns true so the WebView never navigates on its own; while the manager is
		// missing or the page failed to load, taps are only logged.
		public boolean shouldOverrideUrlLoading(final WebView view, final String urlNewString) {
			if (null == mAdManager) {
				Logger.etrace("adManager is null");
			} else if (mPageLoadError) {
				Logger.etrace("It's failed loading a page");
			} else {
				// A Handler created here is bound to the looper of the thread making this
				// callback, so the work runs in a later message after the callback has returned.
				Handler mHandler = new Handler(){
			        @Override
					public void handleMessage(Message msg) {
			            AdEvent event = AdEvent.parse(mBaseUrl, urlNewString);
		            	if (null != mListener) {
		            		// The listener sees HIDE and NEXT before any report; returning true
		            		// stops them from being reported or processed.
		            		if (((AdEvent.HIDE == event.getId()) || (AdEvent.NEXT == event.getId())) &&
		            				mListener.shouldOverrideUrlLoading(view, urlNewString, event)) {
		        				return;
		        			}
		            	}
		            	// Without notification the click is not reported: the link is acted on
		            	// here, as the report page's redirect would have it acted on.
		            	if (!mNotifyToServer) {
		            		if ((null == mListener) || !mListener.shouldOverrideUrlLoading(view, urlNewString, event)) {
		            			procEvent(event);
		            		}
		            		return;
		            	}
		            	
		            	// Every "&" in the event URL becomes "^", e.g. "a=1&b=2" is sent as
		            	// "a=1^b=2". Loading the click URL into the hidden view reports the tap,
		            	// and its redirect is then handled by mServerRdClient.
		            	String resultUrl = mAdManager.getClickUrl(mAdId, event.getUrl().replace("&", "^"));
		            	mAdServerRd.loadUrl(resultUrl);		            	
			        }
				};
				mHandler.sendEmptyMessage(0);
			}
			return true;
		}

		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			Handler mHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg) {
					if (mListener != null) {
						mListener.onPageStarted(view, url);
					}
		        }
			};
			mHandler.sendEmptyMessage(0);
		};

		public void onPageFinished(final WebView view, final String url) {
			// After a load error the listener is not told that the page finished.
			if (mPageLoadError) {
				// do nothing
			} else {
				Handler mHandler = new Handler(){
			        @Override
					public void handleMessage(Message msg) {
						if (mListener != null) {
							mListener.onPageFinished(view, url);
						}
			        }
				};
				mHandler.sendEmptyMessage(0);
			}
		}
                
		public void onLoadResource(final WebView view, final String url) {
			Handler mHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg) {
					if (null != mListener) {
						mListener.onLoadResource(view, url);
					}
		        }
			};
			mHandler.sendEmptyMessage(0);
		}	

		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			Logger.etrace("onReceivedError : " + description);
			mPageLoadError = true;

			Handler mHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg) {
					if (mListener != null) {
						mListener.onReceivedError(view, failingUrl);
					}
		        }
			};
			mHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Receives the redirect that follows a click report: the URL is parsed with no base URL,
	 * offered to the listener and otherwise run through procEvent. It also returns true, so the
	 * hidden view never shows pages.
	 */
	protected WebViewClient mServerRdClient = new WebViewClient(){
        
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			Handler mHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg) {
		            AdEvent event = AdEvent.parse(null, url);
		            if (null != mListener) {
		            	if (mListener.shouldOverrideUrlLoading(view, url, event)) {
		            		return;
		            	}
		            }
		            procEvent(event);
		        }
			};
			mHandler.sendEmptyMessage(0);

			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		};

		public void onPageFinished(WebView view, String url) {
		}
                
		public void onLoadResource(WebView view, String url) {
		}	

		public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {
			Handler mHandler = new Handler(){
		        @Override
				public void handleMessage(Message msg) {
		        	Logger.etrace("ad servier error : " + failingUrl);
		        }
			};
			mHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Callbacks from the ad web view; shouldOverrideUrlLoading returns true when the listener has
	 * handled the event itself.
	 */
	public interface EventListener {
		public boolean shouldOverrideUrlLoading(WebView webview, String url, AdEvent event);
		public void onPageStarted(WebView webview, String url);
		public void onPageFinished(WebView webview, String url);
		public void onLoadResource(WebView webview, String url);
		public void onReceivedError(WebView webview, String failingUrl);	
	}

	/**
	 * The ad id, report mode and error flag are reset before loading, so taps on the new page are
	 * handled for this ad. mBaseUrl becomes the base against which tapped URLs are parsed, and
	 * Logger.mTime records when the load began.
	 */
	public void loadUrl(String url, String ad_id, boolean notifyToServer) {
		setAdId(ad_id);
		setNotifyToServer(notifyToServer);
		clearView();
		mPageLoadError = false;
		mBaseUrl = url;
		Logger.mTime = SystemClock.uptimeMillis();
		loadUrl(url);
    }
}
