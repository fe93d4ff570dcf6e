/*
 * Module holding an ordered list of banners, with a factory that builds a one-banner placeholder
 * group.
 */
package com.zaltator.android.appstore.model;

import com.zaltator.android.appstore.R;

import java.util.ArrayList;

public class BannerGroup extends BaseModule {

    private static final long serialVersionUID = 7845501371779071485L;

    public volatile ArrayList<Banner> banners = new ArrayList<>();

    /**
     * The placeholder banner's img_url is the drawable resource id written as decimal text rather
     * than a URL. Its id is "-1" and it is flagged as a large banner.
     */
    public static BannerGroup makePlaceHolder() {
        BannerGroup group = new BannerGroup();
        Banner banner = new Banner();
        banner.id = String.valueOf(-1);
        banner.img_url = String.valueOf(R.drawable.as_banner_placeholder);
        banner.large_banner = true;
        group.banners.add(banner);
        return group;
    }

}
