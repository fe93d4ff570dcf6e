/*
 * Groups AdIcon records in one BaseModule; the list starts empty rather than null.
 */
package com.zaltator.android.appstore.model;

import java.util.ArrayList;

/**
 * ad icon 图标集合
 *
 */
public class AdIconSet extends BaseModule {
	
	private static final long serialVersionUID = 9161015674748372164L;

	/**
	 * 所有icon的集合
	 */
	public volatile ArrayList<AdIcon> adicons = new ArrayList<AdIcon>();
}
