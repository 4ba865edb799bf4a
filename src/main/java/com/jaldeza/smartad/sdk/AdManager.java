/*
 * Runs the ad SDK's background work as a singleton. Initialization requires every named style and
 * animation resource, the INTERNET and WRITE_SETTINGS permissions, a SlotId manifest entry and a
 * persistent device id, and the instance is kept only if all of them are present. External-storage
 * and location permissions are optional and only set flags, and when location is allowed a
 * one-time fix is requested later on the looper. Ad requests, exposure reports and click URLs are
 * built from URL-encoded slot, device, version and location parameters; getFreshAd hands out a
 * prefetched ad and schedules the next prefetch on a background thread. Static helpers start the
 * ad activities, download a file to external storage and write a local HTML page around a
 * thumbnail link.
 */
package com.jaldeza.smartad.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;

/** SmartAd main manager.  Performs background services for an ad. */

public class AdManager {

    /**
     * Version string sent as the "d" parameter of ad requests and of both exposure reports.
     */
    protected final String ANDROID_SDK = "v2.0.0";
	/**
	 * Key in Settings.System under which the generated device id is stored, so later
	 * initializations read the same id back instead of generating a new one.
	 */
	protected final String SYS_DEVICE_ID = "SmartAd DID v2";

    public static final String TAG = "SmartAd";

    /**
     * Ad requests and exposure reports hand their parameters to HTTPConnector, while clicks get
     * their parameters appended to this URL as a query string by getClickUrl.
     */
    protected final String AD_CLICK_SERVER = "http://ads.sdk-server.example/adMobileClick.do";
    protected final String AD_REQUEST_SERVER = "http://ads.sdk-server.example/adMobileReq.do";
    protected final String AD_REPORT_SERVER = "http://ads.sdk-server.example/adMobileExposure.do";
    protected final String AD_REPORT_SERVER2 = "http://ads.sdk-server.example/adMobileExposure2.do";

    protected Context mContext;             // the Context that instantiated this
    protected Context getContext() { return mContext; }

    protected String mSlotId;                      // SLOT_ID read from the manifest meta-data
    protected String mDeviceId;                      // 각 디바이스 아이디
    private volatile AdProducts mCachedAd;             // the cached ad

    private Display mDisplay;         // the Display this AdView is in
    private int mAdWidth;             // the Width  this AdView is in



	/**
	 * Milliseconds a pending location listener may stay registered before the timer in
	 * updateLocation unregisters it.
	 */
	protected final int MAX_GPS_WAIT_TIME = 10000;
	/**
	 * These hold the literal text "null" until a fix arrives. Because that text is not empty,
	 * addParameter still sends it.
	 */
	protected String mLatitude = "null";
	protected String mLongitude = "null";
	protected Criteria mLocationCriteria;
	protected LocationManager mLocationManager;
	protected LocationListener mLocationListener;
	protected Handler mLocationHandler;
	protected Location mCurrentLocation;


    /**
     * Set by getInstance only after initialize succeeds. On failure it is reset to null, so the
     * next getInstance call builds and checks a fresh instance.
     */
    private static AdManager mSelf;
    protected int mTopDetailAniResId;
    protected int mBottomDetailAniResId;

    /**
     * Static flags written by initialize and read through the static getters and downloadFile.
     * They stay false until some instance has run initialize.
     */
    protected static boolean mPermissionInternet;
    protected static boolean mPermissionWriteSetting;
    protected static boolean mPermissionSdCard;

    AdViewWeb mCacheExpandView;
    AdViewWeb mCacheBannerView;
    
    /**
     * Returns true for every URL and ignores the page-load and error callbacks.
     */
    protected AdViewWeb.EventListener mAdWebListener = new AdViewWeb.EventListener() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url, AdEvent event) {
        	return true;
        };
        
        @Override
        public void onPageStarted(WebView view, String url) {};
        @Override
        public void onPageFinished(WebView view, String url) {};
        @Override
        public void onLoadResource(WebView view, String url) {};
        @Override
        public void onReceivedError(WebView view, String url) {};
    };

    AdManager(Context context) {
        mContext = context;
    }

    protected static AdManager getInstance(Context context) {
        if (mSelf != null)
            return mSelf;

        // The instance is stored before initialize runs and cleared if it fails, so a caller gets
        // either a fully initialized manager or null.
        mSelf = new AdManager(context);
        if (mSelf.initialize() == false) {
            mSelf = null;
            return mSelf;
        }

        return mSelf;
    }

    protected boolean initialize() {
        WindowManager w =
                (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        mDisplay = w.getDefaultDisplay();

        // With rotation 0 or 180 the display width is used, otherwise its height. For example, a
        // 480x800 screen reports 800x480 when turned 90 degrees, and the ad width stays 480 either
        // way.
        int orientation = mDisplay.getOrientation();
        if (orientation == Surface.ROTATION_0 || Surface.ROTATION_180 == orientation)
            mAdWidth = mDisplay.getWidth();
        else
            mAdWidth = mDisplay.getHeight();

        String resourcePackage = getContext().getApplicationContext().getPackageName();
        Resources res = getContext().getApplicationContext().getResources();

        mTopDetailAniResId = res.getIdentifier("SmartAdAniTop", "style", resourcePackage);
        mBottomDetailAniResId = res.getIdentifier("SmartAdAniBottom", "style", resourcePackage);

        int AnimBottomEnter = res.getIdentifier("smartad_bottom_enter", "anim" , resourcePackage);
        int AnimBottomExit = res.getIdentifier("smartad_bottom_exit", "anim" , resourcePackage);
        int AnimTopEnter = res.getIdentifier("smartad_top_enter", "anim" , resourcePackage);
        int AnimTopExit = res.getIdentifier("smartad_top_exit", "anim" , resourcePackage);

        int acc_inter = res.getIdentifier("accelerate_interpolator", "anim", resourcePackage);
        int dec_inter = res.getIdentifier("decelerate_interpolator", "anim", resourcePackage);

        // getIdentifier returns 0 for a resource that does not exist, so a missing entry among
        // these eight fails initialization.
        if (mTopDetailAniResId == 0
            || mBottomDetailAniResId == 0
            || AnimBottomEnter == 0
            || AnimBottomExit == 0
            || AnimTopEnter == 0
            || AnimTopExit == 0
            || acc_inter == 0
            || dec_inter == 0) {
            Log.e(TAG, "It is require the defined files of style & anim");
            return false;
        }

        // Checks run in order and stop at the first failure. INTERNET and WRITE_SETTINGS are
        // mandatory, while the external-storage result is only recorded.
        mPermissionInternet = readInternetPermission();
        if (!mPermissionInternet)
            return false;

        mPermissionWriteSetting = readWriteSettingPermission();
        if (!mPermissionWriteSetting)
            return false;

        mPermissionSdCard = readSdCardPermission();

        mSlotId = readSlotId();
        if (mSlotId == null)
            return false;

        // readDeviceId may write to system settings, which is why the WRITE_SETTINGS check comes
        // before it.
        mDeviceId = readDeviceId();
        if (mDeviceId == null)
            return false;
        
        mLocationCriteria = readGPSPermissions();
        if (mLocationCriteria != null) {
			// The no-argument Handler binds to the calling thread's Looper, so getInstance must be
			// called on a thread that has one. The message makes updateLocation run after
			// initialize returns rather than inside it.
			mLocationHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					updateLocation();
				}
			};

			mLocationHandler.sendEmptyMessage(0);
		}
        
        return true;
    }

    protected int getAdWidth() {
        return  mAdWidth;
    }

    /**
     * getActivityInfo throws NameNotFoundException when AdDetailActivity is not declared in the
     * manifest, so this returns true only for a declared activity.
     */
    protected boolean readAdDetailPacked() {
        PackageManager pm = getContext().getPackageManager();

        try {
			ComponentName componentName = new ComponentName(getContext(), AdDetailActivity.class);
			ActivityInfo acinfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			if (acinfo != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
	        Log.e(TAG, "The adDetailActivity had not packed, please check your manifest");
			return false;
		}

    	return false;
    }

    /**
     * Same manifest check as readAdDetailPacked, applied to AdLandActivity.
     */
    protected boolean readAdLandPacked() {
        PackageManager pm = getContext().getPackageManager();

        try {
			ComponentName componentName = new ComponentName(getContext(), AdLandActivity.class);
			ActivityInfo acinfo = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
			if (acinfo != null)
				return true;
		} catch (PackageManager.NameNotFoundException e) {
	        Log.e(TAG, "The adLandActivity had not packed, please check your manifest");
			return false;
		}

    	return false;
    }

    protected boolean readInternetPermission() {
        boolean ret = false;
        // checkCallingOrSelfPermission also counts a permission held by an IPC caller, not just by
        // this app.
        int check = getContext().checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
        if (check == PackageManager.PERMISSION_GRANTED) {
            ret = true;
        } else {
            ret = false;
            Log.e(TAG, "It is require \"android.permission.INTERNET\" getting new Ad ");
        }
        return ret;
    }

    protected boolean readWriteSettingPermission() {
        boolean ret = false;

        int check = getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_SETTINGS);
        if (check == PackageManager.PERMISSION_GRANTED) {
            ret = true;
        } else {
            ret = false;
            Log.e(TAG, "It is require \"android.permission.WRITE_SETTINGS\" identifying smartAd device id");
        }

        return ret;
    }

    
    protected boolean readSdCardPermission() {
        boolean ret = false;

        int check = getContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check == PackageManager.PERMISSION_GRANTED) {
            ret = true;
        } else {
            ret = false;
            Log.i(TAG, "It is require \"android.permission.WRITE_EXTERNAL_STORAGE\" identifying smartAd device id");
        }

        return ret;
    }

    /**
     * Fine accuracy is chosen when both permissions are granted. A null result turns off all
     * location work, and getLatitude/getLongitude then return "0.0".
     */
    protected Criteria readGPSPermissions() {
    	Criteria criteria = null;
    	
        int checkLocFine = getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        int checkLocCoarse = getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (checkLocFine == PackageManager.PERMISSION_GRANTED) {
        	criteria = new Criteria();
    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        else if (checkLocCoarse == PackageManager.PERMISSION_GRANTED) {
        	criteria = new Criteria();
    		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        else {
        	criteria = null;
			Log.i(TAG, "\"android.permission.ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION is not found");
			Log.i(TAG, "You may be in no gps ad");
        }

        return criteria;
    }

    /**
     * Reads the "SlotId" string from the application's manifest meta-data. Returns null when the
     * package info, the meta-data bundle or a non-empty value is missing.
     */
    protected String readSlotId() {
        String ret = null;

        PackageManager pm = getContext().getPackageManager();
        ApplicationInfo appInfo = null;
        try {
			appInfo = pm.getApplicationInfo(getContext().getPackageName()
					, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "The metadata is empty please check your manifest");
			return ret;
		}

        if (appInfo != null && appInfo.metaData != null) {
            ret = appInfo.metaData.getString("SlotId");
            // Comparing with "" ignoring case is the same as an emptiness test, so a blank entry
            // counts as absent.
            if (ret == null || "".equalsIgnoreCase(ret)) {
                Log.e(TAG, "The SlotID is not found in manifest file, please check it");
                ret = null;
            }
            else {
                Log.i(TAG, "Please identify the SlotID is [ "+ret+" ]");
            }
        }
        else {
            Log.e(TAG, "The metadata is empty please check your manifest");
        }

        return ret;
    }

    /**
     * Generates an id only when none is stored yet. For a device model "X1" the stored id is "A",
     * then 10 random capitals, then "X1", which is 13 characters. An empty model gives "emulator"
     * instead.
     */
    protected String readDeviceId() {
        String ret = null;
        ContentResolver contentResolver = getContext().getContentResolver();

        StringBuffer id = new StringBuffer();

        try {
            ret = android.provider.Settings.System.getString(contentResolver, SYS_DEVICE_ID);
            if (ret == null || "".equals(ret)) {
            	id.append('A');
            	id.append(getRandomDeviceId(10));

                if (android.os.Build.MODEL.length() > 0)
                	id.append(android.os.Build.MODEL);
                else
                	id.append("emulator");
                

                android.provider.Settings.System.putString(contentResolver
                        , SYS_DEVICE_ID
                        , id.toString());
            }
        }
        catch(Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }

        // The value is read back from settings rather than from the buffer, so the caller gets
        // what the system actually stored. Any exception above yields null and fails
        // initialization.
        return android.provider.Settings.System.getString(contentResolver, SYS_DEVICE_ID);
    }

    protected static boolean getInternetPermission() {
        return mPermissionInternet;
    }

    protected static boolean getWriteSettingPermission() {
        return mPermissionWriteSetting;
    }
    
    protected static boolean getSdCardPermission() {
        return mPermissionSdCard;
    }

    protected boolean getGpsPermission() {
        return (mLocationCriteria != null);
    }
    
    /**
     * Returns "0.0" when location permission is absent, and "null" when it is granted but no fix
     * has arrived yet.
     */
    protected String getLatitude() {
    	if(mLocationCriteria == null)
    		return "0.0";
    	return mLatitude;
    }

    protected String getLongitude() {
    	if(mLocationCriteria == null)
    		return "0.0";
    	return mLongitude;
    }
    
    protected String getSlotId() {
        return mSlotId;
    }

    protected String getDeviceId() {
        return mDeviceId;
    }

    /**
     * The seed is the uptime in milliseconds plus the sum of the char codes of the model and
     * package name. Each of the length output characters is then an independent pick from the 26
     * capital letters.
     */
    protected String getRandomDeviceId(int length) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(android.os.Build.MODEL);
        buffer.append(getContext().getPackageName());

    	long seed = SystemClock.uptimeMillis();

        for(int index = 0 ;index < buffer.length() ;index++) {
    		seed += buffer.charAt(index);
    	}

        buffer = new StringBuffer();
    	Random random = new Random(seed);

    	String []letterTable = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z".split(",");

    	for(int idx = 0 ;idx < length ;idx++) {
            buffer.append(letterTable[random.nextInt(letterTable.length)]);
    	}
    	return buffer.toString();
    }
    
    
    /**
     * Registers a single-fix listener on the best enabled provider and arms a timer that
     * unregisters it after MAX_GPS_WAIT_TIME. It does nothing without location permission, and any
     * exception, such as a null provider when none is enabled, is swallowed so the coordinates
     * stay unchanged.
     */
    protected void updateLocation() {
        if (mLocationCriteria != null) {
			if(mLocationManager == null) {
				mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			}
			try {
				String provider = mLocationManager.getBestProvider(mLocationCriteria, true);
				// A listener still pending from an earlier call is reused rather than replaced.
				if (mLocationListener == null) {
					
					mLocationListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							// The first fix stores the coordinates as strings and then unregisters
							// the listener, so only one update is ever consumed per registration.
							mCurrentLocation = location;
							if (mCurrentLocation == null) {
								mLatitude = "null";
								mLongitude = "null";
							}
							else {
								mLatitude = Double.toString(mCurrentLocation.getLatitude());
								mLongitude = Double.toString(mCurrentLocation.getLongitude());
							}
							Logger.itrace("Latitude : "+mLatitude+" Longitude : "+mLongitude);

							mLocationManager.removeUpdates(this);
							mLocationListener = null;
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
						}
					};
				}
				// A minimum time and distance of 0 ask for updates as soon as possible. The
				// listener's self-removal and the timer bound how long it stays registered.
				mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
				// stop listening if no fix arrives in time
				final Timer timer = new Timer();
				// The timer runs once on its own thread after the wait time and cancels itself. If
				// a fix already cleared mLocationListener, it does nothing.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						if (mLocationListener != null) {
							try {
								mLocationManager.removeUpdates(mLocationListener);
							}
							catch (Exception ex) {
							}
							mLocationListener = null;
						}
					}
				}, MAX_GPS_WAIT_TIME);
			}
			catch (Exception e) {
			}
        }
	}

    /**
     * Skips null or empty values entirely, so the key is omitted from the request. Pairs are
     * joined with "&" after the first one, for example "S1" and "D 2" give "a=S1&b=D+2".
     */
    protected void addParameter(StringBuilder dest, String key, String value) {
        if (value == null || value.length()<=0)
            return;

        try {
            if (dest.length() <= 0)
                dest.append(URLEncoder.encode(key,  "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
            else
                dest.append("&").append(URLEncoder.encode(key,  "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));;
        }
        catch (UnsupportedEncodingException uee) {
            Logger.etrace("UTF-8 encoding is not supported on this device.  Ad requests are impossible.", uee);
        }
    }

    /**
     * Returns the prefetched ad if one is waiting, otherwise fetches one synchronously on the
     * calling thread. Either way it schedules a prefetch using this id. A cached ad was fetched
     * with whatever id an earlier call passed.
     */
    protected AdProducts getFreshAd(final int id) {

        AdProducts cache = null;
        // Clearing the cache after taking it means each prefetched ad is handed out at most once.
        if (mCachedAd != null) {
            cache = mCachedAd;
            mCachedAd = null;
        }
        else
            cache = getFreshAdSub(id);

        // prefetch the next ad in the background after a short delay
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (cacheThread == null) {

                    cacheThread = new Thread(new cacheAdThread(id));
                    cacheThread.start();
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 3000);
        
        return cache;
    }

    /**
     * Non-null only while a prefetch thread is running. The thread clears it when it finishes.
     */
    volatile Thread cacheThread;

    /**
     * Fetches one ad for the stored id on a background thread and leaves it in mCachedAd for the
     * next getFreshAd call.
     */
    protected class cacheAdThread implements Runnable {

        protected int mId = 0;

        public cacheAdThread(int id) {
            mId = id;
        }

        @Override
        public void run() {
            // The result, which can be null when the fetch fails, replaces whatever mCachedAd
            // held.
            mCachedAd = getFreshAdSub(mId);
            cacheThread = null;
        }
    }

    /**
     * For id 0, asks the request server and returns null if the connection fails, the response is
     * null or empty, or the parsed ad has no id. Any other id builds an AdProducts locally from
     * that id and 15000 without network access.
     */
    protected AdProducts getFreshAdSub(int id) {
        
        AdProducts ret = null;

        if (id == 0) {
            StringBuilder params = new StringBuilder();

            // Keys are single letters: a slot, b device id, c the literal "A", d the SDK version,
            // x latitude, y longitude.
            addParameter(params, "a", getSlotId());
            addParameter(params, "b", getDeviceId());
            addParameter(params, "c", "A");
            addParameter(params, "d", ANDROID_SDK);
            addParameter(params, "x", getLatitude());
            addParameter(params, "y", getLongitude());

            HTTPConnector connector = new HTTPConnector(AD_REQUEST_SERVER, params.toString(), true);
            boolean result = connector.Connect();
            if (false == result)
                return ret;

            if (connector.getRspMessage() == null)
                return ret;

            if ("".equals(connector.getRspMessage()))
                return ret;

            ret = new AdProducts(connector.getRspMessage());
            if (ret.getAdId() == null) {
                ret = null;
            }
        }
        else {
            ret = new AdProducts(String.valueOf(id), 15000);
        }

        return ret;
    }

    /**
     * Sends a banner exposure report and returns HTTPConnector's connect result. Here b carries
     * the ad id and c the device id, unlike in ad requests.
     */
    protected boolean reportAdBanner(String adId) {
        StringBuilder params = new StringBuilder();

		addParameter(params, "a", getSlotId());
        addParameter(params, "b", adId);
        addParameter(params, "c", getDeviceId());
        addParameter(params, "d", ANDROID_SDK);
        
        return new HTTPConnector(AD_REPORT_SERVER, params.toString(), false).Connect();
    }
    
    /**
     * Same parameters as reportAdBanner, sent to the second exposure endpoint.
     */
    protected boolean reportAdExpanding(String adId) {
        StringBuilder params = new StringBuilder();

		addParameter(params, "a", getSlotId());
        addParameter(params, "b", adId);
        addParameter(params, "c", getDeviceId());
        addParameter(params, "d", ANDROID_SDK);
        
        return new HTTPConnector(AD_REPORT_SERVER2, params.toString(), false).Connect();
    }

	/**
	 * Builds a GET URL to the click server with the target ad URL URL-encoded in parameter c. Null
	 * or empty values are dropped, so with every value empty the result ends in a bare "?".
	 */
	public String getClickUrl(String id, String adUrl) {
        
        StringBuilder strbuilder = new StringBuilder();
		addParameter(strbuilder, "a", getSlotId());
		addParameter(strbuilder, "b", id);
		addParameter(strbuilder, "c", adUrl);
		addParameter(strbuilder, "d", getDeviceId());
        return AD_CLICK_SERVER + "?" + strbuilder.toString();
	}

    /**
     * Only rotation 0 counts as portrait, so an upside-down 180 rotation returns false.
     */
    public boolean isPortMode() {
        return getOrientation() == Surface.ROTATION_0;
    }

    public int getOrientation() {
        return mDisplay.getOrientation();
    }

    /**
     * Unlike getAdWidth, these follow the current rotation and swap when the display turns.
     */
    public int getScreenWidth() {
        return mDisplay.getWidth();
    }

    public int getScreenHeight() {
        return mDisplay.getHeight();
    }

    /**
     * The context must be an Activity, or the cast throws. Launch failures propagate here, unlike
     * startLandActivity, which routes through startApp.
     */
    protected static void startDetailActivity(Context context, String url, String adid) {
        Intent intent = new Intent(context, AdDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("adid", adid);
        ( (Activity) context ).startActivity(intent);
    }
    
    protected static void startLandActivity(Context context, String url, String adid) {
        Intent intent = new Intent(context, AdLandActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("adid", adid);
        startApp(context, intent);
    }
    
    /**
     * A missing activity or a SecurityException is turned into a long toast instead of an
     * exception. A non-Activity context still fails at the cast.
     */
    protected static void startApp(Context context, Intent intent) {
    	try {
    		((Activity) context).startActivity(intent);
    	}
    	catch (ActivityNotFoundException e) {
    		Toast.makeText(context, "Activity not found", Toast.LENGTH_LONG).show();
    	}
    	catch (SecurityException e) {
    		Toast.makeText(context, "Application no securityException", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Creates the DCIM directory on external storage if needed, then creates and deletes a probe
     * file there. It returns false if either step fails or an IOException occurs.
     */
    private static boolean checkFsWritable() {

        // Create a temporary file to see whether a volume is really writeable.
        // It's important not to put it in the root directory which may have a
        // limit on the number of files.
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs()) {
                return false;
            }
        }
        File f = new File(directoryName, ".probe");
        try {
            // Remove stale file if any
            if (f.exists()) {
                f.delete();
            }
            if (!f.createNewFile()) {
                return false;
            }
            f.delete();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A mounted volume passes, subject to the write probe when write access is required. A
     * read-only mount passes only when write access is not required, and every other state fails.
     */
    public static boolean hasStorage(boolean requireWriteAccess) {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (requireWriteAccess) {
                return checkFsWritable();

            } else {
                return true;
            }

        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
    }
       
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling such as "/sdcard2/x" from matching base "/sdcard".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Downloads fileUrl into fileName under the external storage root and returns its file Uri, or
     * null on any failure. It depends on the static storage flag set by initialize and performs
     * network I/O on the calling thread.
     */
    static Uri downloadFile(Context context, String fileUrl, String fileName) {
        try {
        	if (!getSdCardPermission()) {
				Toast.makeText(context, "SD카드에 저장할 수 있는 권리가 없습니다.",Toast.LENGTH_LONG).show();
				return null;
        	}
        	if (!hasStorage(true)) {
    			Toast.makeText(context, "SD카드가 존재하지 않아 다운로드를 할 수 없습니다.",Toast.LENGTH_LONG).show();
        		return null;
        	}
        	
            File baseDir = Environment.getExternalStorageDirectory();
            File file = new File(baseDir + "/" + fileName);
            // A name such as "../data/x" resolves outside the storage root and is rejected before
            // any file is touched.
            if (!isInsideDirectory(baseDir, file)) {
                Logger.etrace("dn err = invalid file name " + fileName);
                return null;
            }
            // Any existing file is deleted and recreated empty before the download starts.
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {            	
            	URL url = new URL(fileUrl);
                URLConnection ucon = url.openConnection();
                
                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // 50 is only the initial capacity. The buffer grows as bytes are appended one at a
                // time, so the whole body is held in memory before anything is written.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                try {
                    int current = 0;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                } finally {
                    bis.close();
                }
                
                // The file is written in one call only after the input stream has been fully read
                // and closed.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(baf.toByteArray());
                } finally {
                    fos.close();
                }
                
                return Uri.fromFile(file);
                
            } else {
				Toast.makeText(context, "SD카드에 저장할 수 없어 더 이상 진행 할 수 없습니다.",
						Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Logger.etrace("dn err = " + e);
        }
        return null;
    }
    
    static String generateYoutubePage(Context context, String fileThumb, String url) {
		String  result = null;
		
    	try {
    		String html;
    		
		    // This fragment is the table cell holding the linked thumbnail. It is spliced into the
		    // full page below, after which html holds the whole document.
		    html = "    <td style=\"color:#fff; text-align:center;font-size:12px; line-height:1.5em;\"> <a href="
					+ "'" + url + "'" + "> <img src=\""
					+ fileThumb
					+ "\" "
					+ "width=\"280\" height=\"160\" style=\"margin-bottom:110px;\" /> </a> <br />\n";
		     
		    // The page always goes to the same name in the app's files directory, so each call
		    // overwrites the previous page.
		    FileOutputStream fos = context.openFileOutput("lp_youtube.html", Context.MODE_WORLD_READABLE);
		    html = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
		       + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
		       + "<head>\n"
		       + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"
		       + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, target-densitydpi=high-dpi\"/>"
		       + "<title>안드로이드 동영상보기</title>\n"
		       + "<style type=\"text/css\">\n"
		       + "<!--\n"
		       + "body{background:url(file:///android_asset/sdk/images/bg.gif) left top repeat-x;}\n"
			   + ".style2 {\n"
			   + "\tfont-size: 12px;\n"
			   + "\tcolor: #FFFFFF;\n"
			   + "}\n"
			   + "-->\n"
			   + "</style>\n"
			   + "</head>\n"
			   + "<body leftmargin=\"0\" topmargin=\"0\">\n"
			   + "<table width=\"480\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n"
			   + "  <tr>\n"
			   + "    <td height=\"270\"><div align=\"center\"><img src=\"file:///android_asset/sdk/images/logo.png\" width=\"200\" height=\"22\" /></div></td>\n"
			   + "  </tr>\n"
			   + "  <tr>\n"
               + html 
			   + "      3G망에서는 데이터요금이 부과될 수 있습니다.</strong><br />\n"
			   + "    동영상을 보실려면 위의 이미지를 클릭하세요</td>\n"
			   + "  </tr>\n"
			   + " \n"
			   + "</table>\n"
			   + "</body>\n"
			   + "</html>";
		    try {
		        fos.write(html.getBytes());
		    } finally {
		        fos.close();
		    }
	        
	        // Builds the URL from the absolute path of the file just written, so a WebView can
	        // load it directly.
	        result = "file://"+context.getFileStreamPath("lp_youtube.html").getAbsolutePath();
		    
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    	
    	return result;
    }    
}
