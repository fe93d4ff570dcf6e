package com.zaltator.android.appstore.view.fragment;

import static com.zaltator.android.appstore.view.fragment.MainListFragment.MainListAdapter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppItem;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.Banner;
import com.zaltator.android.appstore.model.BannerGroup;
import com.zaltator.android.appstore.model.BannerModule;
import com.zaltator.android.appstore.model.Comment;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.model.SearchResult;
import com.zaltator.android.appstore.view.H4ItemView;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.ListH4ItemView;
import com.zaltator.android.appstore.view.ListMainGameVideoItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.ListPopularItemView;
import com.zaltator.android.appstore.view.RankBannerPopularItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the list turns a page's modules into rows, and the row views it makes for them. */
@RunWith(RobolectricTestRunner.class)
public class MainListAdapterTest {

    private static AppInfo app(String id) {
        AppInfo app = new AppInfo();
        app.id = id;
        app.pkg = "org.test." + id;
        app.name = "App " + id;
        return app;
    }

    private static AppSection section(int style, int apps, String title) {
        AppSection section = new AppSection();
        section.style = style;
        section.title = title;
        section.titleAlign = title == null ? AppSection.TITLE_HIDDEN : AppSection.TITLE_SMALL;
        for (int i = 0; i < apps; i++) {
            section.apps.add(app(style + "" + i));
        }
        return section;
    }

    private static List<Integer> types(MainListFragment.MainListAdapter adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @Test
    public void sectionsBecomeRowsByTheirStyle() {
        MainListFragment.MainListAdapter adapter = new MainListFragment.MainListAdapter();
        AppSection batch = section(AppSection.LIST_STYLE_VERTICAL_LIST, 2, "All");
        batch.batchDownload = true;
        AppSection ad = section(AppSection.LIST_STYLE_TRIPLE_RANK, 3, null);
        ad.img_url = "http://127.0.0.1:18080/ad.png";
        adapter.setData(new ArrayList<>(Arrays.asList(
                section(AppSection.LIST_STYLE_QUATARY_HORIZONTAL, 5, "Hot"),
                section(AppSection.LIST_STYLE_TRIPLE_RCMD, 3, null),
                ad, batch)));
        assertEquals(Arrays.asList(TYPE_TITLE, TYPE_H4, TYPE_H4, TYPE_POPULAR, TYPE_TOP_AD, TYPE_RANK,
                TYPE_TITLE, TYPE_APP, TYPE_APP, TYPE_BATCH), types(adapter));
        assertEquals("four apps across, the rest on the next row", 1, ((List<?>) adapter.getItem(2)).size());
        assertEquals(4, adapter.getDataCount());
    }

    @Test
    public void otherModulesBecomeTheirRows() {
        MainListFragment.MainListAdapter adapter = new MainListFragment.MainListAdapter();
        BannerGroup banners = new BannerGroup();
        banners.banners.add(new Banner());
        BannerModule small = new BannerModule();
        small.banners.add(new Banner());
        small.banners.add(new Banner());
        MenuConfig.MenuItem2 item = new MenuConfig.MenuItem2();
        item.prevDivider = MenuConfig.DIVIDER_LARGE;
        item.postDivider = MenuConfig.DIVIDER_SMALL;
        Comment own = new Comment();
        own.isMyself = true;
        Comment first = new Comment();
        first.isFirst = true;
        Comment next = new Comment();
        AppItem head = new AppItem();
        head.appInfo = app("1");
        SearchResult suggest = new SearchResult();
        suggest.words.add("chess");
        suggest.apps.add(app("2"));
        adapter.setData(new ArrayList<>(Arrays.asList(banners, small, item, head, own, first, next, suggest)));
        assertEquals(Arrays.asList(TYPE_BANNER, TYPE_SMALL_BANNER, TYPE_SMALL_BANNER,
                TYPE_DIVIDER, TYPE_SETTINGS, TYPE_DIVIDER, TYPE_SCORE_HEAD,
                TYPE_COMMENT_TITLE, TYPE_COMMENT, TYPE_COMMENT_TITLE, TYPE_COMMENT, TYPE_COMMENT,
                TYPE_WORD, TYPE_APP), types(adapter));
        adapter.setData(null);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void anAppsPageStyleNeedsItsImageOrVideo() {
        MainListFragment.MainListAdapter adapter = new MainListFragment.MainListAdapter();
        adapter.dataKey = "A";
        AppInfo video = app("v");
        video.style.put("A", 3);
        video.videourl = "http://127.0.0.1:18080/v.mp4";
        AppInfo noVideo = app("n");
        noVideo.style.put("A", 3);
        AppInfo image = app("i");
        image.style.put("A", 1);
        image.adimage = "http://127.0.0.1:18080/i.png";
        AppInfo otherPage = app("o");
        otherPage.style.put("B", 2);
        otherPage.adimage = "http://127.0.0.1:18080/o.png";
        adapter.setData(new ArrayList<>(Arrays.asList(video, noVideo, image, otherPage)));
        assertEquals(Arrays.asList(TYPE_GAME_VIDEO, TYPE_APP, TYPE_APP_RECOMMEND, TYPE_APP), types(adapter));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertTrue(adapter.getView(0, null, parent) instanceof ListMainGameVideoItemView);
    }

    @Test
    public void rowsAreMadeAndBoundFromTheirLayouts() {
        MainListFragment.MainListAdapter adapter = new MainListFragment.MainListAdapter();
        List<AppInfo> clicked = new ArrayList<>();
        adapter.setOnAppItemClickListener(clicked::add);
        adapter.setData(new ArrayList<>(Arrays.asList(app("1"),
                section(AppSection.LIST_STYLE_QUATARY_HORIZONTAL, 2, null),
                section(AppSection.LIST_STYLE_TRIPLE_RCMD, 3, null),
                section(AppSection.LIST_STYLE_TRIPLE_RANK, 3, null))));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertTrue(adapter.getView(0, null, parent) instanceof ListAppItemView);
        ListH4ItemView h4 = (ListH4ItemView) adapter.getView(1, null, parent);
        H4ItemView cell = (H4ItemView) h4.findViewById(com.zaltator.android.appstore.R.id.zkas_id_list_h4_snd_sub_item);
        assertEquals("App 01", cell.getAppInfo().name);
        cell.performClick();
        assertEquals("App 01", clicked.get(0).name);
        assertEquals(android.view.View.INVISIBLE,
                h4.findViewById(com.zaltator.android.appstore.R.id.zkas_id_list_h4_trd_sub_item).getVisibility());
        assertTrue(adapter.getView(2, null, parent) instanceof ListPopularItemView);
        assertTrue(adapter.getView(3, null, parent) instanceof RankBannerPopularItemView);
    }

    @Test
    public void sizesReadAsBytes() {
        assertEquals("1.46MB", ListMainItemView.formatSize("1536000"));
        assertEquals("512B", ListMainItemView.formatSize("512"));
        assertEquals("12 MB", ListMainItemView.formatSize("12 MB"));
        assertEquals("", ListMainItemView.formatSize(null));
    }
}
