package com.melrolia.C2DMProxy.ContentObserver;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;

import com.melrolia.C2DMProxy.Util.FunctionUtils;
import com.melrolia.C2DMProxy.Util.LogTool;

/**
 * Watches the SMS provider; when the newest inbox message carries a brand name, posts a Message
 * whose obj is the verification code found in it to the given handler.
 */
public class SMSContentObserver extends ContentObserver {
	private static final String TAG = "SMSContentObserver";

	private Context mContext;
	private Handler mHandler;

	public SMSContentObserver(Context context, Handler handler) {
		super(handler);
		mContext = context;
		mHandler = handler;
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
					new String[] { Telephony.Sms.BODY }, null, null, Telephony.Sms.DEFAULT_SORT_ORDER);
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(0);
				if (FunctionUtils.containBrandName(mContext, body)) {
					Message msg = mHandler.obtainMessage();
					msg.obj = FunctionUtils.getVerfiyCodeFromSMS(body);
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			LogTool.e(TAG, "onChange: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
