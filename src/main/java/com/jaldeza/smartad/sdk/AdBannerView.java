/*
 * Shows web-page ad banners that change on a timer, using two AdViewWeb children that take turns.
 * One child is showing while the other loads the next ad, and when that page finishes the listener
 * slides the new one in and the old one out. mRequestAdHandler posts requestAdThread after a
 * delay. That runnable fetches from AdManager on a thread of its own, then messages
 * mUpdateAdHandler, whose updateFreshAd schedules the next request and picks the child to load
 * into. A NEXT event stops the timer and opens the ad's second page in a PopupWindow, and HIDE
 * closes it and restarts the timer. Hiding the view or its window stops the cycle, and showing it
 * starts the cycle again.
 */
package com.jaldeza.smartad.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AdBannerView extends FrameLayout {

	public final String TAG = "SmartAd";
	
	/**
	 * Delay in ms before the next request when the last fetch returned no ad.
	 */
	private final int AD_REQ_INTERVAL = 5000;
	/**
	 * Short delay in ms used for the first request, on becoming visible again and after HIDE.
	 */
	private final int AD_REQ_MIN = 500;
	private final int AD_REQ_EXPAND = 1 * 1000;
	
	/**
	 * Stays null until init gets an instance, and each startFreshAd tries init again while it is
	 * null.
	 */
	private AdManager mAdManager;
	/**
	 * Latest fetch result, written by the fetch thread and read on the UI thread; null when the
	 * fetch found no ad.
	 */
	private AdProducts mAdProducts;
	private AdAnimation mAdAnimation;
	/**
	 * Set by requestAdThread and cleared by the fetch thread, so a request made while one is in
	 * flight is only logged.
	 */
	private volatile boolean mRequesting;
	/**
	 * Set by stopFreshAd and cleared by startFreshAd; the update handler drops results while it is
	 * set.
	 */
	private boolean mStopped;
	
	protected LinearLayout mAdLayout;
	protected LinearLayout mPadTop;
	protected LinearLayout mPadVertical;
	protected FrameLayout mPadLeft;
	protected FrameLayout mPadRight;
	protected LinearLayout mPadBottom;
	/**
	 * Banner that was showing when the next page began to load; onPageFinished slides it out, and
	 * it is null on the first load.
	 */
	protected AdViewWeb   mAdOutView;
	
	/**
	 * Replaced by each showExpand; onPageFinished compares against it to tell the expand page from
	 * a banner page.
	 */
	protected AdViewWeb   mAdExpandView;
	
	protected Handler mRequestAdHandler;
	protected Handler mUpdateAdHandler;
	private requestAdThread mRequestThread;
	/**
	 * Static, so one value is shared by every banner and passed to every later getFreshAd call.
	 */
	private static int mTestId = 0;
	/**
	 * From the is_top attribute; picks the popup's gravity and animation.
	 */
	protected boolean mIsTop;
	/**
	 * Non-null only while the expand page is showing, and updateFreshAd does nothing during that
	 * time.
	 */
	PopupWindow mPopUpWindow;
	
	public AdBannerView(Context context) {
		this(context, null, 0);
	}
	
	public AdBannerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Attributes are read before the first request is scheduled, so the first fetch runs 500 ms
	 * after construction.
	 */
	public AdBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
		startFreshAd(AD_REQ_MIN);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		switch (visibility){
		case View.GONE:
		case View.INVISIBLE:
			hideExpand();
			stopFreshAd();
			break;
		case View.VISIBLE:
			// A banner the app has hidden stays stopped until the app shows it again.
			if ( getVisibility() == View.VISIBLE ){
				startFreshAd(AD_REQ_MIN);
			}
			break;
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		switch (visibility){
		case View.GONE:
		case View.INVISIBLE:
			hideExpand();
			stopFreshAd();
			break;
		case View.VISIBLE:
			startFreshAd(AD_REQ_MIN);
			break;
		}
	}
	
	public static void setTestId(int id){
		mTestId = id;
	}

	/**
	 * init()
	 */
	protected void init(){
		mAdManager = AdManager.getInstance(getContext());
		if ( mAdManager != null ){
			mAdAnimation = AdAnimation.getInstance(getContext());
		
			int width = mAdManager.getAdWidth();
			AdViewWeb out_webview = new AdViewWeb(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			out_webview.setVisibility(View.GONE);
			out_webview.init(AdViewWeb.BANNER, true, mAdManager);
			out_webview.setEventListener(mAdWebListener);
			out_webview.setNotifyToServer(true);
			addView(out_webview, params);
			
			AdViewWeb in_webview = new AdViewWeb(getContext());
			params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			in_webview.setVisibility(View.GONE);
			in_webview.init(AdViewWeb.BANNER, false, mAdManager);
			in_webview.setEventListener(mAdWebListener);
			in_webview.setNotifyToServer(true);
			addView(in_webview, params);
		}
	}
	
	
	
	/**
	 * startFreshAd(int mills)
	 * 
	 * @param mills
	 */
	protected void startFreshAd(int mills){
		Logger.itrace("startFreshAd");
		if ( mAdManager == null ){
			init();
		}
		
		if ( mAdManager == null ){
			// Reached when AdManager.getInstance gives null, and then nothing is scheduled.
			Logger.etrace("Please check your manifest file");
		} else {
			if ( mRequestThread == null ){
				mRequestThread = new requestAdThread();
			}
			
			if ( mRequestAdHandler == null ){
				mRequestAdHandler = new Handler();
			}
			
			mRequestAdHandler.removeCallbacks(mRequestThread);
			mRequestAdHandler.postDelayed(mRequestThread, mills);
			mStopped = false;
		}
	}
	
	/**
	 * startFreshAdatDetail()
	 */
	protected void startFreshAdatDetail(){
		startFreshAd(AD_REQ_MIN);
	}
	
	/**
	 * stopFreshAd()
	 */
	protected void stopFreshAd(){
		Logger.itrace("stopFreshAd");
		mStopped = true;
		if ( mRequestAdHandler != null ){
			mRequestAdHandler.removeCallbacks(mRequestThread);
		}
		
		if ( mUpdateAdHandler != null ){
			mUpdateAdHandler.removeMessages(0);
		}
	}
	
	/**
	 * updateFreshAd()
	 */
	protected void updateFreshAd(){
		if ( mPopUpWindow == null ) {
			Logger.itrace("new FreshAd : " + ((mAdProducts == null) ? "null" : mAdProducts.getAdId()+" "+mAdProducts.getExposure() ));
		
			AdViewWeb first_webview = (AdViewWeb)getChildAt(0);
			AdViewWeb second_webview = (AdViewWeb)getChildAt(1);			
			
			// The next request is timed from the ad's exposure value. For example, an exposure of
			// 10000 gives a fetch 10 s later, and no ad gives 5000.
			if ( mAdProducts == null ){
				startFreshAd(AD_REQ_INTERVAL);
			} else {
				startFreshAd(mAdProducts.getExposure());
			}
			
			// Both GONE means nothing has shown yet, so the first child loads with no outgoing
			// view. One VISIBLE means the other child loads and the visible one goes out.
			if ( first_webview.getVisibility() == View.GONE && second_webview.getVisibility() == View.GONE ){
				updateAdView(null, first_webview, mAdProducts);
			} else if ( first_webview.getVisibility() == View.VISIBLE && second_webview.getVisibility() == View.GONE ) {
				updateAdView(first_webview, second_webview, mAdProducts);
			} else if ( first_webview.getVisibility() == View.GONE && second_webview.getVisibility() == View.VISIBLE ){
				updateAdView(second_webview, first_webview, mAdProducts);	
			} else if ( first_webview.getVisibility() == View.VISIBLE && second_webview.getVisibility() == View.VISIBLE ){
				first_webview.setVisibility(View.GONE);
				second_webview.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * updateAdView()
	 * 
	 * @param outView
	 * @param inView
	 * @param ad
	 */
	private void updateAdView(AdViewWeb outView, AdViewWeb inView, AdProducts ad){
		if ( outView == null && inView == null && ad == null ) {
			return;
		}
		else if ( outView != null && ad == null ) {
			hideBannerView(outView);
		}
		else if ( ad != null ){
			mAdOutView = outView;
			
			// for transition, view must show later to hide 
			inView.setVisibility(View.INVISIBLE);
			inView.loadUrl(ad.getInfo(0).mUrl, ad.getAdId(), true);
		}
	}
	
	/**
	 * showBannerView()
	 * 
	 * @param view
	 */
	void showBannerView(final AdViewWeb view){
		
		AnimationSet anim = mAdAnimation.getAnimation(AdAnimation.SLIDE_IN);
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setLongClickable(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {			
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
		
		// thread for report 
		try {
			new Thread(new reportAdThread(mAdProducts.getAdId(),mAdManager)).start();	
		} catch (Exception e){		
		}
	}
	
	/**
	 * hideBannerView()
	 * 
	 * @param view
	 */
	void hideBannerView(final AdViewWeb view){
		view.setLongClickable(false);
		
		AnimationSet anim = mAdAnimation.getAnimation(AdAnimation.SLIDE_OUT);
		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
		});
		view.startAnimation(anim);
	}
	
	/**
	 * showAndHideViews()
	 * @param show
	 * @param hide
	 */
	void showAndHideViews(final AdViewWeb show, final AdViewWeb hide){
		
		if ( hide != null ){
			hide.setLongClickable(false);
		}
		
		AnimationSet anim = mAdAnimation.getAnimation(AdAnimation.SLIDE_IN);
		anim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				show.setLongClickable(true);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if ( hide != null ){
					AnimationSet anim = mAdAnimation.getAnimation(AdAnimation.SLIDE_OUT);
					anim.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							hide.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					hide.startAnimation(anim);
				}
			}
		});
		show.setVisibility(View.VISIBLE);
		show.startAnimation(anim);
		
		// thread for report 
		try {
			// Reports the impression off the UI thread, and a failure to start it is ignored.
			new Thread(new reportAdThread(mAdProducts.getAdId(),mAdManager)).start();	
		} catch (Exception e) {
		}
	}
	
	/**
	 * showExpand()
	 */
	void showExpand(){
		hideExpand();
		
		if ( mAdProducts != null && 1 <= mAdProducts.getCount() ) {
			mAdExpandView = new AdViewWeb(getContext());
			mAdExpandView.init(AdViewWeb.EXPAND, true, mAdManager);
			mAdExpandView.setEventListener(mAdWebListener);
			mAdExpandView.setNotifyToServer(true);
			mAdExpandView.setLayoutParams(new FrameLayout.LayoutParams(mAdManager.getAdWidth(), LayoutParams.WRAP_CONTENT));
			mAdExpandView.loadUrl(mAdProducts.getInfo(1).mUrl, mAdProducts.getAdId(), true);
		}
	}
	
	/**
	 * hideExpand()
	 */
	void hideExpand(){
		if (mPopUpWindow != null ){
			mPopUpWindow.dismiss();
			mPopUpWindow = null;
		}
	}
	
	/**
	 * requestAdThread
	 */
	protected class requestAdThread implements Runnable {
		@Override
		public void run() {
			if ( mRequesting ) {
				Logger.etrace("current is requesting a ad");
			} else {
				mRequesting = true;				
				if ( mUpdateAdHandler == null ){
					// 핸들러 생성
					mUpdateAdHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// An ad that arrives after stopFreshAd is dropped; the next
							// startFreshAd asks anew.
							if ( !mStopped ){
								updateFreshAd();
							}
						}
					};
				}
				// The fetch runs on a thread of its own, so the UI thread never waits on the
				// network; the update handler, made above on the UI thread, brings the ad back.
				new Thread(new Runnable() {
					@Override
					public void run() {
						mAdProducts = mAdManager.getFreshAd(mTestId);
						// Cleared before the message is sent, so the request that updateFreshAd
						// schedules is not refused as still in flight.
						mRequesting = false;
						mUpdateAdHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		}
	}
	
	/**
	 * reportAdThread
	 */
	protected class reportAdThread implements Runnable {
		String mAdId;
		AdManager mManager;
		
		reportAdThread(String adid, AdManager adm){
			super();
			mAdId = adid;
			mManager = adm;
		}

		@Override
		public void run() {
			boolean ret = mManager.reportAdBanner(mAdId);
			if ( !ret ){
				Logger.etrace("It's failed to report ad == " + mAdId);
			}	
		}
	}
	
	/**
	 * reportExpandAdThread
	 */
	protected class reportExpandAdThread implements Runnable {
		String mAdId;
		AdManager mManager;
		
		reportExpandAdThread(String adid, AdManager adm){
			super();
			mAdId = adid;
			mManager = adm;
		}

		@Override
		public void run() {
			boolean ret = mManager.reportAdExpanding(mAdId);
			if ( !ret ){
				Logger.etrace("It's failed to report expand ad == " + mAdId);
			}	
		}
	}
	
	/**
	 * Shared by both banner children and the expand view, so each callback checks which view it
	 * came from where that matters.
	 */
	protected AdViewWeb.EventListener mAdWebListener = new AdViewWeb.EventListener() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url,
				AdEvent event) {
			boolean ret = false;
			// HIDE closes the popup and restarts the timer at 500 ms, and returns true.
			if ( event.getId() == AdEvent.HIDE ){
				ret = true;
				hideExpand();
				startFreshAd(AD_REQ_MIN);
			} else if ( AdEvent.NEXT == event.getId() ){
				ret = true;
				// NEXT with no ad or no expand page is consumed without doing anything. Otherwise
				// auto-refresh stops until HIDE restarts it.
				AdProducts.AdInfo info = (mAdProducts == null) ? null : mAdProducts.getInfo(1);
				// Both the NEXT branch and the HIDE branch return true; any other event closes the
				// popup and returns false.
				if ( info == null ){
					ret = true;
				} else { 
					view.setLongClickable(false);
					stopFreshAd();
					showExpand();		
				}
			} else {
				hideExpand();
			}
			return ret;
		}
		
		@Override
		public void onPageStarted(WebView view, String url) {

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every page load; the banners swap only for a banner page. With no outgoing
			// view, only the incoming animation plays.
			if ( !view.equals(mAdExpandView) ){
				showAndHideViews((AdViewWeb)view, mAdOutView);
			} else {
				onSetAlpha(0);
				// Popup height is 280, or 410 when the ad width is exactly 480.
				int height = 280;
				
				if ( 480 == mAdManager.getAdWidth() ){
					height = 410;
				}

				mPopUpWindow = new PopupWindow(mAdExpandView, mAdManager.getAdWidth(), height);
				mPopUpWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);	
				// A top banner drops the popup from the top by mTopOffset; otherwise it sits at
				// the bottom with no offset.
				if ( mIsTop ){
					mPopUpWindow.setAnimationStyle(mAdManager.mTopDetailAniResId);
					mPopUpWindow.showAtLocation(AdBannerView.this, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, mTopOffset);
				} else {
					mPopUpWindow.setAnimationStyle(mAdManager.mBottomDetailAniResId);
					mPopUpWindow.showAtLocation(AdBannerView.this, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
				}

				try {
					new Thread(new reportExpandAdThread(mAdProducts.getAdId(),mAdManager)).start();
				} catch (Exception e){
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, String url) {
			// Hides the failed view and the previous banner, so both can end GONE and the next
			// update starts over with child 0.
			hideBannerView((AdViewWeb)view);
			if ( mPopUpWindow != null ){
				hideExpand();
			}	
			if ( mAdOutView != null ){
				hideBannerView(mAdOutView);
			}
		}
		
	};
	
	
	/**
	 * Attributes are looked up in the app's own package namespace; with no attribute set, mIsTop
	 * stays false and mTopOffset stays 0.
	 */
	private void readAttrs(Context context, AttributeSet attrs) {
		String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();
		
		if ( attrs != null ){
			mIsTop = attrs.getAttributeBooleanValue(xmlns, "is_top", false);
			mTopOffset = attrs.getAttributeIntValue(xmlns, "top_offset", 0);
		}
	}
	
	/**
	 * top ad
	 */
	protected int mTopOffset;
}
