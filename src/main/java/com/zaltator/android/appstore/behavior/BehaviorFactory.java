package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class BehaviorFactory {
	static HashMap<Integer, Class<? extends BehaviorRecord>> typeClasses;
	static {
		typeClasses = new HashMap<Integer, Class<? extends BehaviorRecord>>();
		typeClasses.put(-1, LaunchBehavior.class);
		typeClasses.put(0, TextBehavior.class);
		typeClasses.put(10, LocationBehavior.class);
		typeClasses.put(11, DeviceBehavior.class);
		typeClasses.put(12, IntentMessage.class);
	}

	/**
	 * Reads the type int, then lets the mapped subclass read its own fields. An unmapped type
	 * returns null and leaves that record's remaining bytes unread in the stream.
	 */
	public static BehaviorRecord read(InputStream in)
			throws IOException, IllegalAccessException, InstantiationException {
		BehaviorRecord record = null;
		int type = new DataInputStream(in).readInt();
		Class<? extends BehaviorRecord> recordClass = (Class<? extends BehaviorRecord>) typeClasses
				.get(Integer.valueOf(type));
		if (recordClass != null) {
			// Every mapped class needs a public no-argument constructor for this.
			record = recordClass.newInstance();
		}
		if (record != null) {
			record.read(in);
			record.type = type;
		}
		return record;
	}
}
