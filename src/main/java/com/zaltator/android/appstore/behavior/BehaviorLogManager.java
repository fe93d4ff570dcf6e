package com.zaltator.android.appstore.behavior;

import com.zaltator.android.appstore.utils.LogStub;

public class BehaviorLogManager extends BehaviorManagerBase {
	private static BehaviorLogManager instance;

	/**
	 * Created lazily; the method lock makes concurrent first calls share one instance.
	 */
	public static synchronized BehaviorLogManager getInstance() {
		if (instance == null)
			instance = new BehaviorLogManager();
		return instance;
	}

	protected BehaviorLogManager() {
	}

	public void logDeviceInfo(DeviceInfo2 deviceInfo) {
		LogStub.logInfo("BehaviorLogManager", "deviceInfo2Behavior,deviceInfo2 == " + deviceInfo);
		addBehavior(new DeviceBehavior(deviceInfo));
	}
}
