/*
 * Module holding a list of banners and a data-collection object, both created with the module so
 * neither starts null.
 */
package com.zaltator.android.appstore.model;

import java.util.ArrayList;
import java.util.List;

public class BannerModule extends BaseModule {

	private static final long serialVersionUID = -3655943671935348608L;

	public volatile List<Banner> banners = new ArrayList<>();

    public volatile DataCollectionInfo dataCollectionInfo = new DataCollectionInfo();

}
