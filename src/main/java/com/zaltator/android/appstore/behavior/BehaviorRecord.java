package com.zaltator.android.appstore.behavior;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public abstract class BehaviorRecord {
	public int type;
	public long time;

	public BehaviorRecord(int type) {
		this.type = type;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Reads only the time. The leading type int is consumed by BehaviorFactory.read before this
	 * runs, so write emits one field more than read takes.
	 */
	public void read(InputStream in) throws IOException {
		this.time = new DataInputStream(in).readLong();
	}

	public void write(OutputStream out) throws IOException {
		DataOutputStream dataOut = new DataOutputStream(
				out);
		dataOut.writeInt(this.type);
		dataOut.writeLong(this.time);
	}

	public String toString() {
		return " type:" + BehaviorTypes.getName(this.type) + " time:" + new Date(this.time);
	}
}
