/*
 * Wraps one SQLite database file, opened through the nested helper, with query, insert, delete and
 * update calls. The target is either the table named at construction or a table named on each
 * call. Writes from every instance take one static lock; reads do not take it. Each call catches
 * exceptions, logs them, and returns null or -1 instead of throwing. The helper creates the
 * downloads table on first open and rebuilds it on any version change.
 */
package com.zaltator.android.appstore.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

public class DownloadDatabase {

	/**
	 * Static, so writes from separate instances are serialized too, since the provider opens a new
	 * instance for each call.
	 */
	private static Object lock = new Object();
	private DatabaseHelper helper = null;
	private String tableName = null;

	public DownloadDatabase(Context context, String table) {
		tableName = table;
		// Each instance builds its own helper on the same file at version 1.
		helper = new DatabaseHelper(context, "appstore_download_manager1206.db", null, 1);
	}

	public void close() {
		this.helper.close();
	}

	public Cursor query(String[] projection, String where, String[] whereArgs, String orderBy) {
		return queryTable(this.tableName, projection, where, whereArgs, orderBy);
	}

	/**
	 * Returns null when the table is null or the query throws; otherwise the caller owns the
	 * cursor and must close it. Runs without the write lock.
	 */
	public Cursor queryTable(String table, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (table == null) {
			return null;
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			cursor = qb.query(this.helper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
					sortOrder);
		} catch (Exception e) {
			Log.e("DownloadDatabase", "DownloadDatabase", e);
		}
		return cursor;
	}

	public long insert2(ContentValues values) {
		return insertInto(this.tableName, values);
	}

	/**
	 * Returns the new row id, or -1 when the table is null or the insert fails.
	 */
	public long insertInto(String table, ContentValues values) {
		if (table == null) {
			return -1;
		}
		long result = -1;
		synchronized (lock) {
			try {
				result = helper.getWritableDatabase().insert(table, null, values);
			} catch (Exception e) {
				Log.e("DownloadDatabase", "DownloadDatabase", e);
			}
		}
		return result;
	}

	public int delete2(String where, String[] whereArgs) {
		return deleteFrom(this.tableName, where, whereArgs);
	}

	/**
	 * Returns the count of deleted rows, so 0 means nothing matched, while -1 means a null table
	 * or a caught failure.
	 */
	public int deleteFrom(String table, String whereClause, String[] whereArgs) {
		if (table == null) {
			return -1;
		}
		int result = -1;
		synchronized (lock) {
			try {
				result = helper.getWritableDatabase().delete(table, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("DownloadDatabase", "DownloadDatabase", e);
			}
		}
		return result;
	}

	public int update2(ContentValues values, String where, String[] whereArgs) {
		return updateTable(this.tableName, values, where, whereArgs);
	}

	/**
	 * Same result rules as deleteFrom: rows changed, or -1 for a null table or failure.
	 */
	public int updateTable(String table, ContentValues values, String whereClause, String[] whereArgs) {
		if (table == null) {
			return -1;
		}
		int result = -1;
		synchronized (lock) {
			try {
				result = helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
			} catch (Exception e) {
				Log.e("DownloadDatabase", "DownloadDatabase", e);
			}
		}
		return result;
	}

	public class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Called only when the file has no schema yet; it builds the single downloads table that
		 * the provider reads and writes.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			database
					.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY,uid TEXT,app_id TEXT,name TEXT,type TEXT,total_size INTEGER,download_size INTEGER,download_status INTEGER,download_url TEXT,file_path TEXT,entity_tag TEXT,pkg TEXT,icon_url TEXT,sdesc TEXT,download_times TEXT,vercode TEXT,bind_id TEXT,source TEXT,md5 TEXT,sub_action TEXT,location2 TEXT,banner_id TEXT,reserve0 TEXT,reserve1 TEXT,reserve2 TEXT,reserve3 TEXT,reserve4 TEXT);");
		}

		/**
		 * Any version change drops the table, so every stored download row is lost before the
		 * empty table is recreated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.e("DownloadDatabase", "onUpgrade: " + oldVersion + " -> " + newVersion);
			database.execSQL("DROP TABLE IF EXISTS downloads");
			onCreate(database);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.e("DownloadDatabase", "onDowngrade: " + oldVersion + " -> " + newVersion);
			database.execSQL("DROP TABLE IF EXISTS downloads");
			onCreate(database);
		}
	}

}
