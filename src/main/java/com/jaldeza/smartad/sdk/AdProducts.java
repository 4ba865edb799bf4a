/*
 * Holds one ad: its id, exposure time in milliseconds, the moment it was built, a server message
 * and a list of pages, each a URL with a height. One constructor fills it from a server JSON
 * reply, another from a numeric local id mapped to bundled asset pages or fixed URLs. A JSON
 * failure leaves the id null, which isValid reports as invalid.
 */
package com.jaldeza.smartad.sdk;

import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AdProducts {
	protected String mAdId;
	protected int mExposure;
	protected long mAdTime;	// 광고 생성 시점
	protected String mServerMsg;
	protected boolean mBannerAdReport;
	
	protected final String AD_REQUEST_FOLDER = "http://www.adnetwork.example/product/images";	// 광고물 경로

	protected ArrayList<AdInfo> mAdList = new ArrayList<AdInfo>();
	
	public class AdInfo {
		String mUrl;
		int mHeight;
		
		AdInfo(String url, int height) {
			mUrl = url;
			mHeight = height;
		}
	}

	AdProducts() {
	}

	AdProducts(String msg) {
		// The build time is taken before parsing, so it is set even when parsing fails.
		mAdTime = SystemClock.elapsedRealtime();
		parseFreshAdMessage(msg);
	}
	
	AdProducts(String adId, int exposure) {
		mAdTime = SystemClock.elapsedRealtime();
		
		mAdId = adId;
		mExposure = exposure;
		mServerMsg = "success";
		mBannerAdReport = false;
		
		// adId must be a decimal string, since Integer.valueOf throws NumberFormatException
		// otherwise; an id outside 0 to 30 leaves the page list empty.
		int id = Integer.valueOf(adId);
		
		if (0 == id) {
			Logger.etrace("0 is reserved for on line ad");
		} else if ((1 <= id) && (14 >= id)) {	// 기존 임시 컨텐츠
			String url = "file:///android_asset/tc" + getAdId() + ".html";
			AdInfo info = new AdInfo(url, -2);
			mAdList.add(info);
		} else if ((15 <= id) && (28 >= id)) {	// 기존 임시 컨텐츠,확장 임시 컨텐츠
			String url = "file:///android_asset/tc15.html";
			AdInfo info = new AdInfo(url, -2);
			mAdList.add(info);
			
			url = "file:///android_asset/expand" + (id - 14) + ".html";
			info = new AdInfo(url, -2);
			mAdList.add(info);
		} else if (29 == id) {	// 기존 임시 컨텐츠 마스터 2
			String url = "http://ad.adnetwork.example/masterAd/masterAd2.html#1";
			AdInfo info = new AdInfo(url, -2);
			mAdList.add(info);
		} else if (30 == id) {	// 서버 광고 컨텐츠
			String url = "http://www.adnetwork.example/product/images/39/port0.html";
			AdInfo info = new AdInfo(url, -2);
			mAdList.add(info);
			
			url = "http://www.adnetwork.example/product/images/39/port1.html";
			info = new AdInfo(url, -2);
			mAdList.add(info);
		}
	}
	
	public long getAdBuildTime() {
		return mAdTime;
	}
	
	protected boolean isValid() {
		return (null != mAdId);
	}
	
	public String getAdId() {
		return mAdId;
	}
	protected void setAdId(String ad_id) {
		mAdId = ad_id;
	}
	protected int getExposure() {
		return mExposure;
	}
	protected void setExposure(int time) {
		mExposure = time;
	}

	protected int getCount() {
		return mAdList.size();
	}

	/**
	 * Returns null instead of throwing for an index outside 0 to getCount() - 1.
	 */
	protected AdInfo getInfo(int index) {
		AdInfo info;
		try {
			info = mAdList.get(index);
		} catch (Exception e) {
			Logger.etrace("ad info " + index + " is null");
			info = null;
		}
		return info;
	}
	
	protected String getServerMsg() {
		return mServerMsg;
	}

	protected void setBannerAdReport(boolean result) {
		mBannerAdReport = result;
	}
	
	protected boolean getBannerAdReport() {
		return mBannerAdReport;
	}

	/**
	 * Keys: "a" is the id, "b" the exposure in seconds, "f" the message and "d" comma-separated
	 * heights. E.g. b 5 with d "250,300" gives 5000 ms and two pages under
	 * AD_REQUEST_FOLDER/<id>/, port0.html at 250 and port1.html at 300; any heights after the
	 * second are ignored.
	 */
	protected void parseFreshAdMessage(String msg) {
		try {
			JSONTokener parser = new JSONTokener(msg);
			JSONObject object = new JSONObject(parser);

			setAdId(object.getString("a"));
			setExposure(object.getInt("b") * 1000); // second to milli-second
			mServerMsg = object.getString("f");
			
			String[] heights = object.getString("d").split(",");
			
			String url = AD_REQUEST_FOLDER + "/" + getAdId() + "/port0.html";
			int height = Integer.valueOf(heights[0]);
			AdInfo info = new AdInfo(url, height);
			mAdList.add(info);
			
			if (2 <= heights.length) {
				url = AD_REQUEST_FOLDER + "/" + getAdId() + "/port1.html";
				height = Integer.valueOf(heights[1]);
				info = new AdInfo(url, height);
				mAdList.add(info);
			}
		} catch (JSONException ee) {
			Logger.etrace(ee.getMessage());
			
			// json 파싱 도중 에러가 났음을 표시
			setAdId(null);
		}
	}
}
