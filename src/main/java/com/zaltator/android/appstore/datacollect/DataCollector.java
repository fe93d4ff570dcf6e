/*
 * Collects usage events as two record kinds: a 12-slot simple record, and a 15-slot record that
 * adds source, app name, package and version code. It ships them to the server through one
 * background HandlerThread. The recording methods build a record and post it either for immediate
 * upload or to an in-memory cache. The handler merges repeated "exp-cnt" events, flushes the cache
 * to DataCollectStore at 20 entries or after 15 seconds, and keeps a five-minute repeat upload
 * armed. Uploads read stored rows, send them through RequestManager2, then post a delete of the
 * sent ids, and the delete callbacks can start the next upload pass. Server replies can toggle the
 * DataCollectHelper exposure flags.
 */
package com.zaltator.android.appstore.datacollect;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreConfig;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.datacollect.umeng.UMWrapper;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.RequestManager2;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton whose mutable state is driven by messages posted to its private
 * handler.
 */
public class DataCollector {
	public static final String TAG = "i";

	private static final int WHAT_ADD_TO_ACTION_CACHE = 1; //adds the record to the in-memory cache
	private static final int WHAT_LOOP_CHECKER = 2; // loop checker handler
	private static final int WHAT_UPLOAD = 3; //immediately upload
	private static final int WHAT_UPLOAD_TO_SERVER = 4; //uploads stored data to the server
	private static final int WHAT_DELETE_UPLOADED_DATA = 5; //deletes uploaded data from the database
	private static final int WHAT_WRITE_CACHE_TO_DB = 6;//writes cached records to the database
	/**
	 * Periodic upload timer. writeCacheToDb arms it 300000 ms (five minutes) ahead when none is
	 * pending, handling it calls uploadAll, and any upload-to-server or repeat message cancels
	 * pending copies first.
	 */
	private static final int WHAT_REPEAT_AUTO_UPLOAD = 7;

	/**
	 * Simple records not yet written to the database. They are appended or merged by the
	 * add-to-cache message, drained by writeCacheToDb, and refilled when an immediate upload
	 * fails.
	 */
	private ArrayList<ActionRecord> cachedActions = new ArrayList<ActionRecord>();
	/**
	 * Same role as cachedActions for the 15-slot records, with its own merge and refill paths.
	 */
	private ArrayList<PartyRecord> cachedPartyRecords = new ArrayList<PartyRecord>();

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance, including
	 * its handler.
	 */
	private static volatile DataCollector instance;
	private Handler handler;
	private HandlerThread handlerThread;

	/**
	 * Called after the cache is saved. When the store reports a count of 200 or more, an upload is
	 * queued 50 ms later, so a large backlog is sent before the five-minute timer fires.
	 */
	private DataCollectStore.UploadCountListener writeDbCallback = new DataCollectStore.UploadCountListener() {
		@Override
		public void onCountChanged(int count) {
			Log.d(TAG, "mWriteDBCallback onDataChange count="+count);
			if (count >= 200) {
				handler.sendEmptyMessageDelayed(WHAT_UPLOAD_TO_SERVER, 50);
			}
		}
	};

	/**
	 * Used after deleting a normal upload batch. A count still at 200 or more queues another
	 * upload 500 ms later, so uploads continue batch by batch until the count drops below 200.
	 */
	private DataCollectStore.UploadCountListener uploadDeleteCallback = new DataCollectStore.UploadCountListener() {
		@Override
		public void onCountChanged(int count) {
			Log.d(TAG, "mUploadDeleteCallback onDataChange count="+count);
			if (count >= 200) {
				handler.sendEmptyMessageDelayed(WHAT_UPLOAD_TO_SERVER, 500);
			}
		}
	};

	/**
	 * Used after deleting an upload-all batch. Any count above zero calls uploadAll again, so an
	 * upload-all keeps draining until the store reports zero.
	 */
	private DataCollectStore.UploadCountListener uploadAllDeleteCallback = new DataCollectStore.UploadCountListener() {
		@Override
		public void onCountChanged(int count) {
			Log.d(TAG, "mUploadAllDeleteCallback onDataChange count="+count);
			if (count > 0) {
				uploadAll();
			}
		}
	};

	/**
	 * Private so getInstance is the only way to obtain an instance; handler stays null until
	 * initHandler runs.
	 */
	private DataCollector() {
	}

	/**
	 * The handler is created before the instance field is assigned, so no caller sees an
	 * instance without its handler.
	 */
	public static DataCollector getInstance() {
		// Double-checked locking: after the first creation the volatile read returns without
		// taking the lock.
		if (null == instance) {
			synchronized (DataCollector.class) {
				if (null == instance) {
					DataCollector collector = new DataCollector();
					collector.initHandler();
					instance = collector;
				}
			}
		}
		return instance;
	}


	/**
	 * Converts seconds to milliseconds, so 35 gives 35000. A second call queues a second message,
	 * but the handler removes pending checkers when one runs, so duplicates collapse into a single
	 * run.
	 */
	public void scheduleLoopChecker(long delaySecond){
		handler.sendEmptyMessageDelayed(WHAT_LOOP_CHECKER, delaySecond * 1000);
	}


	/**
	 * Starts the 35-second checker only if none is pending, so calling it on every resume does not
	 * stack messages.
	 */
	public void resumeLoopChecker(){
		boolean hasPendingMsg = handler.hasMessages(WHAT_LOOP_CHECKER);
		Log.e(TAG, "resumeLoopChecker, HasMessage : " + hasPendingMsg);
		if (!hasPendingMsg){
			scheduleLoopChecker(35);
		}
	}

	/**
	 * Asks for an upload pass after 1 second. arg1 = 1 makes the upload case pass useAllCallback
	 * true, so its deletes use uploadAllDeleteCallback and chain more passes while rows remain.
	 */
	public static void uploadAll(){
		Log.d(TAG, "uploadAll");
		Handler h = getInstance().handler;
		Message m = h.obtainMessage(WHAT_UPLOAD_TO_SERVER);
		m.arg1 = 1;
		h.sendMessageDelayed(m, 1000);
	}

	/**
	 * Returns 0 for null, empty or unparsable input, and trims before parsing. For example, " 7 "
	 * gives 7, while "7a" or a number beyond int range gives 0 after printing the stack trace.
	 */
	public static int parseIntSafe(String s) {
		int result = 0;
		if (!TextUtils.isEmpty(s)) {
			String trimmed = s.trim();

			try {
				result = Integer.valueOf(trimmed).intValue();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Maps array slots to database column names. Both record kinds share columns such as
	 * main_action, value and data_type, and value is stored as an int through parseIntSafe. An
	 * object of any other type yields empty ContentValues.
	 */
	private ContentValues toContentValues(Object record) {
		ContentValues cv = new ContentValues();

		if (record instanceof  ActionRecord) {
			ActionRecord actionRecord = (ActionRecord) record;
			cv.put("location1", actionRecord.objectArray[ActionRecord.INDEX_LOCATION1]);
			cv.put("location2", actionRecord.objectArray[ActionRecord.INDEX_LOCATION2]);
			cv.put("main_action", actionRecord.objectArray[ActionRecord.INDEX_ACTION]);
			cv.put("sub_action", actionRecord.objectArray[ActionRecord.INDEX_SUB_ACTION]);
			cv.put("unit", actionRecord.objectArray[ActionRecord.INDEX_UNIT]);
			cv.put("value", parseIntSafe(actionRecord.objectArray[ActionRecord.INDEX_VALUE]));
			cv.put("time", actionRecord.objectArray[ActionRecord.INDEX_TIME]);
			cv.put("app_id", actionRecord.objectArray[ActionRecord.INDEX_APP_ID]);
			cv.put("banner_id", actionRecord.objectArray[ActionRecord.INDEX_BANNER_ID]);
			cv.put("other_flag", actionRecord.objectArray[ActionRecord.INDEX_OTHER_FLAG]);
			cv.put("account_id", actionRecord.objectArray[ActionRecord.INDEX_ACCOUNT_ID]);
			cv.put("net_type", actionRecord.objectArray[ActionRecord.INDEX_NET_TYPE]);
			cv.put("data_type", actionRecord.datatype);

		} else if (record instanceof  PartyRecord) {
			PartyRecord partyRecord = (PartyRecord) record;
			cv.put("location2", partyRecord.objectArray[PartyRecord.INDEX_LOCATION2]);
			cv.put("source", partyRecord.objectArray[PartyRecord.INDEX_SOURCE]);
			cv.put("app_id", partyRecord.objectArray[PartyRecord.INDEX_APP_ID]);
			cv.put("app_name", partyRecord.objectArray[PartyRecord.INDEX_APP_NAME]);
			cv.put("pkg_name", partyRecord.objectArray[PartyRecord.INDEX_PKG_NAME]);
			cv.put("app_ver_code", partyRecord.objectArray[PartyRecord.INDEX_APP_VER_CODE]);
			cv.put("main_action", partyRecord.objectArray[PartyRecord.INDEX_ACTION]);
			cv.put("sub_action", partyRecord.objectArray[PartyRecord.INDEX_SUB_ACTION]);
			cv.put("unit", partyRecord.objectArray[PartyRecord.INDEX_UNIT]);
			cv.put("value", parseIntSafe(partyRecord.objectArray[PartyRecord.INDEX_VALUE]));
			cv.put("time", partyRecord.objectArray[PartyRecord.INDEX_TIME]);
			cv.put("banner_id", partyRecord.objectArray[PartyRecord.INDEX_BANNER_ID]);
			cv.put("other_flag", partyRecord.objectArray[PartyRecord.INDEX_OTHER_FLAG]);
			cv.put("account_id", partyRecord.objectArray[PartyRecord.INDEX_ACCOUNT_ID]);
			cv.put("net_type", partyRecord.objectArray[PartyRecord.INDEX_NET_TYPE]);
			cv.put("data_type", partyRecord.datatype);
		}
		return cv;
	}

	/**
	 * Runs on the handler thread. Each cache is copied, then cleared, then converted, so records
	 * added afterwards start a new batch.
	 */
	private void writeCacheToDb(){
		ArrayList<ContentValues> actions = new ArrayList<ContentValues>();
		ArrayList<ContentValues> partys = new ArrayList<ContentValues>();

		if (!cachedActions.isEmpty()) {
			ArrayList<ActionRecord> tmp = new ArrayList<ActionRecord>();
			tmp.addAll(cachedActions);
			cachedActions.clear();
			for (ActionRecord r : tmp) {
				actions.add(toContentValues(r));
			}
			tmp.clear();
		}

		if (!cachedPartyRecords.isEmpty()) {
			ArrayList<PartyRecord> tmpParty = new ArrayList<PartyRecord>();
			tmpParty.addAll(cachedPartyRecords);
			cachedPartyRecords.clear();

			for (PartyRecord r : tmpParty) {
				partys.add(toContentValues(r));
			}
			tmpParty.clear();
		}

		// The store is called only when at least one row exists, but the repeat-upload timer below
		// is armed even when both caches were empty.
		if (actions.size() + partys.size() > 0) {
			DataCollectStore.getInstance().saveUploadData(actions, partys, writeDbCallback);
		}

		// Checking hasMessages keeps a single pending timer instead of restarting it at every
		// flush, so frequent flushes cannot keep pushing the periodic upload back.
		if (!handler.hasMessages(WHAT_REPEAT_AUTO_UPLOAD)) {
			handler.sendEmptyMessageDelayed(WHAT_REPEAT_AUTO_UPLOAD, 300000);
		}
	}

	/**
	 * exp-cnt数据结合，判断相同内容，进行累加
	 */
	protected static boolean isSameActionKey(String currLoc1, String nextLoc1, String currAid, String nextAid) {
		// A pair matches when both values are null or both are equal strings, and the key matches
		// only when both pairs match. For example, (null, null, "5", "5") is true, while ("a",
		// null, "5", "5") is false.
		boolean sameLoc1, sameAid;
		sameLoc1 = (null == currLoc1 && null == nextLoc1) || (null != currLoc1 && null != nextLoc1 && currLoc1.equals(nextLoc1));
		sameAid = (null == currAid && null == nextAid) || (null != currAid && null != nextAid && nextAid.equals(currAid));
		return sameLoc1 && sameAid;
	}

	protected static boolean isSamePartyKey(String currLoc2, String nextLoc2, String currAppId, String nextAppId) {
		boolean sameLoc2, sameAppId;
			// Same null-aware comparison as isSameActionKey; the handler uses it for datatype 2
			// records, with banner ids as the second pair.
			sameLoc2 = (null == currLoc2 && null == nextLoc2) || (null != currLoc2 && null != nextLoc2 && currLoc2.equals(nextLoc2));
			sameAppId = (null == currAppId && null == nextAppId) || (null != currAppId && null != nextAppId && nextAppId.equals(currAppId));
		return sameLoc2 && sameAppId;
	}


	/**
	 * Binds the handler to a background-priority thread's looper, so the message cases below run
	 * one at a time and never interleave with each other.
	 */
	private void initHandler(){
		handlerThread = new HandlerThread("data_collect_api_thread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()){
			@Override
			public void handleMessage(Message msg) {
				// While collection is disabled in AppStoreConfig every message is dropped,
				// including loop checks and timers, so nothing reschedules itself until new
				// messages are posted.
				if (!AppStoreConfig.getInstance().isDataCollectEnabled()) {
					// if the datacollect api is not opened
					return;
				}
				int type = msg.what;
				DataCollector.this.dispatchMessage(type);
				// Any upload pass cancels the pending five-minute repeat; writeCacheToDb re-arms
				// it at the next flush.
				if (type == WHAT_UPLOAD_TO_SERVER || type == WHAT_REPEAT_AUTO_UPLOAD) {
					removeMessages(WHAT_REPEAT_AUTO_UPLOAD);
				}

				switch (type) {
					case WHAT_LOOP_CHECKER:
						// Removing other pending checkers collapses duplicates queued by
						// scheduleLoopChecker into this one run.
						removeMessages(WHAT_LOOP_CHECKER);
						DataCollectHelper.checkUnreportedActive(AppStoreApplication.getInstance());
						long time = ActivityTracker.getResumedDuration();
						// 900000 ms is 15 minutes. At or above that, ActivityTracker's duration
						// stops the checker until resumeLoopChecker restarts it; below that, it
						// repeats every 35 seconds.
						if (time >= 900000L) {//stay in background too long time
							Log.e(TAG, "Stay Background Too Long Time, Stop Looper Checker!");
							//stop loop checker
						} else {
							handler.sendEmptyMessageDelayed(WHAT_LOOP_CHECKER, 35000);
						}
						break;

					case WHAT_ADD_TO_ACTION_CACHE:
						Object obj = msg.obj;

						if (obj instanceof ActionRecord) {
							ActionRecord newRecord = (ActionRecord) obj;
							// Merge rule for "exp-cnt": a new event is folded into a cached record
							// with the same key by adding 1 to that record's value instead of
							// adding a row. The key is location2 plus app id for datatype 1, and
							// location2 plus banner id for datatype 2. For example, two datatype 1
							// events with location2 "home" and app id "42" leave one record whose
							// value goes from "1" to "2". The action slot must be non-null here.
							if (newRecord.objectArray[ActionRecord.INDEX_ACTION].equals("exp-cnt")) {
								if (newRecord.datatype == 1) {
									String currAid = newRecord.objectArray[ActionRecord.INDEX_APP_ID];
									String nextLoc1 = newRecord.objectArray[ActionRecord.INDEX_LOCATION2];
									boolean found = false;
									// The loop stops at the first match, so each event adds
									// exactly 1 to one record.
									for (ActionRecord currRecord : cachedActions) {
										String currLoc1 = currRecord.objectArray[ActionRecord.INDEX_LOCATION2];
										String nextAid = currRecord.objectArray[ActionRecord.INDEX_APP_ID];
										if (isSameActionKey(currLoc1, nextLoc1, currAid, nextAid)) {
											// The cached value must be numeric text, because
											// Integer.valueOf throws on null or non-numeric input,
											// unlike parseIntSafe.
											int exp = Integer.valueOf(currRecord.objectArray[ActionRecord.INDEX_VALUE]);
											currRecord.objectArray[ActionRecord.INDEX_VALUE] = String.valueOf(exp + 1);
											Log.d(TAG, "1 "+currRecord.toString());
											found = true;
											break;
										}
									}
									if (!found) {
										cachedActions.add(newRecord);
									} else {
										Log.d(TAG, "find in mem cache dc");
									}
								} else if (newRecord.datatype == 2) {
									String currAid = newRecord.objectArray[ActionRecord.INDEX_BANNER_ID];
									String nextLoc1 = newRecord.objectArray[ActionRecord.INDEX_LOCATION2];
									boolean found = false;
									for (ActionRecord currRecord : cachedActions) {
										String currLoc1 = currRecord.objectArray[ActionRecord.INDEX_LOCATION2];
										String nextAid = currRecord.objectArray[ActionRecord.INDEX_BANNER_ID];
										if (isSamePartyKey(currLoc1, nextLoc1, currAid, nextAid)) {
											int exp = Integer.valueOf(currRecord.objectArray[ActionRecord.INDEX_VALUE]);
											currRecord.objectArray[ActionRecord.INDEX_VALUE] = String.valueOf(exp + 1);
											Log.d(TAG, "2 "+currRecord.toString());
											found = true;
											break;
										}
									}
									if (!found) {
										cachedActions.add(newRecord);
									} else {
										Log.d(TAG, "find in mem cache dc");
									}
								} else {
									// Other datatypes, and all non-exp-cnt actions below, are
									// appended without merging.
									cachedActions.add(newRecord);
								}
							} else {
								cachedActions.add(newRecord);
							}

						} else if (obj instanceof PartyRecord) {
							PartyRecord partyRecord = (PartyRecord) obj;

							// The same merge scheme as above, applied to cachedPartyRecords with
							// the 15-slot index table.
							if (partyRecord.objectArray[PartyRecord.INDEX_ACTION].equals("exp-cnt")) {
								if (partyRecord.datatype == 1) {
									String currAid = partyRecord.objectArray[PartyRecord.INDEX_APP_ID];
									String nextLoc2 = partyRecord.objectArray[PartyRecord.INDEX_LOCATION2];
									boolean found = false;
									for (PartyRecord currRecord : cachedPartyRecords) {
										String currLoc2 = currRecord.objectArray[PartyRecord.INDEX_LOCATION2];
										String nextAid = currRecord.objectArray[PartyRecord.INDEX_APP_ID];
										if (isSameActionKey(currLoc2, nextLoc2, currAid, nextAid)) {
											int exp = Integer.valueOf(currRecord.objectArray[PartyRecord.INDEX_VALUE]);
											currRecord.objectArray[PartyRecord.INDEX_VALUE] = String.valueOf(exp + 1);
											Log.d(TAG, "3 "+currRecord.toString());
											found = true;
											break;
										}
									}
									if (!found) {
										cachedPartyRecords.add(partyRecord);
									} else {
										Log.d(TAG, "find in mem cache 3rd");
									}
								} else if (partyRecord.datatype == 2) {
									String currAid = partyRecord.objectArray[PartyRecord.INDEX_BANNER_ID];
									String nextLoc2 = partyRecord.objectArray[PartyRecord.INDEX_LOCATION2];
									boolean found = false;
									for (PartyRecord currRecord : cachedPartyRecords) {
										String currLoc2 = currRecord.objectArray[PartyRecord.INDEX_LOCATION2];
										String nextAid = currRecord.objectArray[PartyRecord.INDEX_BANNER_ID];
										if (isSamePartyKey(currLoc2, nextLoc2, currAid, nextAid)) {
											int exp = Integer.valueOf(currRecord.objectArray[PartyRecord.INDEX_VALUE]);
											currRecord.objectArray[PartyRecord.INDEX_VALUE] = String.valueOf(exp + 1);
											Log.d(TAG, "4 "+currRecord.toString());
											found = true;
											break;
										}
									}
									if (!found) {
										cachedPartyRecords.add(partyRecord);
									} else {
										Log.d(TAG, "find in mem cache 3rd");
									}
								} else {
									cachedPartyRecords.add(partyRecord);
								}
							} else {
								cachedPartyRecords.add(partyRecord);
							}
						}
						// 20 combined records force an immediate flush and cancel pending timed
						// flushes; otherwise a flush is queued 15 seconds out. Each add below 20
						// queues another delayed flush, and the first to fire removes the rest.
						if (cachedActions.size() + cachedPartyRecords.size() >= 20) {
							Log.d(TAG, "WHAT_ADD_TO_CACHE writeCacheToDB");
							removeMessages(WHAT_WRITE_CACHE_TO_DB);
							writeCacheToDb(); // write actions in memory to database
						} else {
							sendEmptyMessageDelayed(WHAT_WRITE_CACHE_TO_DB, 15000);
						}

						break;
					// The immediate path sends a one-record list with isSync true. The record
					// never touches the database, so success posts no delete, and failure puts it
					// back into the cache.
					case WHAT_UPLOAD:
						Object obj1 = msg.obj;
						if (obj1 instanceof ActionRecord) {
							ActionRecord r = (ActionRecord) msg.obj;
							r.nullToEmptyString();
							ArrayList<ActionRecord> list = new ArrayList<DataCollector.ActionRecord>();
							list.add(r);
							uploadActions(list, true, false);
						} else if (obj1 instanceof PartyRecord) {
							PartyRecord r = (PartyRecord) msg.obj;
							r.nullToEmptyString();
							ArrayList<PartyRecord> list = new ArrayList<DataCollector.PartyRecord>();
							list.add(r);
							uploadPartyRecords(list, true, false);
						}

						break;

					case WHAT_UPLOAD_TO_SERVER:
						boolean upAll = (1 == msg.arg1);
						// queryUploadData(null) returns stored rows split into extendedRecords and
						// simpleRecords. Each non-empty list is sent as its own request and
						// deleted by its own success callback.
						DataCollectStore.UploadBatch batch = DataCollectStore.getInstance().queryUploadData(null);
						if (!batch.extendedRecords.isEmpty()) {
							uploadPartyRecords(batch.extendedRecords, false, upAll);
						}

						if (!batch.simpleRecords.isEmpty()) {
							uploadActions(batch.simpleRecords, false, upAll);
						}

						break;

					case WHAT_DELETE_UPLOADED_DATA:
						// Builds an SQL IN clause from the sent records' ids: ids 3, 4 and 9 give
						// "_id IN (3,4,9)". arg1 1 marks a simple-record list and 2 marks a
						// 15-slot list. The trailing comma is dropped, which relies on the list
						// being non-empty; empty batches are never uploaded.
						StringBuilder builder = new StringBuilder();
						builder.append("_id");
						builder.append(" IN (");
						if (msg.arg1 == 1) {
							ArrayList<ActionRecord> uploadedActions = (ArrayList<ActionRecord>) msg.obj;
							for (ActionRecord ar : uploadedActions) {
								builder.append(ar.id);
								builder.append(",");
							}
							builder.deleteCharAt(builder.length() -1);
							builder.append(")");
						} else if (msg.arg1 == 2) {
							ArrayList<PartyRecord> p = (ArrayList<PartyRecord>) msg.obj;
							for (PartyRecord pr : p) {
								builder.append(pr.id);
								builder.append(",");
							}
							builder.deleteCharAt(builder.length() -1);
							builder.append(")");
						}
						// arg2 1 selects the upload-all callback so draining continues; otherwise
						// the threshold-based callback decides whether another pass is needed.
						DataCollectStore.getInstance().deleteUploadData(builder.toString(), null,
								(msg.arg2 == 1) ? uploadAllDeleteCallback : uploadDeleteCallback);
						break;

					case WHAT_WRITE_CACHE_TO_DB:
						// Clears pending copies first so several delayed flush requests result in
						// a single write.
						removeMessages(WHAT_WRITE_CACHE_TO_DB);
						writeCacheToDb();
						break;

					case WHAT_REPEAT_AUTO_UPLOAD:
						uploadAll();
						break;
				}

			}
		};
	}

	/**
	 * 调用服务端接口上报简单数据字段集合
	 */
	private void uploadActions(final ArrayList<ActionRecord> datas, final boolean isSync, final boolean useAllCallback){
		// isSync marks the immediate path; useAllCallback only travels into the delete message's
		// arg2.
		Log.d(TAG, "upload size="+datas.size());
		RequestManager2 manager = RequestManager2.getInstance();
		manager.execute(ServerProtocol.getInstance().buildActionRequest(datas), new ResponseHandler<String>() {
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, response);
				// Server config is applied for both immediate and stored uploads here, whereas
				// uploadPartyRecords applies it only for stored uploads.
				applyServerConfig(response);
				
				// Only stored batches carry database ids to delete. The delete is posted back to
				// the handler thread 10 ms later rather than run inside this callback.
				if (!isSync) {
					Message msg = handler.obtainMessage(WHAT_DELETE_UPLOADED_DATA);
					msg.obj = datas;
					msg.arg1 = 1;
					msg.arg2 = useAllCallback ? 1 : 0;
					handler.sendMessageDelayed(msg, 10);
				}
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.e(TAG, "onFailure,Throwable:"+t+",errorNo:"+errorNo+",strMsg:"+strMsg
						+" add datas to cache count="+datas.size());
				// A failed immediate upload is appended to the cache for a later flush; a failed
				// stored batch simply stays in the database for the next pass.
				if (isSync) {
					for (ActionRecord a : datas) {
						cachedActions.add(a);
					}			
				}
	   
			}
		});
	}

	/**
	 * Mirrors uploadActions for the 15-slot list, except that deletes are tagged arg1 = 2 and
	 * server config is applied only on stored-batch success.
	 */
	private void uploadPartyRecords(final ArrayList<PartyRecord> datas, final boolean isSync, final boolean useAllCallback ) {
		Log.d(TAG, "upload3rdParty size="+datas.size());
		RequestManager2 manager = RequestManager2.getInstance();
		manager.execute(ServerProtocol.getInstance().buildPartyRequest(datas), new ResponseHandler<String>(){
			@Override
			public void onSuccess(String response) {
				Log.d(TAG, response);
				if (!isSync) {
					applyServerConfig(response);
					Message msg = handler.obtainMessage(WHAT_DELETE_UPLOADED_DATA);
					msg.obj = datas;
					msg.arg1 = 2;
					msg.arg2 = useAllCallback ? 1 : 0;
					handler.sendMessageDelayed(msg, 10);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Log.e(TAG, "onFailure,Throwable:"+t+",errorNo:"+errorNo+",strMsg:"+strMsg
						+" add datas to cache count="+datas.size());
				if (isSync) {
					for (PartyRecord a : datas) {
						cachedPartyRecords.add(a);
					}
				}
			}
		});
	}

	/**
	 * Walks Data.NameFieldsStatus.exp_cnt and copies its boolean "app" and "ad" fields into
	 * DataCollectHelper.exposeEnabled and bannerExposeEnabled. If any step of the path is missing
	 * or null, or neither field is present, both flags are reset to true. For example,
	 * {"Data":{"NameFieldsStatus":{"exp_cnt":{"app":false}}}} turns exposure off and leaves the
	 * banner flag as it was.
	 */
	private void applyServerConfig(String response) {
		boolean localUpdate = false;
		try {
			JSONObject json = new JSONObject(response);
			if (json.has("Data") && !json.isNull("Data")) {
				json = json.getJSONObject("Data");

				if (json.has("NameFieldsStatus") && !json.isNull("NameFieldsStatus")) {
					json = json.getJSONObject("NameFieldsStatus");
				} else {
					json = null;
				}

				if (null != json) {

					if (json.has("exp_cnt") && !json.isNull("exp_cnt")) {
						json = json.getJSONObject("exp_cnt");
					} else {
						json = null;
					}
				}
				if (null != json) {
					if (json.has("app") && !json.isNull("app")) {
						DataCollectHelper.exposeEnabled = json.getBoolean("app");
						localUpdate = true;
					}

					if (json.has("ad") && !json.isNull("ad")) {
						DataCollectHelper.bannerExposeEnabled = json.getBoolean("ad");

						localUpdate = true;
					}
				}
			}

			if (!localUpdate) {
				DataCollectHelper.exposeEnabled = true;
				DataCollectHelper.bannerExposeEnabled = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses TimerManager's current time rather than the device clock, formatted as year-month-day
	 * and 24-hour time in the default time zone. A new formatter per call means no
	 * SimpleDateFormat instance is shared between threads.
	 */
	public static String currentTimeString(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		date.setTime(TimerManager.getInstance().getCurrentTime());
		return df.format(date);
	}

	/**
	 * 简单数据采集实体
	 */
	public static class ActionRecord implements Serializable{
		public static final String META_VER = "2.0";

		/**
		 * Location1 value that buildActionRecord assigns for dwn-cnt, act-cnt and instl-cnt; every
		 * other action gets null.
		 */
		public static final String FIX_LOC = "flow";

		//索引表 
		public static final int INDEX_LOCATION1 = 0;
		public static final int INDEX_LOCATION2 = 1;
		public static final int INDEX_ACTION    = 2;
		public static final int INDEX_SUB_ACTION  = 3;
		public static final int INDEX_UNIT  = 4;
		public static final int INDEX_VALUE     = 5;
		public static final int INDEX_TIME      = 6;
		public static final int INDEX_APP_ID    = 7;
		public static final int INDEX_BANNER_ID    = 8;
		public static final int INDEX_OTHER_FLAG    = 9;
		public static final int INDEX_ACCOUNT_ID = 10;
		public static final int INDEX_NET_TYPE = 11;
	
		/**
		 * Array length; it must stay one more than the highest index, 11.
		 */
		public static final int MEMBER_COUNT    = 12;
		public static final String DEFAULT_STRING = "";

		public static final String DATA_COLLECT = "datacollect";

		/**
		 * Database row id read by the delete step to build its IN clause. The builders here never
		 * set it, so it is meaningful only on records returned by queryUploadData.
		 */
		public long id;

		/**
		 * Picks the exp-cnt merge key (1 uses app id, 2 uses banner id, any other value never
		 * merges) and is also stored as data_type.
		 */
		public int datatype;
		/**
		 * Values addressed by the INDEX_ constants; slots stay null unless set.
		 */
		public String[] objectArray = new String[MEMBER_COUNT];

		public ActionRecord() {
		}

		/**
		 * Joins every slot with a trailing space, printing "null" for unset ones; it is only used
		 * for log lines here.
		 */
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (int i=0; i<objectArray.length; ++i) {
				b.append(objectArray[i]);
				b.append(" ");
			}
			return b.toString();
		}

		public void nullToEmptyString() {
		}
	}

	/**
	 * Fifteen-slot record with no location1 slot. It shares id, datatype, merge and upload
	 * handling with ActionRecord, but uses its own index table.
	 */
	public static class PartyRecord implements Serializable {
		public static final String PARTY_FLOW = "3rdpartyflow";

		public static final String META_VER = "2.0";

		//索引表
		public static final int INDEX_LOCATION2 = 0;
		public static final int INDEX_SOURCE    = 1;
		public static final int INDEX_APP_ID    = 2;
		public static final int INDEX_APP_NAME  = 3;
		public static final int INDEX_PKG_NAME  = 4;
		public static final int INDEX_APP_VER_CODE  = 5;
		public static final int INDEX_ACTION    = 6;
		public static final int INDEX_SUB_ACTION = 7;
		public static final int INDEX_UNIT = 8;
		public static final int INDEX_VALUE     = 9;
		public static final int INDEX_TIME      = 10;
		public static final int INDEX_BANNER_ID      = 11;
		public static final int INDEX_OTHER_FLAG = 12;
		public static final int INDEX_ACCOUNT_ID = 13;
		public static final int INDEX_NET_TYPE = 14;

		/**
		 * Array length; it must stay one more than the highest index, 14.
		 */
		public static final int MEMBER_COUNT    = 15;
		public static final String DEFAULT_STRING = "";

		public long id;
		public int datatype;
		public String[] objectArray = new String[MEMBER_COUNT];

		public PartyRecord() {

		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			for (int i=0; i<objectArray.length; ++i) {
				b.append(objectArray[i]);
				b.append(" ");
			}
			return b.toString();
		}

		public void nullToEmptyString() {
		}
	}

	/***********************************************************************
	 * 例行接口
	 ***********************************************************************/
	public static void reset() {
	}

	/************************************************************************
	 * 第三方接口
	 ************************************************************************/
	protected void recordPartyAction(String location2, String source,
			String appId, String appName, String pkgName,
			String appVerCode, String mainAction, String subAction, String unit, String value, String bannerId,
			String otherFlag, int datatype, boolean uploadImmediately) {
		// The record is built and timestamped on the caller's thread; merging, caching or
		// uploading happens later on the handler thread.
		PartyRecord r = buildPartyRecord(location2, source, appId, appName, pkgName, appVerCode, mainAction, subAction, unit, value, bannerId, otherFlag, datatype);

		Message m = handler.obtainMessage(uploadImmediately ? WHAT_UPLOAD : WHAT_ADD_TO_ACTION_CACHE);
		m.obj = r;
		handler.sendMessage(m);
		Log.d(TAG, "action3rdParty info:"+r.toString());
	}

	protected void reportRecord(PartyRecord r, boolean uploadImmediately) {
		// Posts a caller-built record as is, so the caller must fill the time, account and network
		// slots itself.
		Message m = handler.obtainMessage(uploadImmediately ? WHAT_UPLOAD : WHAT_ADD_TO_ACTION_CACHE);
		m.obj = r;
		handler.sendMessage(m);
		Log.d(TAG, "action3rdParty info:"+r.toString() + " sync="+uploadImmediately);
	}

	/*************************************************************************
	 * 简单数据接口(包括本地应用)
	 *************************************************************************/

	//公用方法，提供给通用数据采集方法构建采集实体
	private static ActionRecord buildActionRecord(String location2,
			String mainAction, String subAction, String unit, String value, String appId, String bannerId,
			String otherFlag, int datatype) {
		// mainAction must be non-null, because a switch on a null String throws. Only dwn-cnt,
		// act-cnt and instl-cnt receive a location1.
		ActionRecord r = new ActionRecord();
		r.datatype = datatype;
		String location1;
		switch (mainAction) {
		case "dwn-cnt":
		case "act-cnt":
		case "instl-cnt":
			location1 = ActionRecord.FIX_LOC;
			break;
		default:
			location1 = null;
			break;
		}

		r.objectArray[ActionRecord.INDEX_LOCATION1] = location1;
		r.objectArray[ActionRecord.INDEX_LOCATION2] = location2;
		r.objectArray[ActionRecord.INDEX_ACTION] = mainAction;
		r.objectArray[ActionRecord.INDEX_SUB_ACTION] = subAction;
		r.objectArray[ActionRecord.INDEX_UNIT] = unit;
		r.objectArray[ActionRecord.INDEX_VALUE] = value;
		r.objectArray[ActionRecord.INDEX_TIME] = currentTimeString();
		r.objectArray[ActionRecord.INDEX_APP_ID] = appId;
		r.objectArray[ActionRecord.INDEX_BANNER_ID] = bannerId;
		r.objectArray[ActionRecord.INDEX_OTHER_FLAG] = otherFlag;
		// Account id and network type are captured at build time, and a Wi-Fi connection replaces
		// the DeviceInfo network name with "Wifi".
		String accountId = CloudAccountManager.getInstance().getAccount();
		r.objectArray[ActionRecord.INDEX_ACCOUNT_ID] = accountId;
		String s = AppStoreConfig.getInstance().getDeviceInfo().getNetworkTypeName();
		if (NetworkMonitor.getInstance().isWifiConnected()) {
			s = "Wifi";
		}
		r.objectArray[ActionRecord.INDEX_NET_TYPE] = s;
		return r;
	}

	private static PartyRecord buildPartyRecord(String location2, String source,
			String appId, String appName, String pkgName, String appVerCode, String mainAction,
			String subAction, String unit, String value, String bannerId, String otherFlag, int datatype) {
		// Same steps as buildActionRecord, minus location1 and plus source, app name, package and
		// version code. Without a switch, a null mainAction is stored as is.
		PartyRecord r = new PartyRecord();
		r.datatype = datatype;

		r.objectArray[PartyRecord.INDEX_LOCATION2] = location2;
		r.objectArray[PartyRecord.INDEX_SOURCE] = source;
		r.objectArray[PartyRecord.INDEX_APP_ID] = appId;
		r.objectArray[PartyRecord.INDEX_APP_NAME] = appName;
		r.objectArray[PartyRecord.INDEX_PKG_NAME] = pkgName;
		r.objectArray[PartyRecord.INDEX_APP_VER_CODE] = appVerCode;
		r.objectArray[PartyRecord.INDEX_ACTION] = mainAction;
		r.objectArray[PartyRecord.INDEX_SUB_ACTION] = subAction;
		r.objectArray[PartyRecord.INDEX_UNIT] = unit;
		r.objectArray[PartyRecord.INDEX_VALUE] = value;
		r.objectArray[PartyRecord.INDEX_TIME] = currentTimeString();
		r.objectArray[PartyRecord.INDEX_BANNER_ID] = bannerId;
		r.objectArray[PartyRecord.INDEX_OTHER_FLAG] = otherFlag;
		String accountId = CloudAccountManager.getInstance().getAccount();
		r.objectArray[PartyRecord.INDEX_ACCOUNT_ID] = accountId;
		String s = AppStoreConfig.getInstance().getDeviceInfo().getNetworkTypeName();
		if (NetworkMonitor.getInstance().isWifiConnected()) {
			s = "Wifi";
		}
		r.objectArray[PartyRecord.INDEX_NET_TYPE] = s;
		return r;
	}

	/**
	 * 记录数据埋点，根据参数构造成ActionRecord进行处理
	 */
	protected void recordAction(String location2,
			String mainAction, String subAction, String unit, String value, String appId, String bannerId,
			String otherFlag, int datatype, boolean uploadImmediately) {
		// Same posting rule as recordPartyAction: uploadImmediately skips the cache and the
		// database entirely.
		ActionRecord r = buildActionRecord(location2, mainAction, subAction, unit, value, appId, bannerId, otherFlag, datatype);
		Message m = handler.obtainMessage(uploadImmediately ? WHAT_UPLOAD : WHAT_ADD_TO_ACTION_CACHE);
		m.obj = r;
		handler.sendMessage(m);
		Log.d(TAG, "action info:"+r.toString());
	}

	protected void reportRecord(ActionRecord r, boolean uploadImmediately) {
		// Posts a caller-built record unchanged; the caller is responsible for every slot it
		// needs.
		Message m = handler.obtainMessage(uploadImmediately ? WHAT_UPLOAD : WHAT_ADD_TO_ACTION_CACHE);
		m.obj = r;
		handler.sendMessage(m);
		Log.d(TAG, "actionSync info:"+r.toString());
	}

	/**
	 * 实现单例APP 第一次进入应用时记录一个open动作，一天记录一次
	 */
	protected void reportLaunch() {
		// Builds a bare "open" record with only action, time, account and network set, and
		// datatype 0, so it never merges.
		ActionRecord r = new ActionRecord();
		r.objectArray[ActionRecord.INDEX_ACTION] = "open";
		r.objectArray[ActionRecord.INDEX_TIME] = currentTimeString();
		String accountId = CloudAccountManager.getInstance().getAccount();
		r.objectArray[ActionRecord.INDEX_ACCOUNT_ID] = accountId;
		String s = AppStoreConfig.getInstance().getDeviceInfo().getNetworkTypeName();
		if (NetworkMonitor.getInstance().isWifiConnected()) {
			s = "Wifi";
		}
		r.objectArray[ActionRecord.INDEX_NET_TYPE] = s;
		Message m;
		// The first call on a device calendar day uploads immediately and calls
		// UMWrapper.onAppOpen; later calls that day go to the cache. The day is marked before
		// sending, so a failed send still counts for the day, and the record falls back to the
		// cache.
		if (!isOpenUploadedToday()) {
			Log.d(TAG, "open-event does not upload today!");
			markOpenUploadedToday();
			m = handler.obtainMessage(WHAT_UPLOAD);
			UMWrapper.onAppOpen();
		} else {
			m = handler.obtainMessage(WHAT_ADD_TO_ACTION_CACHE);
		}
		m.obj = r;
		handler.sendMessage(m);
		Log.d(TAG, "luanch:"+r.toString());
	}

	/**
	 * Compares today's device date as yyyyMMdd with the stored string; when nothing is stored yet,
	 * the result is false.
	 */
	private static boolean isOpenUploadedToday() {
		PreferencesCenter pf = PreferencesCenter.getInstance("data_collect");
		SharedPreferences sp = pf.getPreferences();
		String oldTime = sp.getString("open_last_upload_time", "");
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String newTime = df.format(new Date());
		Log.d(TAG, "oldtime="+oldTime+" newtime="+newTime);
		return newTime.equals(oldTime);
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
	 * following isOpenUploadedToday call already sees the new day.
	 */
	private static void markOpenUploadedToday() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		String newTime = df.format(new Date());
		PreferencesCenter pf = PreferencesCenter.getInstance("data_collect");
		SharedPreferences sp = pf.getPreferences();
		sp.edit().putString("open_last_upload_time", newTime).apply();
	}

	/***************************************************************
	 * 用来处理handler所收到的消息
	 ***************************************************************/
	private void dispatchMessage(int type) {
		switch (type) {

		}
	}
}
