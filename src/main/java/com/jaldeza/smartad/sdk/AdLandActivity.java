/*
 * Shows an ad landing page full screen in an AdViewWeb, with a thin progress bar over its top edge
 * and an options menu for history, reload, opening the link in a browser and closing. onCreate
 * builds the views, then startByIntent reads the "url" and "adid" extras, sets the web view up
 * once and loads the page; onNewIntent repeats that on the same instance with the new intent. A
 * YouTube watch URL is swapped for a page that AdManager generates from the video's thumbnail URL
 * and a vnd.youtube: link. Taps in the page come back through mAdWebListener, which closes the
 * activity on a hide event and loads plain links in place.
 */
package com.jaldeza.smartad.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

public class AdLandActivity extends Activity {

	protected AdViewWeb mWebView;
    protected AdManager mAdManager;
    protected AdAnimation mAdAnimation;
	protected String mAdId;
	
	protected String mUrl;
	protected String mYoutubeId;
	protected String mYoutubeThumbnail;
	protected ProgressBar mProgress;
	
	/**
	 * The ids double as menu positions: onPrepareOptionsMenu passes them to getItem, which matches
	 * only while the items are added in this order starting from 0.
	 */
	protected final int MENU_BACK	 = 0;
	protected final int MENU_FORWARD = 1;
	protected final int MENU_LOGO 	 = 2;
	protected final int MENU_RELOAD	 = 3;
	protected final int MENU_BROWSER = 4;
	protected final int MENU_CLOSE 	 = 5;
	/**
	 * Static, so it is shared by every instance; it is set in onStart and cleared only by
	 * closeActivity, not by onStop.
	 */
	protected static boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // makeViews must run first because startByIntent and the key and menu handlers all use
        // mWebView and mProgress.
        setContentView(makeViews());
        // The page is loaded once here, so coming back to the activity keeps where it was.
        startByIntent(getIntent());
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
        mIsRunning = true;
    }

	@Override
    protected void onStop() {
		super.onStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
        // Back walks the page history first and closes only when none is left; e.g. after two
        // in-place link loads, the third press closes the activity.
        if ((KeyEvent.KEYCODE_BACK == keyCode) && mWebView.canGoBack()) {
        	mWebView.goBack();
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			closeActivity();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest extras, which the browser menu item
        // reads.
        setIntent(intent);
        startByIntent(intent);
    }

	protected void startByIntent(Intent intent) {
		// Both singletons are fetched once and kept; if either comes back null the page cannot be
		// shown, so the activity closes.
		if(null == mAdManager) {
			mAdManager = AdManager.getInstance(this);
			mAdAnimation = AdAnimation.getInstance(this);
		}
		
		if ((null == mAdManager) || (null == mAdAnimation)) {
			closeActivity();
			return;
		}

		if(getIntentParam(intent)) {
			// 광고페이지 로딩
			if (0 == mWebView.mClientId) {
	            mWebView.init(AdViewWeb.POPUP, true, mAdManager);
	            mWebView.setWebChromeClient(mAdLoadChrome);
	            mWebView.setEventListener(mAdWebListener);
	            // Taps are acted on directly rather than reported first; loadUrl below also passes
	            // false on every load.
	            mWebView.setNotifyToServer(false);
			}

            if (mUrl.startsWith("http://www.youtube.com")) {
        		mYoutubeId = mUrl.replace("http://www.youtube.com/watch?v=", "");
        		mYoutubeThumbnail = "http://i.ytimg.com/vi/" + mYoutubeId + "/hqdefault.jpg";

        		String page = AdManager.generateYoutubePage(this,
        				mYoutubeThumbnail, "vnd.youtube:" + mYoutubeId);
        		// A null page means the HTML could not be written; the activity closes instead of
        		// loading the watch URL.
        		if (null == page) {
        			Logger.etrace("It's failed to make the html file");
        			closeActivity();
        			return;
        		} else {
        			mUrl = page;
        		}
        	}

            // Passing the ad id lets tapped events in this page open further landing pages under
            // the same ad.
            mWebView.loadUrl(mUrl, mAdId, false);

		} else {
			closeActivity();
		}
	}
	
	/**
	 * Either field is null when its extra is absent; the method returns true in every case.
	 */
	boolean getIntentParam(Intent intent) {
		mUrl = intent.getStringExtra("url");
		mAdId = intent.getStringExtra("adid");
		
		return true;
	}
	
	void generateIntent() {
		Intent intent = getIntent();
		intent.putExtra("type", "popup");
		intent.putExtra("url", "http://www.adnetwork.example");
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each icon is read from the app's assets; if one fails to open, the exception skips the
        // remaining items, so the menu holds only those added before it.
        try{
			BitmapDrawable drawable  = (BitmapDrawable)
					  BitmapDrawable.createFromStream(getAssets().open("ic_menu_back.png"),        null);
			menu.add(0, MENU_BACK,    0, "뒤로").setIcon(drawable);
			drawable  = (BitmapDrawable)
						BitmapDrawable.createFromStream(getAssets().open("ic_menu_forward.png"),     null);
			menu.add(0, MENU_FORWARD, 0, "앞으로").setIcon(drawable);
			drawable  = (BitmapDrawable)
						BitmapDrawable.createFromStream(getAssets().open("ic_live_logo.png"),        null);
			menu.add(0, MENU_LOGO, 0, "애드네트워크").setIcon(drawable);
			drawable  = (BitmapDrawable)
						BitmapDrawable.createFromStream(getAssets().open("ic_menu_refresh.png"),     null);
			menu.add(0, MENU_RELOAD,  0, "새로고침").setIcon(drawable);
			drawable  = (BitmapDrawable)
						BitmapDrawable.createFromStream(getAssets().open("ic_launcher_browser.png"), null);
			menu.add(0, MENU_BROWSER, 0, "브라우저호출").setIcon(drawable);
			drawable  = (BitmapDrawable)
						BitmapDrawable.createFromStream(getAssets().open("ic_menu_close_clear_cancel.png"), null);
			menu.add(0, MENU_CLOSE, 0, "종료").setIcon(drawable);
        }
        catch (Exception e) {
        	Logger.etrace(e.toString());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Back and forward are disabled whenever the web view has no history in that direction.
    	menu.getItem(MENU_BACK).setEnabled(mWebView.canGoBack());
		menu.getItem(MENU_FORWARD).setEnabled(mWebView.canGoForward());
		return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		try {
	        switch(item.getItemId()){
	            case MENU_BACK: // 뒤로
	            	mWebView.goBack();
	                break;
	            case MENU_FORWARD: // 앞으로
	            	mWebView.goForward();
	                break;
	            case MENU_LOGO:
	            	break;
	            case MENU_RELOAD: // 새로고침
	            	mWebView.reload();
	                break;
	            case MENU_BROWSER: // 브라우저 호출
	            	// Opens the intent's own "url" extra, not a generated YouTube page, in an
	            	// outside app and then closes; if startActivity throws, the catch shows a
	            	// toast and the activity stays open.
	            	Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	                startActivity(intent);
	                closeActivity();
	                break;
	            case MENU_CLOSE:
	            	closeActivity();
	            	break;
	        }
        }
        catch (ActivityNotFoundException anfe) {
        	Toast.makeText(this, "Activity not found.", Toast.LENGTH_LONG).show();
        }
        catch (SecurityException se) {
        	Toast.makeText(this, "Application Permission error.", Toast.LENGTH_LONG).show();
        }
        return super.onOptionsItemSelected(item);
    }
    
    // 팝업광고 종료
    protected void closeActivity() {
    	// mWebView is null only before makeViews has run; any page still loading is stopped before
    	// the activity finishes.
    	if (null != mWebView) {
    		mWebView.stopLoading();
    	}
    	finish();
    	mIsRunning = false;
    }

    /**
     * The bar is shown while a page loads and given the 0–100 load percentage; once it reaches 100
     * the bar is hidden again.
     */
    protected WebChromeClient mAdLoadChrome = new WebChromeClient() {
    	// 로딩율 체크
    	public void onProgressChanged(WebView view, int newProgress) {
            if (mProgress.getVisibility() != View.VISIBLE) {
            	mProgress.setVisibility(View.VISIBLE);
            }
            mProgress.setProgress(newProgress);
            
            if(100 <= newProgress) {
            	mProgress.setVisibility(View.GONE);
            }
    	}
	};
    
	protected AdViewWeb.EventListener mAdWebListener = new AdViewWeb.EventListener() {
		// Returning true tells AdViewWeb the event is handled and procEvent is skipped; false
		// leaves every other event to AdViewWeb. An HTTP event is loaded here in the same view
		// rather than starting another landing activity.
		public boolean shouldOverrideUrlLoading(WebView view, String url, AdEvent event) {
            // 광고팝업 닫기
            if (AdEvent.HIDE == event.getId()) {
            	closeActivity();
                return true; // do not process event
            }
            // 영상웹 팝업 로딩
            if (AdEvent.HTTP == event.getId()) {
                view.loadUrl(url);
                return true;
            }
            return false;
		}

		public void onPageStarted(WebView view, String url) {
		}

		public void onPageFinished(WebView view, String url) {
		}
                
		public void onLoadResource(WebView view, String url) {
		}	

		public void onReceivedError(WebView view, String url) {
			Logger.etrace("ad loading error : " + url);
		}
	};

	/**
	 * The progress bar is added after the web view, so the FrameLayout draws it over the page's
	 * top edge; it starts hidden and its maximum of 100 matches the load percentage.
	 */
	private View makeViews() {
		FrameLayout layout = new FrameLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(									// 메인 컨테이너
                ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

		mWebView = new AdViewWeb(this);
		layout.addView(mWebView, new ViewGroup.LayoutParams(								// 광고 웹뷰
		        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// ProgressBar 생성, 추가
		mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		layout.addView(mProgress, new ViewGroup.LayoutParams(								// 프로그레스바
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mProgress.setMax(100);
		mProgress.setPadding(5, 0, 5, 0);
		mProgress.setVisibility(View.GONE);
		
		return layout;
    }
}
