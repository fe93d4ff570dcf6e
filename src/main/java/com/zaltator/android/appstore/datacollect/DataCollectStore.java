/*
 * Stores analytics events in a local SQLite database with two tables: uploaddata, which holds rows
 * queued for upload, and download, which is keyed by a unique pkg_name. Every reader sorts rows by
 * whether the source column is NULL. It builds a DataCollector.ActionRecord when source is NULL
 * and a DataCollector.PartyRecord otherwise, copying columns into the record's objectArray.
 * saveUploadData reads today's "exp-cnt" rows through queryUploadData, folds matching incoming
 * rows into them as updates and inserts the rest, all in one transaction. uploadDataCount caches
 * the uploaddata row count, with -1 meaning unknown. saveUploadData, deleteUploadData and
 * getUploadDataCount share it and report it through UploadCountListener.
 */
package com.zaltator.android.appstore.datacollect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据分析存储部分
 */
public class DataCollectStore {
	
	private static final String LOG_TAG = "j";
	
	/**
	 * Rows queued for upload; saveUploadData and deleteUploadData keep uploadDataCount in step
	 * with its row count.
	 */
	private static final String UPLOAD_DATA_TABLE_NAME = "uploaddata";//要上传的数据
	private static final String DOWNLOAD_TABLE_NAME = "download"; //下载记录
	
	
	/**
	 * Created lazily by getInstance and null until the first call.
	 */
	private static DataCollectStore instance;
	
	/**
	 * Opens my_data_collect.db at schema version 1; every read and write in this class goes
	 * through it.
	 */
	private DbHelper dbHelper;

	private DataCollectStore(){
		// Uses the application object from AppStoreApplication.getInstance(), so that object must
		// exist before the first getInstance call here.
		dbHelper = new DbHelper(AppStoreApplication.getInstance(), "my_data_collect.db" ,null, 1);
	}
	
	/**
	 * Double-checked locking: the outer test skips the lock once the store exists, and the inner
	 * test inside the lock stops two racing threads from both constructing one.
	 */
	public static DataCollectStore getInstance(){
		if(instance == null){
			synchronized (DataCollectStore.class) {
				if(instance == null){
					instance = new DataCollectStore();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Creates both tables on first open. Any version change drops them and recreates them empty,
	 * losing all queued and download rows.
	 */
	private class DbHelper extends SQLiteOpenHelper{

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id INTEGER PRIMARY KEY is the first column, which the readers rely on when they
			// call cursor.getLong(0) after a query with no projection.
			db.execSQL("CREATE TABLE " + UPLOAD_DATA_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "instant TEXT,"
					+ "location2 TEXT,"
					+ "main_action TEXT NOT NULL,"
					+ "sub_action TEXT,"
					+ "unit TEXT,"
					+ "value INTEGER,"
					+ "time TEXT,"
					+ "banner_id TEXT,"
					+ "other_flag TEXT,"
					+ "account_id TEXT,"
					+ "net_type TEXT,"
					+ "location1 TEXT,"
					+ "app_id TEXT,"
					+ "source TEXT,"
					+ "app_name TEXT,"
					+ "pkg_name TEXT,"
					+ "app_ver_code TEXT,"
					+ "data_type INTEGER,"
					+ "reserve0 TEXT,"
					+ "reserve1 TEXT,"
					+ "reserve2 TEXT,"
					+ "reserve3 TEXT,"
					+ "reserve4 TEXT"
					+");");
			
			// Unlike uploaddata, location2 is NOT NULL and pkg_name is UNIQUE, so an insert that
			// repeats a package name or lacks location2 fails instead of adding a row.
			db.execSQL("CREATE TABLE " + DOWNLOAD_TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY,"
					+ "instant TEXT,"
					+ "location2 TEXT NOT NULL,"
					+ "main_action TEXT NOT NULL,"
					+ "sub_action TEXT,"
					+ "unit TEXT,"
					+ "value INTEGER,"
					+ "time TEXT,"
					+ "banner_id TEXT,"
					+ "other_flag TEXT,"
					+ "account_id TEXT,"
					+ "net_type TEXT,"
					+ "location1 TEXT,"
					+ "app_id TEXT,"
					+ "source TEXT,"
					+ "app_name TEXT,"
					+ "pkg_name TEXT UNIQUE,"
					+ "app_ver_code TEXT,"
					+ "data_type INTEGER,"
					+ "reserve0 TEXT,"
					+ "reserve1 TEXT,"
					+ "reserve2 TEXT,"
					+ "reserve3 TEXT,"
					+ "reserve4 TEXT"
					+");");
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(LOG_TAG, "onUpgrade: "+oldVersion+" -> "+newVersion);
			// Both tables are dropped before onCreate runs, because its CREATE TABLE statements
			// have no IF NOT EXISTS and would fail on an existing table.
			db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_DATA_TABLE_NAME );
			db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE_NAME );
			onCreate(db);
		}

		/**
		 * Overridden so that opening with a lower version rebuilds the tables the same way as an
		 * upgrade, instead of the SQLiteOpenHelper default, which throws.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e(LOG_TAG, "onDowngrade: "+oldVersion+" -> "+newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_DATA_TABLE_NAME );
			db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE_NAME );
			onCreate(db);
		}
	};
	
	/**
	 * Result of queryUploadData: rows with a non-NULL source go to extendedRecords, the rest to
	 * simpleRecords.
	 */
	public static class UploadBatch{
		public ArrayList<DataCollector.PartyRecord> extendedRecords = new ArrayList<>();
		public ArrayList<DataCollector.ActionRecord> simpleRecords = new ArrayList<>();
	}

	/**
	 *  根据selection从数据库读取要上传的数据
	 * */
	public UploadBatch queryUploadData(String selection){
		// Returns at most 200 rows matching selection, in whatever order SQLite yields them, since
		// no ORDER BY is given. selection is raw SQL text, and an empty batch comes back when
		// nothing matches.
		UploadBatch uploadBatch = new UploadBatch();
		Cursor cursor = null;
		try{
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(UPLOAD_DATA_TABLE_NAME);
			// A null projection selects every column in table order, so index 0 is _id.
			cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					null, selection, null,
					null, null, null,"200");
			if(cursor != null){
				Log.d(LOG_TAG, " getUploadDataWithFixedSize count="+cursor.getCount());
				final int locationCol = cursor.getColumnIndex("location1");
				final int pref0Col = cursor.getColumnIndex("location2");
				final int mainActionCol = cursor.getColumnIndex("main_action");
				final int subActionCol = cursor.getColumnIndex("sub_action");
				final int unitCol = cursor.getColumnIndex("unit");
				final int valueCol = cursor.getColumnIndex("value");
				final int typeCol = cursor.getColumnIndex("data_type");
				final int timeCol = cursor.getColumnIndex("time");
				final int appIdCol = cursor.getColumnIndex("app_id");

				final int sourceCol = cursor.getColumnIndex("source");
				final int bannerIdCol = cursor.getColumnIndex("banner_id");
				final int otherFlagCol = cursor.getColumnIndex("other_flag");
				final int accountIdCol = cursor.getColumnIndex("account_id");
				final int netTypeCol = cursor.getColumnIndex("net_type");

				final int appNameCol = cursor.getColumnIndex("app_name");
				final int appVerCodeCol = cursor.getColumnIndex("app_ver_code");
				final int pkgNameCol = cursor.getColumnIndex("pkg_name");

				while(cursor.moveToNext()){

					// The source column decides the record kind. PartyRecord also carries source,
					// app name, version code and package name, while ActionRecord carries
					// location1 instead of those.
					if(!cursor.isNull(sourceCol)){
						final DataCollector.PartyRecord dcData = new DataCollector.PartyRecord();
						dcData.id = cursor.getLong(0);
						dcData.datatype = cursor.getInt(typeCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_LOCATION2] = cursor.getString(pref0Col);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_UNIT] = cursor.getString(unitCol);
						// value is read as an int and stored as its decimal string, so 12 becomes
						// "12"; saveUploadData parses it back when summing.
						dcData.objectArray[DataCollector.PartyRecord.INDEX_VALUE] = ""+cursor.getInt(valueCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_TIME] = cursor.getString(timeCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_SOURCE] = cursor.getString(sourceCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_APP_NAME] = cursor.getString(appNameCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_APP_VER_CODE] = cursor.getString(appVerCodeCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_PKG_NAME] = cursor.getString(pkgNameCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
						dcData.objectArray[DataCollector.PartyRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);
						uploadBatch.extendedRecords.add(dcData);
					}else{
						final DataCollector.ActionRecord dcData = new DataCollector.ActionRecord();
						dcData.id = cursor.getLong(0);
						dcData.datatype = cursor.getInt(typeCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_LOCATION1] = cursor.getString(locationCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_LOCATION2] = cursor.getString(pref0Col);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_UNIT] = cursor.getString(unitCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_VALUE] = ""+cursor.getInt(valueCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_TIME] = cursor.getString(timeCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
						dcData.objectArray[DataCollector.ActionRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);
						uploadBatch.simpleRecords.add(dcData);
					}
				}
				cursor.close();
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return uploadBatch;
	}
	
	/**
	 * Called with the uploaddata row count after a save or delete.
	 */
	public static interface UploadCountListener{
		public void onCountChanged(int newCount);
	}
	
	/**
	 * Cached uploaddata row count. -1 means it has not been read yet or was reset by a failed
	 * save, and getUploadDataCount then reloads it from the table.
	 */
	private int uploadDataCount = -1;
	
	/**
	 * 插入一批要上传的数据,今天已有的相同曝光数据则叠加数值后更新
	 * */
	public void saveUploadData(ArrayList<ContentValues> valuesList,ArrayList<ContentValues> valuesList3,
							   UploadCountListener listener){
		// Each ContentValues in both lists is changed in place. A matched entry gets a summed
		// value and an _id, and the _id is removed again before the update.
		Log.d(LOG_TAG, "enter insertOrReplaceUploadData size="+valuesList.size());
		
		//优化1.待插入的数据中曝光数据单独处理，查找是否已经有一条相同的今天的曝光数据了，如果有的话就对数据值进行叠加，如果没有就直接插入
		UploadBatch existingBatch = queryUploadData("main_action" + "=" +"'" + "exp-cnt" + "'"
				+" AND " + "time" + "> datetime('now','start of day')");

		//遍历corsor，找出ItemID或BannerID相同的键值对
		ArrayList<DataCollector.PartyRecord> partyShowInDB = new ArrayList<>();
		// The four buckets pair the two record kinds with data_type 1 and 2; stored rows with any
		// other data_type are never matched.
		ArrayList<DataCollector.ActionRecord> bannerShowInDB = new ArrayList<>();
		ArrayList<DataCollector.ActionRecord> itemShowInDB = new ArrayList<>();
		ArrayList<DataCollector.PartyRecord> partyItemShowInDB = new ArrayList<>();
		// existingBatch holds today's "exp-cnt" rows. time is compared as text against
		// datetime('now','start of day'), a UTC "YYYY-MM-DD HH:MM:SS" value, so stored times must
		// use that layout for the filter to select today. Matching sees only the at most 200 rows
		// that queryUploadData returns.
		if(!existingBatch.extendedRecords.isEmpty()){
			for(DataCollector.PartyRecord record: existingBatch.extendedRecords){
				if(record.datatype == 1){

					partyItemShowInDB.add(record);
				} else if (record.datatype == 2){

					partyShowInDB.add(record);
				}
			}
		}

		if(!existingBatch.simpleRecords.isEmpty()){
			for(DataCollector.ActionRecord record: existingBatch.simpleRecords){
				if(record.datatype == 1){

					itemShowInDB.add(record);
				} else if (record.datatype == 2){

					bannerShowInDB.add(record);
				}
			}
		}

		// insertList gathers new rows; updateList gathers entries whose value has been summed into
		// an existing row, identified by the _id they now carry.
		ArrayList<ContentValues> insertList = new ArrayList<ContentValues>();
		ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();

		// valuesList is matched only against stored rows without source (ActionRecord), and
		// valuesList3 only against stored rows with source (PartyRecord).
		for(ContentValues value: valuesList){
			boolean findInDB = false;
			// main_action must be present: a missing key makes equals throw a NullPointerException
			// before the transaction starts, so nothing from this call is written.
			if (!value.getAsString("main_action").equals("exp-cnt")){

				insertList.add(value);
				continue; //非曝光数据直接插入
			}

			//优化1.1.首先对非collectSource的数据进行遍历；其次对collectSource的数据进行遍历
			int datatype = value.getAsInteger("data_type");
				// Only data_type 1 and 2 are merged. Type 1 compares location2 and app_id through
				// isSameActionKey, and type 2 compares location2 and banner_id through
				// isSamePartyKey; any other type, or a type with no match, is inserted. "exp-cnt"
				// entries must carry data_type, since it is unboxed to int.
				if (datatype == 1) {
					//如果appID相同
					String appID = value.getAsString("app_id");
					String pref0 = value.getAsString("location2");

					for (DataCollector.ActionRecord record: itemShowInDB){
						String appIdInDB = record.objectArray[DataCollector.ActionRecord.INDEX_APP_ID];

						if (DataCollector.isSameActionKey(record.objectArray[DataCollector.ActionRecord.INDEX_LOCATION2], pref0
								, appIdInDB, appID
						)){

							String valueStr = record.objectArray[DataCollector.ActionRecord.INDEX_VALUE];
							// If the stored value is "5" and the incoming value is 3, this entry
							// gets value 8 plus the stored row's _id, and the update then writes 8
							// into that row. The guard turns an empty string into 0.
							int valueInt = TextUtils.isEmpty(valueStr) ? 0 : Integer.valueOf(valueStr);

							value.put("value", value.getAsInteger("value")+valueInt);
							value.put("_id", record.id);
							updateList.add(value);
							findInDB = true;
							Log.d(LOG_TAG,"1 insertOrUpdateUploadData find appid="+appIdInDB+"="+value.getAsInteger("value"));
							// break stops at the first matching stored row, so one incoming entry
							// updates at most one row. Two incoming entries that match the same
							// row are each summed with the stored value alone, and the later
							// update overwrites the earlier one.
							break;
						}
					}
				} else if (datatype == 2) {//有banner实体
					String location2 = value.getAsString("location2");
					String bannerId = value.getAsString("banner_id");

					for (DataCollector.ActionRecord record : bannerShowInDB){
						String bannerIdInDB = record.objectArray[DataCollector.ActionRecord.INDEX_BANNER_ID];
						if (DataCollector.isSamePartyKey(record.objectArray[DataCollector.ActionRecord.INDEX_LOCATION2], location2
								, bannerIdInDB, bannerId
						)){

							String valueStr = record.objectArray[DataCollector.ActionRecord.INDEX_VALUE];
							int valueInt = TextUtils.isEmpty(valueStr) ? 0 : Integer.valueOf(valueStr);

							value.put("value", value.getAsInteger("value")+valueInt);
							value.put("_id", record.id);
							updateList.add(value);
							findInDB = true;
							Log.d(LOG_TAG,"2 insertOrUpdateUploadData find bannerId="+bannerIdInDB+"="+value.getAsInteger("value"));
							break;
						}
					}
				}
			// An unmatched "exp-cnt" entry becomes a new row. Entries inserted by this call are
			// not matched against each other, so two equal new entries give two rows.
			if(!findInDB){
				insertList.add(value);//找不到就插入
			}else{
				Log.d(LOG_TAG,"find in db dc");
			}
		}

		// Same merge as the loop above, but against the PartyRecord buckets; log prefixes 3 and 4
		// tell these matches apart from 1 and 2.
		for(ContentValues value: valuesList3){
			boolean findInDB = false;
			if (!value.getAsString("main_action").equals("exp-cnt")){

				insertList.add(value);
				continue; //非曝光数据直接插入
			}

			//优化1.1.首先对非collectSource的数据进行遍历；其次对collectSource的数据进行遍历
			int datatype = value.getAsInteger("data_type");
				if (datatype == 1) {
					//如果appID相同
					String appID = value.getAsString("app_id");
					String pref0 = value.getAsString("location2");

					for (DataCollector.PartyRecord record: partyItemShowInDB){
						String appIdInDB = record.objectArray[DataCollector.PartyRecord.INDEX_APP_ID];

						if (DataCollector.isSameActionKey(record.objectArray[DataCollector.PartyRecord.INDEX_LOCATION2], pref0
								, appIdInDB, appID
						)){

							String valueStr = record.objectArray[DataCollector.PartyRecord.INDEX_VALUE];
							int valueInt = TextUtils.isEmpty(valueStr) ? 0 : Integer.valueOf(valueStr);

							value.put("value", value.getAsInteger("value")+valueInt);
							value.put("_id", record.id);
							updateList.add(value);
							findInDB = true;
							Log.d(LOG_TAG,"3 insertOrUpdateUploadData find 3rd appid="+appIdInDB+"="+value.getAsInteger("value"));
							break;
						}
					}
				} else if (datatype == 2) {//有banner实体
					String location2 = value.getAsString("location2");
					String bannerId = value.getAsString("banner_id");

					for (DataCollector.PartyRecord record : partyShowInDB){
						String bannerIdInDB = record.objectArray[DataCollector.PartyRecord.INDEX_BANNER_ID];
						if (DataCollector.isSamePartyKey(record.objectArray[DataCollector.PartyRecord.INDEX_LOCATION2], location2
								, bannerIdInDB, bannerId
						)){

							String valueStr = record.objectArray[DataCollector.PartyRecord.INDEX_VALUE];
							int valueInt = TextUtils.isEmpty(valueStr) ? 0 : Integer.valueOf(valueStr);

							value.put("value", value.getAsInteger("value")+valueInt);
							value.put("_id", record.id);
							updateList.add(value);
							findInDB = true;
							Log.d(LOG_TAG,"4 insertOrUpdateUploadData find 3rd bannerId="+bannerIdInDB+"="+value.getAsInteger("value"));
							break;
						}
					}
				}
			if(!findInDB){
				insertList.add(value);//找不到就插入
			}else{
				Log.d(LOG_TAG,"find in db 3rd");
			}
		}
		
		// All inserts and updates of this call share one transaction. An exception rolls back
		// every row of the call, and the listener runs after the transaction ends.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			long updateCount = 0;
			// The cached count is loaded before the first insert so that the increments below
			// start from the real table size.
			if(uploadDataCount == -1){//第一次获取
				uploadDataCount = getUploadDataCount();
			}
			//插入
			if(!insertList.isEmpty()){
				Log.d(LOG_TAG,"insertList.size="+insertList.size());
				for(ContentValues value : insertList){
					// SQLiteDatabase.insert returns -1 instead of throwing when a row cannot be
					// written, so only rows actually written raise the count, and one failed row
					// does not stop the others.
					long itemId = db.insert(UPLOAD_DATA_TABLE_NAME, null, value);
					if (itemId != -1L) {
						uploadDataCount++;
					}
				}
			}
			//修改
			if(!updateList.isEmpty()){
				Log.d(LOG_TAG,"updateList.size="+updateList.size());
				for(ContentValues value : updateList){
					// _id is removed from the values before the update, so it only selects the row
					// and the primary key itself is not rewritten.
					long id = value.getAsLong("_id");
					value.remove("_id");
					// Updates change existing rows only, so the cached row count is left alone.
					int resultCount = db.update(UPLOAD_DATA_TABLE_NAME, value, "_id="+id,null);
					updateCount +=  resultCount;
				}
				Log.d(LOG_TAG,"updateList update success count="+updateCount);
			}
			
			// Without this call, endTransaction rolls back every insert and update made by this
			// save.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			// The increments made for rolled-back inserts no longer match the table, so the cache
			// is reset and the next getUploadDataCount recounts it.
			uploadDataCount = -1;
		} finally{
			db.endTransaction();
		}
		if(listener != null){
			// Runs after endTransaction, so the listener sees committed state. After a failure it
			// receives a fresh count read from the table.
			listener.onCountChanged(getUploadDataCount());
		}
		Log.d(LOG_TAG,"leave insertOrReplaceUploadData mUploadDataCount in db="+uploadDataCount);
	}
	
	//删除数据,返回成功删除数目或-1表示失败
	public int deleteUploadData(String selection,String[] selectionArgs ,UploadCountListener listener){
		// selection and selectionArgs go straight to SQLiteDatabase.delete, where a null selection
		// removes every queued row.
		Log.d(LOG_TAG, "enter deleteUploadData");
		int deleteCount = -1;
		try{
			if(uploadDataCount == -1){//第一次获取
				uploadDataCount = getUploadDataCount();
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			deleteCount = db.delete(UPLOAD_DATA_TABLE_NAME, selection, selectionArgs);
			// The cache drops by the number of rows removed; 120 cached rows with 30 deleted
			// leaves 90, and zero deletions leave it unchanged.
			if(deleteCount != 0 ){
				uploadDataCount -= deleteCount;
			}
			// The listener gets the cached count without a new query, and it is skipped when the
			// delete throws.
			if(listener != null){
				listener.onCountChanged(uploadDataCount);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave deleteUploadData delete sucess count="+deleteCount+ " mUploadDataCount="+uploadDataCount);
		// -1 means the delete threw; 0 means no row matched.
		return deleteCount;
	}
	
	/**
	 * 返回要上传的数据的数量，其实是在表中的所有数据
	 * */
	public int getUploadDataCount(){
		Log.d(LOG_TAG, "enter getUploadDataCount");
		// A cached count other than -1 is returned without touching the database.
		if(uploadDataCount != -1){
			Log.d(LOG_TAG, " getUploadDataCount count="+uploadDataCount);
			return uploadDataCount;
		}
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select count(*) from "+UPLOAD_DATA_TABLE_NAME, null);
			if(cursor != null){
				// count(*) always yields exactly one row, so moveToFirst lands on it.
				cursor.moveToFirst();
				uploadDataCount = cursor.getInt(0);
				cursor.close();
				Log.d(LOG_TAG, " getUploadDataCount count="+uploadDataCount);
				return uploadDataCount;
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		
		Log.d(LOG_TAG, " getUploadDataCount count="+uploadDataCount);
		// On failure the cache stays -1, and -1 is returned.
		return uploadDataCount;
	}
	
	/**
	 * Download rows keyed by package name; size counts the entries of both maps.
	 */
	public static class DownloadCache{
		public HashMap<String, DataCollector.ActionRecord> simpleEntries = new HashMap<>();
		public HashMap<String, DataCollector.PartyRecord> extendedEntries = new HashMap<>();

		public int size(){
			return simpleEntries.size() + extendedEntries.size();
		}
	}
	
	/**
	 * Reads the whole download table. Because pkg_name is UNIQUE, each non-null name appears once.
	 * Rows with a NULL pkg_name share the null key, so only the last one read is kept.
	 */
	public DownloadCache getDownloadCache(){
		Log.d(LOG_TAG, "enter getDownload");
		DownloadCache downloadCache = new DownloadCache();
		Cursor cursor = null;
		try{
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(DOWNLOAD_TABLE_NAME);
			cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					null, null,
					null, null, null, null);
			if(cursor != null){
				final int locatioin1Col = cursor.getColumnIndex("location1");
				final int location2Col = cursor.getColumnIndex("location2");
				final int mainActionCol = cursor.getColumnIndex("main_action");
				final int subActionCol = cursor.getColumnIndex("sub_action");
				final int unitCol = cursor.getColumnIndex("unit");
				final int valueCol = cursor.getColumnIndex("value");

				final int timeCol = cursor.getColumnIndex("time");
				final int appIdCol = cursor.getColumnIndex("app_id");
				final int sourceCol = cursor.getColumnIndex("source");
				final int bannerIdCol = cursor.getColumnIndex("banner_id");
				final int otherFlagCol = cursor.getColumnIndex("other_flag");

				final int accountIdCol = cursor.getColumnIndex("account_id");
				final int netTypeCol = cursor.getColumnIndex("net_type");
				final int appNameCol = cursor.getColumnIndex("app_name");
				final int appVerCodeCol = cursor.getColumnIndex("app_ver_code");
				final int pkgNameCol = cursor.getColumnIndex("pkg_name");

				while(cursor.moveToNext()){

				// Unlike queryUploadData, this method does not copy data_type into either record
				// kind.
				if (!cursor.isNull(sourceCol)) {
					final DataCollector.PartyRecord partyRecord = new DataCollector.PartyRecord();
					partyRecord.id = cursor.getLong(0);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_LOCATION2] = cursor.getString(location2Col);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_UNIT] = cursor.getString(unitCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_VALUE] = "" + cursor.getInt(valueCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_TIME] = cursor.getString(timeCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_SOURCE] = cursor.getString(sourceCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_NAME] = cursor.getString(appNameCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_VER_CODE] = cursor.getString(appVerCodeCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_PKG_NAME] = cursor.getString(pkgNameCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);
					downloadCache.extendedEntries.put(partyRecord.objectArray[DataCollector.PartyRecord.INDEX_PKG_NAME], partyRecord);
				} else {
					final DataCollector.ActionRecord actionRecord = new DataCollector.ActionRecord();
					final String pkgName = cursor.getString(pkgNameCol);
					actionRecord.id = cursor.getLong(0);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_LOCATION1] = cursor.getString(locatioin1Col);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_LOCATION2] = cursor.getString(location2Col);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_UNIT] = cursor.getString(unitCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_VALUE] = "" + cursor.getInt(valueCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_TIME] = cursor.getString(timeCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
					actionRecord.objectArray[DataCollector.ActionRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);
					downloadCache.simpleEntries.put(pkgName, actionRecord);
				}
			}
				cursor.close();
			}
		}catch (Throwable e) {
			// Errors are swallowed; the maps keep whatever rows were read before the failure.
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave getDownload size="+downloadCache.size());
		return downloadCache;
	}
	
	/**
	 * 插入内容
	 * */
	public long insertDownload(ContentValues values){
		// main_action is read outside the try, so it must be non-null, or the switch throws a
		// NullPointerException to the caller.
		Log.d(LOG_TAG, "enter insertDownload");
		final String action = values.getAsString("main_action");
		// The three listed actions set instant to 1; any other action keeps whatever instant the
		// caller supplied, if any.
		switch (action){
			case "dwn-cnt":
				values.put("instant", 1);
				break;
			case "act-cnt":
				values.put("instant", 1);
				break;
			case "instl-cnt":
				values.put("instant", 1);
				break;
		}
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Returns the new row id, or -1 when the insert fails, for example on a repeated
			// pkg_name or a missing location2.
			long result = db.insert(DOWNLOAD_TABLE_NAME, null, values);
			
            Log.d(LOG_TAG, "leave insertDownload result ="+result);
			return result;
		}catch (Throwable e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave insertDownload false");
		// Reached only when getting the database or inserting threw.
		return -1;
	}
	
	/**
	 * 根据pkgName来删除，pkgName为null时删除全部
	 * */
	public int deleteDownload(String pkgName){
		Log.d(LOG_TAG, "enter deleteDownload");
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String whereClause = null;
			String[] whereArgs = null;
			// A null pkgName leaves whereClause null, which deletes every row; otherwise the name
			// is bound as a query argument.
			if(pkgName != null){
				whereClause = "pkg_name=?";
				whereArgs = new String[]{pkgName};
			}
			int result = db.delete(DOWNLOAD_TABLE_NAME, whereClause, whereArgs);
			Log.d(LOG_TAG, "leave deleteDownload result ="+result);
			return result;
		}catch (Throwable e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave deleteDownload false");
		return -1;
	}
	
	/**
	 * 是否存在已记录过的升级下载记录，如果存在，返回
	 */
	
	public String getUpgradeSubAction(String pkgName){
		Log.d(LOG_TAG, "enter existUpgradeDownload");
		try{
			// String.valueOf turns a null pkgName into the text "null", so a null argument looks
			// up a package by that text instead of failing.
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(DOWNLOAD_TABLE_NAME);
			Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					null, "pkg_name=?", new String[]{String.valueOf(pkgName)}, null, null, null);
			// Only the first row is read. null comes back when no row matches, when sub_action is
			// NULL, or when the query throws.
			if(cursor != null && cursor.moveToFirst()){
				final int subActionCol = cursor.getColumnIndex("sub_action");
				String subAction = cursor.getString(subActionCol);
				cursor.close();
				return subAction;
			}
			if(cursor != null){
				cursor.close();
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave existUpgradeDownload false");
		return null;
	}
	
	/**
	 * 是否存在已记录过的下载记录，如果存在，返回
	 */
	public Object getDownloadRecord(String pkgName){
		// Returns an ActionRecord when source is NULL and a PartyRecord otherwise, so callers must
		// check the runtime type. It returns null when no row matches or the query fails.
		Log.d(LOG_TAG, "enter getDownload");
		try{
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables(DOWNLOAD_TABLE_NAME);
			Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(),
					null, "pkg_name=?", new String[]{String.valueOf(pkgName)}, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				final int recommendSourceCol = cursor.getColumnIndex("source");

				// The ActionRecord branch fills location1 but not source, app name, version code
				// or package name; the PartyRecord branch fills those and leaves out location1.
				if(cursor.isNull(recommendSourceCol)){
					final int location1Col = cursor.getColumnIndex("location1");
					final int location2Col = cursor.getColumnIndex("location2");
					final int mainActionCol = cursor.getColumnIndex("main_action");
					final int subActionCol = cursor.getColumnIndex("sub_action");
					final int unitCol = cursor.getColumnIndex("unit");
					final int valueCol = cursor.getColumnIndex("value");
					final int timeCol = cursor.getColumnIndex("time");
					final int appIdCol = cursor.getColumnIndex("app_id");
					final int bannerIdCol = cursor.getColumnIndex("banner_id");
					final int otherFlagCol = cursor.getColumnIndex("other_flag");
					final int accountIdCol = cursor.getColumnIndex("account_id");
					final int netTypeCol = cursor.getColumnIndex("net_type");

					DataCollector.ActionRecord record = new DataCollector.ActionRecord();
					// Index 0 is _id because no projection was given.
					record.id = cursor.getLong(0);
					record.objectArray[DataCollector.ActionRecord.INDEX_LOCATION1] = cursor.getString(location1Col);
					record.objectArray[DataCollector.ActionRecord.INDEX_LOCATION2] = cursor.getString(location2Col);
					record.objectArray[DataCollector.ActionRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_UNIT] = cursor.getString(unitCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_VALUE] = "" + cursor.getInt(valueCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_TIME] = cursor.getString(timeCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
					record.objectArray[DataCollector.ActionRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);

					cursor.close();
					Log.d(LOG_TAG, "leave getDownload not null");
					return record;
				}else{
					final int location2Col = cursor.getColumnIndex("location2");
					final int mainActionCol = cursor.getColumnIndex("main_action");
					final int subActionCol = cursor.getColumnIndex("sub_action");
					final int unitCol = cursor.getColumnIndex("unit");
					final int valueCol = cursor.getColumnIndex("value");
					final int timeCol = cursor.getColumnIndex("time");
					final int sourceCol = cursor.getColumnIndex("source");
					final int appIdCol = cursor.getColumnIndex("app_id");
					final int appNameCol = cursor.getColumnIndex("app_name");
					final int appVerCodeCol = cursor.getColumnIndex("app_ver_code");
					final int pkgNameCol = cursor.getColumnIndex("pkg_name");
					final int bannerIdCol = cursor.getColumnIndex("banner_id");
					final int otherFlagCol = cursor.getColumnIndex("other_flag");
					final int accountIdCol = cursor.getColumnIndex("account_id");
					final int netTypeCol = cursor.getColumnIndex("net_type");

					final DataCollector.PartyRecord partyRecord = new DataCollector.PartyRecord();
					partyRecord.id = cursor.getLong(0);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_LOCATION2] = cursor.getString(location2Col);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACTION] = cursor.getString(mainActionCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_SUB_ACTION] = cursor.getString(subActionCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_UNIT] = cursor.getString(unitCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_VALUE] = "" + cursor.getInt(valueCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_TIME] = cursor.getString(timeCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_SOURCE] = cursor.getString(sourceCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_ID] = cursor.getString(appIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_NAME] = cursor.getString(appNameCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_APP_VER_CODE] = cursor.getString(appVerCodeCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_PKG_NAME] = cursor.getString(pkgNameCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_BANNER_ID] = cursor.getString(bannerIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_OTHER_FLAG] = cursor.getString(otherFlagCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_ACCOUNT_ID] = cursor.getString(accountIdCol);
					partyRecord.objectArray[DataCollector.PartyRecord.INDEX_NET_TYPE] = cursor.getString(netTypeCol);

					cursor.close();
					Log.d(LOG_TAG, "leave getDownload 3rd not null");
					return partyRecord;
				}
			}
			// Reached only when no row matched, since both returning branches close their own
			// cursor.
			if(cursor != null){
				cursor.close();
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "leave getDownload null");
		return null;
	}

}
