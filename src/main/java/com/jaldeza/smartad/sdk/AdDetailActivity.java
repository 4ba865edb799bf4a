/*
 * Shows an ad's expanded page in its own activity, loading the page named by the "url" and "adid"
 * intent extras into an AdViewWeb. makeViews builds a column with a middle row. startByIntent
 * fills that row with a left pad, the web view and a right pad, sized so the page sits centered on
 * the screen. Each start or new intent reloads the page, slides it in, and reports an expansion on
 * a background thread. Any URL event from the page closes the activity, with an animation only for
 * HIDE.
 */
package com.jaldeza.smartad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class AdDetailActivity extends Activity {

	protected LinearLayout mAdLayout;
	protected LinearLayout mPadTop;
	protected FrameLayout mPadLeft;
	protected FrameLayout mPadRight;
	protected LinearLayout mPadBottom;
	protected AdViewWeb   mWebView;
	protected String mUrl;
	protected String mAdId;
	protected int mLeft;
	protected int mTop;
	/**
	 * Chooses the top or the bottom variant of the slide-in and slide-out animations.
	 */
	protected boolean mBannerIsTop;
	/**
	 * Reset by each startByIntent and set by the first closeActivity, so finishing happens once
	 * per start.
	 */
	protected boolean mIsFinished;

	protected AdManager mAdManager;
	protected AdAnimation mAdAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After recreation the saved url and adid are copied into the launching intent, so
		// onStart's startByIntent reads them as if newly sent.
		if ( savedInstanceState != null ){
			Intent intent = getIntent();
			intent.putExtra("url", savedInstanceState.getString("url"));
			intent.putExtra("adid", savedInstanceState.getString("adid"));
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(makeViews());
	}
	
	@Override 
	protected void onStart(){
		super.onStart();
		// Runs on every start, not only on the first create, so the page is loaded and shown again
		// each time the activity comes back.
		startByIntent(getIntent());
	}
	
	@Override
	protected void onStop(){
		Logger.itrace("AdDetail : onStop");
		super.onStop();		
	}
	
	@Override
	protected void onDestroy(){
		Logger.itrace("AdDetail : onDestory");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putString("url", mUrl);
			outState.putString("adid", mAdId);
		} catch (Exception except){
			Logger.etrace(except.getMessage());
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		startByIntent(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
		} else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
		}
	}
	
	protected void startByIntent(Intent intent){
		mIsFinished = false;
		mUrl = intent.getStringExtra("url");
		mAdId = intent.getStringExtra("adid");
		mAdManager = AdManager.getInstance(AdDetailActivity.this);
		mAdAnimation = AdAnimation.getInstance(AdDetailActivity.this);
		if ( mAdManager != null && mAdAnimation != null ){
			
			int layoutWidth = mAdManager.getAdWidth();
			// Splits the spare width across both pads; for example, a 720 screen with a 480 ad
			// gives 240 >> 1 = 120 on each side.
			int left = (mAdManager.getScreenWidth() - layoutWidth) >> 1;

			// The pads, like the web view, are made and added once; later starts resize them.
			if ( mPadLeft == null ){
				mPadLeft = new FrameLayout(AdDetailActivity.this);
				mAdLayout.addView(mPadLeft, new FrameLayout.LayoutParams(left, LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// The page's web view is made once; later starts reuse it.
			if ( mWebView == null ){
				mWebView = new AdViewWeb(AdDetailActivity.this);
				mWebView.init(AdViewWeb.EXPAND, true, mAdManager);
			}
			// Adds the web view to the row only the first time, when it has no parent yet.
			if ( mWebView.getParent() == null ){
				mAdLayout.addView(mWebView, new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			
			if ( mPadRight == null ){
				mPadRight = new FrameLayout(AdDetailActivity.this);
				mAdLayout.addView(mPadRight, new FrameLayout.LayoutParams(left, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			
			// Applied on each start, so the widths follow the current screen and ad width.
			mPadLeft.setLayoutParams(new LinearLayout.LayoutParams(left, LinearLayout.LayoutParams.WRAP_CONTENT));
			mWebView.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			mPadRight.setLayoutParams(new LinearLayout.LayoutParams(left, LinearLayout.LayoutParams.WRAP_CONTENT));
			mWebView.setEventListener(mAdWebListener);
			mWebView.setNotifyToServer(true);
			mWebView.loadUrl(mUrl, mAdId, true);
			showAdView(mWebView);
		}
	}
	
	protected AdViewWeb.EventListener mAdWebListener = new AdViewWeb.EventListener() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url,
				AdEvent event) {
			// Every event closes the activity; only HIDE plays the slide-out and returns true.
			closeActivity(event.getId() == AdEvent.HIDE);
			return ( event.getId() == AdEvent.HIDE);
		}

		@Override
		public void onPageStarted(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, String url) {	
			// A load error is only logged, and the activity stays open.
			Logger.etrace("ad loading error : " + url);
		}
		
	};

	/**
	 * If animation is true, finish waits for the web view's slide-out to end; otherwise it
	 * finishes at once.
	 */
	protected void closeActivity(boolean animation){
		// 완료 중복 방지
		if ( !mIsFinished ) {
			
			mIsFinished = true;
			
			if ( !animation ) {
				finish();
			} else {
				AnimationSet anim = mAdAnimation.getAnimation(mBannerIsTop ? AdAnimation.EXPAND_TOP_OUT : AdAnimation.EXPAND_BOTTOM_OUT);
				anim.setAnimationListener(new Animation.AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						finish();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				mWebView.startAnimation(anim);
			}
		}
	}
	
	private View makeViews(){
		LinearLayout base = new LinearLayout(this);
		base.setOrientation(LinearLayout.VERTICAL);
		base.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// ARGB color: black at a low alpha, so the screen behind shows through.
		base.setBackgroundColor(0x20000000);
		
		mPadTop = new LinearLayout(this);
		base.addView(mPadTop, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mAdLayout = new LinearLayout(this);
		mAdLayout.setOrientation(LinearLayout.HORIZONTAL);
		base.addView(mAdLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mPadBottom = new LinearLayout(this);
		base.addView(mPadBottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return base;
	}
	
	protected void showAdView(AdViewWeb view){
		// The page comes in from the top or the bottom, as the banner stands; closeActivity takes
		// it out the same way.
		AnimationSet anim = mAdAnimation.getAnimation(mBannerIsTop ? AdAnimation.EXPAND_TOP_IN : AdAnimation.EXPAND_BOTTOM_IN);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
		// Reports the expansion off the UI thread each time the page is shown.
		new Thread(new reportAdThread()).start();
	}
	
	protected class reportAdThread implements Runnable {
		@Override
		public void run() {
			// Reads mAdId when it runs, not when it was created.
			if ( mAdManager != null ){
				boolean ret = mAdManager.reportAdExpanding(mAdId);
				if ( !ret ){
					Logger.etrace("It's failed to report expand ad == " + mAdId);
				}
			}
		}
	}
}
