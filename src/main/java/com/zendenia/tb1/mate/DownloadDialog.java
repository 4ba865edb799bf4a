/*
 * Shows the progress of one download held by the bound DownloadService. onCreate wires the buttons
 * and binds the service. When the connection arrives, showData finds the thread by the
 * "downloadID" intent extra, registers this activity as its listener and draws the starting
 * progress. The thread then reports bytes through setCurrBytes, which posts to handler so the
 * views change on the main thread. Once the current bytes reach the total, the job is marked ended
 * and the buttons switch to play, MP3 and go-to-list. _finish detaches the listener and unbinds,
 * and onPause calls it, so leaving the screen always closes the dialog.
 */
package com.zendenia.tb1.mate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendenia.android.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DownloadDialog extends Activity implements DownloadService.DownloadThreadListener {

    /**
     * Set as soon as binding is requested, so unbindService runs at most once.
     */
    boolean isBound = false;
    /**
     * True once the job is complete; it turns Cancel into a go-to-list button.
     */
    boolean isEnd = false;
    
    private DownloadService downloader;

    long totalBytes = 0;
    long startBytes = 0;
    long curBytes;
    
    DownloadService.DownloadThread dt;
    
    private int mDownloadID;
    
    ProgressBar mProgressBar;
    protected TextView mTvStatus;
    
    /**
     * Command codes, carried under the "cmd" key of each message's Bundle.
     */
    private final static int H_SET_CURR_BYTES = 1;
    private final static int H_PLAY = 2;
    protected static final int H_SAVE_MUSIC = 3;
    protected static final int H_PLAY_MUSIC = 4;
    
    /**
     * The Handler is built with the activity on the main thread, so handleMessage runs there even
     * when the message comes from the download thread.
     */
    final Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            Intent intent;
            switch(b.getInt("cmd")) {
            case H_SET_CURR_BYTES:
                curBytes = b.getLong("long");
                // The total may have arrived after the dialog opened.
                totalBytes = dt.totalBytes;
                // Both values are scaled to thousands of bytes so they fit the int progress range,
                // e.g. 2,500,000,000 bytes becomes 2,500,000.
                mProgressBar.setMax((int)(totalBytes/1000));
                mProgressBar.setProgress((int)(curBytes/1000));
                try {
                    mTvStatus.setText(DownloadService.getKBString(curBytes) + "/" + DownloadService.getKBString(totalBytes) +
                            " (" + (int)(curBytes*100/totalBytes) + "%, " + dt.kbps + " KB/s)");
                }
                catch(Exception e) {
                	e.printStackTrace();
                    Log.e("TubeMate", e.toString());
                }
                // Completion is an exact match of current and total bytes. On completion the
                // buttons change and deleteDownload is called for this id.
                if(curBytes==totalBytes) {
                    isEnd = true;
                    changeButton(isEnd);
                    downloader.deleteDownload(mDownloadID);
                }
                break;
            // Hands the file to any viewer for video. A failure only shows a toast, and the dialog
            // closes either way.
            case H_PLAY:
				try {
					intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setDataAndType(Uri.parse("file:///" + dt.path), "video/*");
	            	startActivity(intent);
				} catch (Exception e) {
					ToastMessage(getString(R.string.toast_fail_to_play));
				}
				_finish();
				break;
            case H_SAVE_MUSIC:
            	saveMP3();
            	break;
            case H_PLAY_MUSIC:
				try {
					intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setDataAndType(Uri.parse("file:///" + dt.path), "audio/*");
	            	startActivity(intent);
				} catch (Exception e) {
					ToastMessage(getString(R.string.toast_fail_to_play));
				}
				_finish();
				break;
            }
        }
    };
    
    /**
     * Swaps in the MP3 form and prefills the title with the file name minus its extension, e.g.
     * "clip.mp4" becomes "clip". The name must contain a dot, since otherwise substring(0, -1)
     * throws.
     */
    private void saveMP3() {
    	setContentView(R.layout.mp3_dialog);
    	(( TextView ) findViewById(R.id.TextViewFileName)).setText(dt.path);
    	(( EditText) findViewById(R.id.EditTitle)).setText(dt.filename.substring(0, dt.filename.lastIndexOf('.')));
    	Button mBtnSaveMP3_2 = (Button) findViewById(R.id.ButtonSaveMP3_2);
    	mBtnSaveMP3_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				String inPath = (String)((TextView) findViewById(R.id.TextViewFileName)).getText();
				String title = ((EditText) findViewById(R.id.EditTitle)).getText().toString();
				String artist = ((EditText) findViewById(R.id.EditArtist)).getText().toString();
				String album = ((EditText) findViewById(R.id.EditAlbum)).getText().toString();
				
				// The copy goes into an mp3 folder beside the source, e.g. "/sdcard/v/clip.mp4"
				// titled "Song" becomes "/sdcard/v/mp3/Song.mp3". The bytes are copied unchanged.
				String fileName = title + ".mp3";
				String filePath = inPath.substring(0, inPath.lastIndexOf('/')) + "/mp3/";
				String outPath = filePath + fileName;
				try {
					File dir = new File(filePath);
					// mkdir creates only the last level; its parent already holds the source file.
					if(!dir.exists()) {
						dir.mkdir();
					}

					copy(inPath, outPath);
					// The copy is recorded with the service as a new entry, and its file length
					// becomes both total and current size. Any failure in the copy or in this step
					// shows the fail-to-copy toast and keeps the form open.
					DownloadData dd = downloader.storeFileInfo(outPath, "mp3", 0);					
					dd.totalSize = dd.currSize = new File(outPath).length();
					downloader.setTotalBytes(dd.downloadID, dd.totalSize);
				} catch (Exception e) {
					ToastMessage(getString(R.string.toast_fail_to_copy));
					return;
				}
				ToastMessage(getString(R.string.toast_success_to_copy) + '\n' + outPath);
				
				processAudioFile(getApplicationContext(), outPath, title, artist, album);
				
				DownloadDialog.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,   
		                   Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
				
				_finish();
			}
		});
    }
    
    public void ToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * BIND_AUTO_CREATE creates the service if needed. isBound is set before the connection
     * arrives, so _finish can unbind even if showData never ran.
     */
    private void bindService() {
        Intent intent = new Intent(this, DownloadService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        this.isBound = true;
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        // showData waits for this point because it needs downloader.
        public void onServiceConnected(ComponentName className, IBinder service) {
            downloader = (( DownloadService.DownloadBinder ) service).getService();
            showData();
        }
        public void onServiceDisconnected(ComponentName className) {
        	// cancelOrGotoList checks for this null before touching the service.
        	downloader = null;
        }
    };
    
    protected void showData() {
        
        // Without the extra the id is -1.
        mDownloadID = getIntent().getIntExtra("downloadID", -1);

        try {
	        dt = downloader.getDownloadThread(mDownloadID);

	        if(dt!=null) {
                // Registering as listener is what routes later progress into setCurrBytes.
                dt.dtListener = this;
	            startBytes = dt.startBytes;
	            totalBytes = dt.totalBytes;
	            curBytes = dt.curBytes;
	            
	            mProgressBar.setMax((int)(totalBytes/1000)); //매우 큰 값이 온다.
	            mProgressBar.setProgress((int)(curBytes/1000));
	            (( TextView ) findViewById(R.id.TextViewFileName)).setText(dt.path);
	            // A download that has not yet learnt its size shows 0%.
	            (( TextView ) findViewById(R.id.TextViewStatus)).setText(DownloadService.getKBString(curBytes) + "/" + DownloadService.getKBString(totalBytes) +
	                    " (" + (totalBytes == 0 ? 0 : (int)(curBytes*100/totalBytes)) + "%, " + dt.kbps + " KB/s)");
	        }
	        
	        // When dt is null both byte counts are still 0, so this branch treats the job as
	        // ended; a running thread with no size yet has not ended.
	        if(curBytes==totalBytes && (totalBytes != 0 || dt == null || !dt.isRun)) {
	            isEnd = true;
	            changeButton(isEnd);
	            downloader.deleteDownload(mDownloadID);
	        }
	        else if(dt.isDropped) {
	            ((Button)findViewById(R.id.ButtonCancel)).setEnabled(false);
	            downloader.deleteDownload(mDownloadID);
	        }
        }
        catch(Exception e) {
            // Any exception cancels the id on the service's nm when an id was given, shows the
            // job-deleted toast and closes.
            if(mDownloadID!=-1) downloader.nm.cancel(mDownloadID);
            ToastMessage(getString(R.string.toast_job_deleted));
            _finish();
        }
    }
    

    void unbindService() {
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
    }
    
    /**
     * The listener is cleared first so the thread stops posting to a closing dialog. Repeat calls
     * are harmless because isBound guards the unbind.
     */
    void _finish() {
        if(dt!=null) dt.dtListener = null;
        unbindService();
        finish();
    }
    
    @Override
    protected void onPause() {
        // Starting a player activity pauses this one, so every exit path goes through _finish.
        _finish();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Lets callbacks from the download thread reach the views only through handler.
     */
    public void sendMessage(int i) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("cmd", i);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    public void sendMessage(int i, long data) {
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("cmd", i);
        b.putLong("long", data);
        msg.setData(b);
        handler.sendMessage(msg);
    }
    
    /**
     * Only acts on true. A completed job with zero bytes also disables the go-to-list button.
     */
    public void changeButton(boolean isEnd) {
        if(isEnd) {
            ((Button)findViewById(R.id.ButtonCancel)).setText(R.string.button_goToList);
            (( Button ) findViewById(R.id.ButtonSaveMP3)).setVisibility(View.VISIBLE);
            (( Button ) findViewById(R.id.ButtonPlay)).setVisibility(View.VISIBLE);
            if(curBytes==0) (( Button ) findViewById(R.id.ButtonCancel)).setEnabled(false);
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.download_dialog);
        
        mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarDownload);
        mTvStatus = (TextView)findViewById(R.id.TextViewStatus);
        
        (( Button ) findViewById(R.id.ButtonCancel)).setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                cancelOrGotoList();
            }
        });
        
        (( Button ) findViewById(R.id.ButtonClose)).setOnClickListener(new View.OnClickListener() {      
            public void onClick(View v) {
                _finish();
            }
        });
        
        Button mBtnSaveMP3 = (Button) findViewById(R.id.ButtonSaveMP3);
        
        // If the version lookup throws, 2.2 is kept and the button plays audio. Only lower
        // versions get the save-as-MP3 form.
        float version = 2.2F;
		try { version = Util.getVersion(); }
		catch(Exception e) {}
		
		if(version<2.2) {
			mBtnSaveMP3.setOnClickListener(new View.OnClickListener() {      
				public void onClick(View v) {
					sendMessage(H_SAVE_MUSIC);
				}
			});
		}
		else {
			mBtnSaveMP3.setText(R.string.button_playMP3);
			mBtnSaveMP3.setOnClickListener(new View.OnClickListener() {      
				public void onClick(View v) {
					// The message is handled after this click returns, so _finish has already
					// unbound; the handler needs only dt, which _finish leaves set.
					sendMessage(H_PLAY_MUSIC);
					_finish();
				}
			});
		}
		
        (( Button ) findViewById(R.id.ButtonPlay)).setOnClickListener(new View.OnClickListener() {      
        	public void onClick(View v) {
            	sendMessage(H_PLAY);
            	_finish();
            }
        });
        
        bindService();
	}
	
    /**
     * Copies the whole file in one transferTo; both streams are closed, on an exception too.
     */
    public static final void copy(String inFile, String outFile) throws Exception {
        FileInputStream inStream = new FileInputStream(inFile);
        try {
            FileOutputStream outStream = new FileOutputStream(outFile);
            try {
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel();
                
                long size = inChannel.size();
                inChannel.transferTo(0, size, outChannel); 
                
                outChannel.close();
                inChannel.close();
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
	}
    
    /**
     * For an ended job this opens the list by action name. Otherwise it stops the thread by
     * clearing isRun and deletes the entry, and it does nothing while the service is not
     * connected.
     */
    protected void cancelOrGotoList() {
        if(isEnd) {
            Intent intent = new Intent("com.zendenia.tubemate.SHOW_LIST");
            startActivity(intent);
        }
        else {
            if(downloader!=null) {
                dt.isRun = false;
                downloader.deleteDownload(mDownloadID);
                _finish();
            }
        }
    }

    @Override
    public void setCurrBytes(long b) {
        sendMessage(H_SET_CURR_BYTES, b);
    }
    
    // Registers the audio file with the media store and asks the scanner to pick it up.
    public static final void processAudioFile(Context context, String path, String title, String artist, String album) {
    	ContentValues values = new ContentValues();
        long current = System.currentTimeMillis();
    	values.put(MediaStore.MediaColumns.DATA, path);
    	values.put(MediaStore.MediaColumns.TITLE, title);
    	values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // The media store takes seconds, so 5,000 ms is stored as 5.
        values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (current / 1000));

        ContentResolver contentResolver = context.getContentResolver();
        
        // The media store volume is chosen from the path. The scan broadcast is then sent for the
        // new row's Uri.
        Uri base = MediaStore.Audio.Media.getContentUriForPath(path);
    	Uri newUri = contentResolver.insert(base, values);
    	
    	context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
    }
}
