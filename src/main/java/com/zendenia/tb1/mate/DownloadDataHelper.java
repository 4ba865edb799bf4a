/*
 * Keeps download records in one table of the app's SQLite file. The constructor opens the
 * database, creates the table if it is absent and compiles the insert and total-size statements.
 * insert and updateTotalSize reuse those statements, so they depend on the constructor having
 * succeeded. Rows are keyed by id and can also be looked up or deleted by path. getLastID reports
 * the highest id, and selectAll lists rows newest id first.
 */
package com.zendenia.tb1.mate;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class DownloadDataHelper {
	private static final String TABLE_NAME = "TM_DOWNLOAD";
	
	private static final String DATABASE_NAME = "tubemate.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Inserts leave total_size unset; updateTotalSize fills it in later for the same id.
	 */
	private static final String INSERT = "insert into " + TABLE_NAME + " (id, filename, path, vid, fmt ) values (?, ?, ?, ?, ?)";
	private static final String UPDATE_TOTAL_SIZE = "UPDATE " + TABLE_NAME + " SET total_size = ? WHERE id = ?";
	private SQLiteDatabase db;
	private Context context;
	private SQLiteStatement insertStmt;
	private SQLiteStatement updateTotalSizeStmt;
	
	public DownloadDataHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		this.db = openHelper.getWritableDatabase();
		// The table is created here because OpenHelper.onCreate is empty. If this block throws,
		// the error is only logged and both statement fields stay null, so insert and
		// updateTotalSize would then throw NullPointerException.
		try {
			this.db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
					"(id INTEGER PRIMARY KEY, filename TEXT, path TEXT, total_size INTEGER, vid TEXT, fmt INTEGER)");
			this.insertStmt = this.db.compileStatement(INSERT);
			
			this.updateTotalSizeStmt = this.db.compileStatement(UPDATE_TOTAL_SIZE);
		} catch(Exception e) {
			Log.e("TubeMate", e.toString());
		}
	}
	
	public long insert(DownloadData dd) {
		return insert(dd.downloadID, dd.filename, dd.path, dd.vid, dd.fmt);
	}
	
	/**
	 * The compiled statement is shared, so every call rebinds both parameters before executing.
	 */
	public void updateTotalSize(int downloadID, long s) {
		updateTotalSizeStmt.bindLong(1, s);
		updateTotalSizeStmt.bindLong(2, downloadID);
		updateTotalSizeStmt.execute();
	}
	
	/**
	 * Because id is an INTEGER PRIMARY KEY, executeInsert returns the same id on success. A
	 * duplicate id makes the insert throw. bindString rejects null, so filename, path and vid must
	 * be non-null.
	 */
	public long insert(long downloadID, String filename, String path, String vid, int fmt) {
		this.insertStmt.bindLong(1, downloadID);
		this.insertStmt.bindString(2, filename);
		this.insertStmt.bindString(3, path);
		this.insertStmt.bindString(4, vid);
		this.insertStmt.bindLong(5, fmt);		
		return this.insertStmt.executeInsert();
	}
	
	public void deleteAll() {
		this.db.delete(TABLE_NAME, null, null);
	}
	
	public void delete(int downloadID) {
		this.db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE id=" + downloadID);
	}
	
	public void delete(String path) {
		String[] args = {path};
		this.db.delete(TABLE_NAME, "path = ?", args);
	}
	
	/**
	 * Returns the first row whose path matches, or null when none does. path is not unique in the
	 * schema, so with duplicates only one row comes back.
	 */
	public DownloadData query(String path) {
		DownloadData ret = null;
		String[] args = {path};
		Cursor cursor = this.db.rawQuery("SELECT id, filename, path, total_size, vid, fmt FROM " + TABLE_NAME + " WHERE path= ?", args);
		if(cursor.moveToFirst()) {
			ret = new DownloadData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), 
					cursor.getLong(3), cursor.getString(4), cursor.getInt(5));
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return ret;
	}
	
	public int getLastID() {
		int ret = DownloadService.ID_START_NUM; // used when the table has no rows
		Cursor cursor = this.db.rawQuery("SELECT MAX(id) FROM " + TABLE_NAME, null);
		// A maximum of 0 is handled the same way as an empty table. With ids 5 and 7 the result is
		// 7.
		if(cursor.moveToFirst() && cursor.getInt(0)!=0) {
			ret = cursor.getInt(0);
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return ret;		
	}
		
	/**
	 * status and currSize are not stored, so every returned record has currSize 0 and status 0,
	 * which equals STATUS_COMPLETE.
	 */
	public ArrayList<DownloadData> selectAll() {
		ArrayList<DownloadData> list = new ArrayList<DownloadData>();
		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "id", "filename", "path", "total_size", "vid", "fmt" }, 
        		null, null, null, null, "id desc");
        if (cursor.moveToFirst()) {
	        do {
	        	DownloadData dd = new DownloadData();
	        	dd.downloadID = cursor.getInt(0);
	        	dd.filename = cursor.getString(1);
	        	dd.path = cursor.getString(2);
	        	dd.totalSize = cursor.getLong(3);
	        	dd.vid = cursor.getString(4);
	        	dd.fmt = cursor.getInt(5);
	            list.add(dd);
	        } while (cursor.moveToNext());
        }
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    } 
	
	/**
	 * Opens tubemate.db at version 1. Its create and upgrade hooks do nothing; the schema comes
	 * from the outer constructor.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
