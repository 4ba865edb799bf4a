/*
 * Runs downloads on background threads, keeps a list of DownloadData entries in step with a
 * database and the download folder, and shows a notification for each download. A bound client
 * calls getService() through DownloadBinder, may set an adapter and a change listener, and then
 * calls download(). Each DownloadThread gets its ID from storeFileInfo, is added to mThreadArray
 * and is started on its own Thread. The HttpClient reports progress through setTotalBytes and
 * setCurrBytes, and run() ends by sorting the result into error, not found, completed, dropped or
 * canceled, then posting a final notice through endDownload. Worker threads and bound clients
 * share mVideoList, mThreadArray, the adapter and the listener. When an adapter is set, list edits
 * go through it; otherwise they go to mVideoList directly.
 */
package com.zendenia.tb1.mate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;

import com.zendenia.android.Util;
import com.zendenia.net.HttpClient;
import com.zendenia.net.HttpProgressListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class DownloadService extends Service {
	// Signatures of the foreground methods, looked up by reflection.
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	/**
	 * Both stay null when the lookup in onCreate fails, and the compat wrappers then call
	 * setForeground instead.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	// The actual arguments to pass to the method.
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Only the starting value of the service-level mDownloadID. Per-download IDs come from the
	 * database's last ID plus one.
	 */
	public static final int ID_START_NUM = 135000;
	/**
	 * setCurrBytes passes progress to the change listener once every this many callbacks. With 2,
	 * callbacks 0, 2, 4 and so on notify it.
	 */
	public static final int S_LIST_UPDATE_FREQ = 2;
	
	private DownloadDataHelper mDataHelper;
	private ArrayAdapter<DownloadData> mDownloadDataAdapter;
	private ArrayList<DownloadData> mVideoList;
	
	/**
	 * Holds the threads started by download(), matched by download ID through
	 * DownloadThread.equals. Worker threads remove entries from it while bound clients read it.
	 */
	public ArrayList<DownloadThread> mThreadArray;
	public NotificationManager nm;
	private DownloadChangeListener mDownloadChangeListener;
	
	/**
	 * Goes into each notification Intent's data URI. PendingIntents that differ only in their
	 * extras count as the same, so a distinct URI keeps each downloadID extra from being replaced
	 * by an earlier one.
	 */
	int seq = 0;
	int mDownloadID = ID_START_NUM;	// init ID
	private final IBinder mBinder = new DownloadBinder();
	private String currVersion;
	/**
	 * Base address for the failure reports that run() sends with the byte counters and the error
	 * text.
	 */
	public String reportUrl = "http://report-server.example/report.jsp";
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	// Returning true makes the system call onRebind instead of onBind when a client binds
    	// again.
    	return true;
    }
    
	@Override
	public void onCreate() {
		try {
			currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A null version is still sent in reports, as the text "null".
			currVersion = null;
		}
		
		if ( mThreadArray == null ) {
			mThreadArray = new ArrayList<DownloadThread>();
		}
		
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		try {
			// getMethod also finds inherited public methods, so this succeeds wherever the Service
			// base class has the newer foreground API.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
		} catch ( NoSuchMethodException e) {
			// Running on an older platform.
			mStopForeground = mStartForeground = null;
		}
		
		mDataHelper = new DownloadDataHelper(this);
		// No setter has run yet, so the adapter and listener are still null and
		// updateVideoListStatus edits mVideoList directly.
		mVideoList = mDataHelper.selectAll();
		updateVideoListStatus();
	}
    
    /**
     * Brings each stored entry in line with the disk. A missing file drops the entry from the list
     * and database. A file whose size matches the total gets STATUS_COMPLETE, any other size
     * STATUS_PAUSED. Then files found in the download folder but not in the list are added as
     * finished local entries.
     */
    public void updateVideoListStatus() {
    	{
	    	int size = mVideoList.size();
	    	for (int i = 0; i < size; i++) {
	    		DownloadData dd = mVideoList.get(i);
	    		File f = new File(dd.path);
	    		if ( f.exists() && f.isFile() ) {
	    			dd.currSize = f.length();
	    			if ( f.length() == dd.totalSize ) {
	    				dd.status = DownloadData.STATUS_COMPLETE;
	    			} else {
	    				dd.status = DownloadData.STATUS_PAUSED;
	    			}
	    		} else {
	    			// The adapter and mVideoList are kept as two paths: when an adapter is set,
	    			// every add and remove in this class goes through it.
	    			if ( mDownloadDataAdapter != null ) {
	    				mDownloadDataAdapter.remove(dd);
	    			} else {
	    				mVideoList.remove(i);
	    			}
	    			if ( mDownloadChangeListener != null ) {
	    				mDownloadChangeListener.onDownloadChanged(dd);
	    			}
	    			
	    			// Steps back and rereads the size so the entry that moved into slot i is
	    			// checked next. For example, removing index 2 from 5 entries checks index 2
	    			// again with size 4.
	    			--i;
	    			size = mVideoList.size();
	    			mDataHelper.delete(dd.path);
	    		}
	    	}
    	}
    	
    	// A missing folder makes listFiles return null. The resulting exception is swallowed by
    	// the empty catch below, which ends the scan quietly.
    	try {	// set from external folder
    		String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        	String folder = PreferenceManager.getDefaultSharedPreferences(this).getString(
        			TubeMatePref.PREF_KEY_FOLDER,
        			prefix+"/Video");
        	File dir = new File(folder);
        	File[] children = dir.listFiles();
        	for (int i = 0; i < children.length; i++) {
        		File f = children[i];
        		if ( f.isFile() ) {
        			DownloadData dd = new DownloadData(children[i].getAbsolutePath());
    	    		if (mVideoList.contains(dd) == false) {
    	    			// Each new row is inserted before the next file is looked at, so two local
    	    			// files in one scan get consecutive IDs.
    	    			dd.downloadID = mDataHelper.getLastID() + 1;
    	    			dd.totalSize = dd.currSize = f.length();
    	    			dd.filename = f.getName();
    	    			dd.status = DownloadData.STATUS_COMPLETE;
    	    			dd.vid = "local";	// default
    	    			dd.fmt = 0; 		// default
    	    			if ( mDownloadDataAdapter != null ) {
    	    				mDownloadDataAdapter.add(dd);
    	    			} else {
    	    				mVideoList.add(dd);
    	    			}
    	    			mDataHelper.insert(dd);
    	    			mDataHelper.updateTotalSize(dd.downloadID, dd.totalSize);
    	    		}
        		}
        	}
    	} catch ( Exception e){}
    }
    
    @Override 
    public void onStart(Intent intent, int startId) { 
    }
    
    @Override
    public void onDestroy() { 
    	// Clearing isRun marks each thread as canceled. A thread that reaches its final check
    	// after this takes the Canceled branch in run(), unless its byte counts show it completed.
    	for ( int i = 0; i < mThreadArray.size(); i++ ) {
    		mThreadArray.get(i).isRun = false;
    	}
    	mThreadArray.clear();
    	
        super.onDestroy(); 
    }
    
    public void download( String url, String path, String vid, int fmt ) {
    	if ( vid != null) {
	    	DownloadThread dt = new DownloadThread(getHttpClient(), url, path, vid, fmt);
	    	// Equality is by download ID, and storeFileInfo gives the same path the same ID, so
	    	// this finds an earlier thread for the same path.
	    	if ( mThreadArray.contains(dt) ) {
	    		DownloadThread dt_run = mThreadArray.get(mThreadArray.indexOf(dt));
	    		if ( dt_run.isRun == false ) {
		    		// A finished or failed thread is removed first, and its notification canceled,
		    		// so the new thread replaces it under the same ID. A running one makes the
		    		// request a no-op.
		    		deleteDownload(dt_run.mDownloadID, true);
	    		} else {
		    		return;
	    		}
	    	}
	    	
	    	mThreadArray.add(dt);
	    	// The title is the file name after the last '/', as DownloadThread.filename is.
	    	showNotification(dt.mDownloadID, path.substring(path.lastIndexOf('/')+1), "Now Downloading....");
	    	Thread thread = new Thread(dt);
	    	thread.start();
    	}
    }
    
    private void endDownload( int id, String filename, String text ) {
    	// Cancels the ongoing notification, then posts a non-ongoing one under the same ID. A
    	// cancel posts nothing, so its notice simply disappears.
    	stopForegroundCompat(id);
    	if ( text.equals("Canceled") == false ) {
    		try {
    			Thread.sleep(100);	// delay 100ms
    		} catch ( InterruptedException e ) {}	
    		updateNotification(id, filename, text, false);
    	}
    }

	public void deleteDownload(int id) {
		deleteDownload(id, true);
	}
	
    /**
     * Only drops the thread from mThreadArray; it does not stop it. run() passes false so the
     * final notice that endDownload just posted stays visible.
     */
    public void deleteDownload(int id, boolean cancelNoti) {
    	if ( cancelNoti )
    		nm.cancel(id);
    	
    	// The ID-only constructor builds a lookup key with no side effects.
    	int index = mThreadArray.indexOf(new DownloadThread(id));
    	if ( index != -1 ) {
	    	mThreadArray.remove(index);
    	}
    }
    
    /**
     * Does one download and also receives the HttpClient's progress callbacks. Both kinds of calls
     * update the same counters and DownloadData entry.
     */
    public class DownloadThread implements Runnable, HttpProgressListener {
    	public int mDownloadID;
    	private HttpClient http;
    	private String url;
    	public String path;
    	public String filename;
    	public String vid;
    	private int fmt;
    	/**
    	 * curBytes, totalBytes and startBytes all count from the start of the file, not of this
    	 * session. startBytes is the length already on disk when the download resumes.
    	 */
    	public long curBytes;
    	public long totalBytes;
    	public long startBytes;
    	public boolean isRun;
    	public boolean isDropped;
    	public boolean isCompleted;
    	int period;
    	Exception mException;
    	public DownloadThreadListener dtListener = null;
    	public double kbps;
    	long currTime;
    	private int listUpdateFreq = 0;
    	private DownloadData dd;
    	
    	public DownloadThread(int id) {
    		mDownloadID = id;
    	}
    	
    	/**
    	 * Registers itself with the client for progress, and creates or reuses the database row
    	 * and list entry through storeFileInfo, which decides mDownloadID.
    	 */
    	public DownloadThread(HttpClient http, String url, String path, String vid, int fmt) {
    		this.http = http;
    		this.http.SetProgressListener(this);
    		this.url = url;
    		this.path = path;
    		this.vid = vid;
    		this.fmt = fmt;
    		filename = path.substring(path.lastIndexOf('/')+1);
    		curBytes = 0;
    		totalBytes = 0;
    		startBytes = 0;
    		isRun = true;
    		isDropped = false;
    		isCompleted = false;
    		period = 0;
    		mException = null;
    		
    		dd = storeFileInfo(path, vid, fmt);
    		mDownloadID = dd.downloadID;
    	}
    	
		@Override
		public void run() {
            currTime = System.currentTimeMillis();
    		Intent intent;
    		try {
                // Must run before the header choice, because createFile sets startBytes from an
                // existing file. For example, a 1,048,576-byte partial file gives the header
                // "bytes=1048576-".
                File file = createFile(path);
                if ( startBytes == 0 ) {
                	this.http.removeHeader("Range");
                } else {
                	this.http.addHeader("Range", "bytes="+startBytes+"-");
                }
                String cookies = CookieManager.getInstance().getCookie("m.youtube.com");
                if ( cookies == null || cookies.length() == 0 ) {
                	// Fetches cookies from the video's page when the cookie store has none for
                	// that host. A null result then throws on the next line and is handled as an
                	// error below.
                	cookies = this.http.getCookiesFromUrl("http://www.youtube.com/watch?v="+vid);
                }
                
                cookies = cookies.replace("f2=8000000", "f3=800");
                
            	this.http.SetCookies(cookies);
            	this.http.saveContentFromUrl(this.url, file);
                if ( mDownloadChangeListener != null ) mDownloadChangeListener.onDownloadChanged(dd);
			} catch (Exception e) {
				String msg = e.toString();
				try {			
					String data = reportUrl+
						"?code=100"+
						"&tube_ver="+currVersion+
						"&model="+Build.MODEL+
						"&version="+Util.getVersion()+
						"&total_bytes="+totalBytes+
						"&start_bytes="+startBytes+
						"&curr_bytes="+curBytes+
						"&msg="+URLEncoder.encode(msg)+
						"&vid="+vid;
					this.http.getDataFromUrl(data);
					Log.i("TubeMate", "[Report] "+data);
				} catch (Exception sub) {}
            	
            	totalBytes = 0;
            	curBytes = 0;
            	endDownload(mDownloadID, filename, "ERROR : "+e.getLocalizedMessage());
            	dd.status = DownloadData.STATUS_PAUSED;
            	if ( mDownloadChangeListener != null ) mDownloadChangeListener.onDownloadChanged(dd);
            	isRun = false;
            	return;
			}
			
			if (http.result == 416) {	// Requested Range Not Satisfiable ( download-sending finished ) 
				// A 416 means nothing remains past startBytes, so the file on disk is treated as
				// whole and the completion check below passes.
				totalBytes = startBytes;	// set completed
			}
			
			if ( http.result == 404 ) {	// FILE Not Found
				totalBytes = 0;
            	curBytes = 0;
            	endDownload(mDownloadID, filename, "ERROR : File Not Found(404)");
            	deleteDownload(mDownloadID, false);
            	dd.status = DownloadData.STATUS_PAUSED;
			} else if ( totalBytes != 0 && (curBytes == totalBytes || startBytes == totalBytes) ) {	// completed
				// Asks the system to rescan external storage so the new file shows up in media
				// apps.
				intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
				try {
					sendBroadcast(intent);
				} catch (SecurityException e) {
					// Newer platforms keep this broadcast to the system; the download is complete
					// all the same.
				}
				isCompleted = true;
				endDownload(mDownloadID, filename, "Completed : "+getKBString(totalBytes));
				dd.status = DownloadData.STATUS_COMPLETE;
			} else if ( isRun ) {
				isDropped = true;
				String msg = "";
				String msg2 = "";
				
				// mException is only set when the client called setError. Without it the notice
				// and report carry empty text.
				if ( mException != null ) {
					msg = mException.getLocalizedMessage();
					msg2 = mException.toString();
				}
				
				try {
					String data = reportUrl+
						"?code=200"+
						"&tube_ver="+currVersion+
						"&model="+Build.MODEL+
						"&version="+Util.getVersion()+
						"&total_bytes="+totalBytes+
						"&start_bytes="+startBytes+
						"&curr_bytes="+curBytes+
						"&msg="+URLEncoder.encode(msg2)+
						"&vid="+vid;
					// A client of its own, so the report's answer is not counted as this download's bytes.
					data = getHttpClient().getDataFromUrl(data);
					Log.i("TubeMate", "[Report] "+data);
				} catch (Exception e) {}
				// For example, this could read "Dropped: <message> : 1,500 KB/5,000 KB", with both
				// counts taken from the start of the file.
				endDownload(mDownloadID, filename, "Dropped: "+msg+" : "+getKBString(curBytes)+"/"+getKBString(totalBytes));
				deleteDownload(mDownloadID, false);
				dd.status = DownloadData.STATUS_PAUSED;
			} else {
				endDownload(mDownloadID, filename, "Canceled");
				deleteDownload(mDownloadID, false);
				dd.status = DownloadData.STATUS_PAUSED;
			}
			
			if ( mDownloadChangeListener != null ) mDownloadChangeListener.onDownloadChanged(dd);
			isRun = false;
		}

		@Override
		public void setCurrBytes(long b) {
            long t = System.currentTimeMillis();
            // Works out the rate before curBytes is updated, so the numerator is the bytes
            // received since the last callback. Bytes per millisecond is shown as KB/s. For
            // example, 51,200 bytes in 100 ms gives 512.
            kbps = (startBytes+b-curBytes) / ((double)(t-currTime));
            currTime = t;

            DecimalFormat df = new DecimalFormat("#,##0.#");
        	// b counts bytes received in this session, so adding startBytes gives the position in
        	// the whole file.
        	curBytes = startBytes + b;
        	dd.currSize = curBytes;
        	
        	if ( mDownloadChangeListener != null && (listUpdateFreq++ % S_LIST_UPDATE_FREQ) == 0) {
        		mDownloadChangeListener.onDownloadChanged(dd);
        	}
        	
        	if ( dtListener != null ) dtListener.setCurrBytes(curBytes);
        	if ( isRun ) {
        		// Percent uses whole-number division on longs. For example, 2,500,000 of 5,000,000
        		// bytes shows 50%.
        		updateNotification(mDownloadID, filename, getKBString(curBytes)+"/"+getKBString(totalBytes)+" ("+((int)((curBytes*100)/totalBytes))+"%, "+df.format(kbps)+"KB/s)", true);
        	}
		}

		@Override
		public void setTotalBytes(long tb) {
			// For a ranged request the client reports only the remaining length. For example,
			// 3,000,000 bytes on disk plus 2,000,000 remaining gives a total of 5,000,000, which
			// is saved to the database and the entry.
			totalBytes = startBytes + tb;
			mDataHelper.updateTotalSize(mDownloadID, totalBytes);
			dd.totalSize = totalBytes;
			if ( isRun ) updateNotification(mDownloadID, filename, getKBString(curBytes)+"/"+getKBString(totalBytes), true);
		}
		
		@Override
		public boolean isRunning() {
			return isRun;
		}

        /**
         * Builds the path one segment at a time, creating each folder. The tokenizer drops the
         * leading "/", so an absolute path starts from "/" again. Each mkdir result is ignored. An
         * existing file is kept and its length becomes the resume offset.
         */
        private File createFile(String filepath) throws IOException {
            StringTokenizer st = new StringTokenizer(filepath, "/");
            String path = filepath.startsWith("/") ? "/" : "";
            File file = null;
            while ( st.hasMoreElements() ) {
                String token = st.nextToken();
                if ( st.hasMoreElements() ) {   // like folder 
                    path += token;
                    file = new File(path);
                    if ( st.hasMoreElements() ) {
                    	file.mkdir();
                    }
                    path += "/";
                } else {			// file
                	file = new File(path, token);
                	if ( file.exists() == false ) {
                		file.createNewFile();
                	} else {
                		// Also sets curBytes, so a file that is already whole passes run()'s
                		// completion check even when no bytes arrive.
                		curBytes = startBytes = file.length();
                	}
                }
            }
            return file;
        }
        
        @Override
        public boolean equals(Object dt) {
        	// Only the download ID is compared, which lets ID-only lookup keys match real threads
        	// in mThreadArray.
        	return (dt instanceof DownloadThread) && mDownloadID == ((DownloadThread)dt).mDownloadID;
        }
        
		@Override
		public void setError(Exception ioe) {
			// Kept for the dropped branch of run(), which reads it for the notice and the code 200
			// report.
			mException = ioe;
		}
    }
    
    public interface DownloadThreadListener {
    	public void setCurrBytes(long bytes);
    }
    
	private HttpClient getHttpClient() {
		// Builds a new client with fixed browser-style request headers on every call, so no two
		// downloads share one client or its listener.
		Properties p = new Properties();
		p.setProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; ko; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2 (.NET CLR 3.5.30729)");
		p.setProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		p.setProperty("Accept-Encoding", "gzip,deflate");
		p.setProperty("Accept-Language","ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
		p.setProperty("Keep-Alive", "115");
		p.setProperty("Connection", "keep-alive");
		return new HttpClient(p);
	}
    
    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id) {
        if (mStopForeground != null ) {
            // TRUE also removes the foreground notification, and the cancel below clears the same
            // ID.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            } catch (IllegalAccessException e) {
                // Should not happen.
            }
        } else {
            // setForeground is the older API used when the reflected method is missing.
            setForeground(false);
        }
    	nm.cancel(id);
    }
    
    /**
     * This is a wrapper around the new startForeground method, using the older
     * APIs if it is not available.
     */
    void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null ) {
    		mStartForegroundArgs[0] = id;
    		mStartForegroundArgs[1] = notification;
    		try {
    			mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
            } catch (IllegalAccessException e) {
                // Should not happen.
            }
        } else {
            setForeground(true);
            // The older API does not show a notification itself, so one is posted here with the
            // same ID.
            nm.notify(id, notification);
        }
    }
    
    private void showNotification(int id, String title, String text) {
    	Notification notif = new Notification(R.drawable.d_icon_download, null, System.currentTimeMillis());
    	Intent notiIntent = new Intent(this, DownloadDialog.class);
    	notiIntent.putExtra("downloadID", id);
    	notiIntent.setData(Uri.parse("yotube://" + id + "/" + seq++ % Integer.MAX_VALUE));
    	// Request code 0 and flags 0 reuse a matching PendingIntent; the distinct data URI makes
    	// each one new.
    	PendingIntent notifIntent = PendingIntent.getActivity(this, 0, notiIntent, 0);
    	notif.flags = Notification.FLAG_ONGOING_EVENT;
    	notif.setLatestEventInfo(this, title, text, notifIntent);
    	// Makes the service a foreground service, showing this ongoing notification while the
    	// download runs.
    	startForegroundCompat(id, notif);
    }
    
    private void updateNotification(int id, String title, String text, boolean onGoing) {
    	int icon;
    	// Ongoing progress keeps the download icon and the ongoing flag. A final notice switches
    	// to the completed icon and alerts only once, so it can be dismissed.
    	if ( onGoing ) {
    		icon = R.drawable.d_icon_download;
    	} else {
    		icon = R.drawable.d_icon_download_complete;
    	}
    	
    	Notification notif = new Notification(icon, null, System.currentTimeMillis());
    	Intent notiIntent = new Intent(this, DownloadDialog.class);
    	notiIntent.putExtra("downloadID", id);
    	if ( onGoing ) {
    		notif.flags = Notification.FLAG_ONGOING_EVENT;
    	} else {
    		notif.flags = Notification.FLAG_ONLY_ALERT_ONCE;
    	}
    	notiIntent.setData(Uri.parse("yotube://" + id + "/" + seq++ % Integer.MAX_VALUE));
    	PendingIntent notifIntent = PendingIntent.getActivity(this, 0, notiIntent, 0);
    	notif.setLatestEventInfo(this, title, text, notifIntent);
    	nm.notify(id, notif);
	}
    
    public class DownloadBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        DownloadService getService() {
            return DownloadService.this;
        }
    }
    
    public final DownloadThread getDownloadThread(int mDownloadID) {
		DownloadThread ret = null;
		try {
			// indexOf returns -1 for an unknown ID, get(-1) throws, and the catch turns that into
			// a null result.
			ret = mThreadArray.get(mThreadArray.indexOf(new DownloadThread(mDownloadID)));
		} catch ( Exception e) {}
    	return ret;
    }
    
    public final int downloadSize() {
    	return mThreadArray.size();
    }
    
    /**
     * Whole-number division by 1024, grouped with commas. For example, 1,536,000 bytes becomes
     * "1,500 KB" and 1,023 bytes becomes "0 KB".
     */
    static final String getKBString(long data ) {
    	return new DecimalFormat("#,##0").format(data/1024) + " KB";
    }
    
    /**
     * Returns the list entry for this path, creating a database row and list entry with the next
     * ID if none exists. The entry is always left with STATUS_ON_DOWNLOAD.
     */
    public DownloadData storeFileInfo( String path, String vid, int fmt ) {
    	DownloadData dd;
		String filename = path.substring(path.lastIndexOf('/')+1);
		
		DownloadData dd2 = mDataHelper.query(path);
		if ( dd2 == null ) {
			int id = mDataHelper.getLastID() + 1;
			dd = new DownloadData(id, filename, path, vid, fmt);
			mDataHelper.insert(dd);
			
			if ( mDownloadDataAdapter != null ) {
				mDownloadDataAdapter.add(dd);
			} else {
				// Without an adapter, a new entry goes to the front of the list. The adapter path
				// adds it wherever the adapter puts it.
				mVideoList.add(0, dd);
			}
			
			if ( mDownloadChangeListener != null ) {
				mDownloadChangeListener.onDownloadChanged(dd);
			}
		} else {
			// The in-memory entry is preferred, so the list and the thread share one object and
			// progress updates show in the list. The database copy is used only when the list has
			// none.
			int idx = mVideoList.indexOf(new DownloadData(path));
			if ( idx != -1 ) {
				dd = mVideoList.get(idx);
			} else {
				dd = dd2;
			}
			// Records the reused ID in the service-level field. The thread reads its own ID from
			// the returned entry.
			mDownloadID = dd.downloadID;
		}
		dd.status = DownloadData.STATUS_ON_DOWNLOAD;	// dl_start status flag
		
		return dd;
    }
    
    @Override
    public boolean deleteFile(String path) {
    	boolean ret = false;
    	File f = new File(path);
    	if ( f.delete() ) {
			DownloadData dd = new DownloadData(path);
			
			if ( mDownloadDataAdapter != null ) {
				mDownloadDataAdapter.remove(dd);
			} else {
				mVideoList.remove(new DownloadData(path));
			}
			
			if ( mDownloadChangeListener != null ) {
				mDownloadChangeListener.onDownloadChanged(dd);
			}
    		ret = true;
			mDataHelper.delete(path);
    	}
		return ret;
    }
    
    public void setTotalBytes(int id, long tb) {
    	mDataHelper.updateTotalSize(id, tb);
    }
    
    public List<DownloadData> getVideoList() {
    	// Returns the live list, not a copy, so callers see and share every change made here.
    	return mVideoList;
    }
    
    public void setArrayAdapter(ArrayAdapter<DownloadData> aa) {
    	mDownloadDataAdapter = aa;
    }
    
	public void setDownloadChangeListener(DownloadChangeListener dcl) {
		mDownloadChangeListener = dcl;
	}
	
	public void removeDownloadChangeListener() {
		mDownloadChangeListener = null;
	}
    
	public interface DownloadChangeListener {
		public void onDownloadChanged(DownloadData dd);
	}
}
