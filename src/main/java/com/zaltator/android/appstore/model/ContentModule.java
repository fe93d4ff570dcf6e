package com.zaltator.android.appstore.model;

import java.io.Serializable;

/**
 * A content module that a notification click carries (ReceiverCenter): its title, an optional
 * intent URI and the event to run (0 launch, 1 open a URL or H5 page, 2 launch or download an
 * apk, 3 open an app detail, a page or a search) with that event's data.
 */
public class ContentModule extends BaseModule {
	private static final long serialVersionUID = 1L;

	public volatile String title;
	public volatile String intenturi;
	public volatile int event;
	/** For event 1: 0 opens the URL in a browser, otherwise in the H5 page. */
	public volatile int h5type;
	public volatile EventData event_data = new EventData();

	public static class EventData implements Serializable {
		private static final long serialVersionUID = 1L;

		public volatile String url;
		public volatile String apk_url;
		public volatile String packagename;
		public volatile int versionCode;
		public volatile String intent;
		public volatile String type;
		public volatile String type_id;
	}
}
