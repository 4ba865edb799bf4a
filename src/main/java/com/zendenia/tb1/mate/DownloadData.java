/*
 * Holds one download record: its id, file name, path, byte sizes, status code and the vid and fmt
 * values that the helper stores. Two records count as equal when their paths match.
 */
package com.zendenia.tb1.mate;

public class DownloadData {

	public static final int STATUS_COMPLETE = 0;
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_ON_DOWNLOAD = 2;
	
	public int downloadID;
	public String filename;
	public String path;
	public long totalSize;
	public long currSize;
	public int status;
	public String vid;
	public int fmt;	
	
	@Override
	public boolean equals(Object obj) {
		// Equality rests on path alone, so records with different ids but the same path are equal.
		// This record's path must be non-null here.
		return (obj instanceof DownloadData) && path.equals(((DownloadData)obj).path);
	}
	
	public DownloadData(int downloadID, String filename, String path, String vid, int fmt) {
		this.downloadID = downloadID;
		this.filename = filename;
		this.path = path;
		this.vid = vid;
		this.fmt = fmt;
	}
	
	public DownloadData(int downloadID, String filename, String path, long total_size, String vid, int fmt) {
		this.downloadID = downloadID;
		this.filename = filename;
		this.path = path;
		totalSize = total_size;
		this.vid = vid;
		this.fmt = fmt;
	}
	
	public DownloadData() {
		
	}
	
	public DownloadData(String path) {
		this.path = path;
	}
}
