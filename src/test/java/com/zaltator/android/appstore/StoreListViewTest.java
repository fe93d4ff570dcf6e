package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.row;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zaltator.android.appstore.view.ListScrollBannerView;
import com.zaltator.android.appstore.view.activity.GroupActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** The store's list pages (MainListFragment and its rows) on pages from the store server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreListViewTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StoreServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    private static Activity openPage(String pageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("type", "page");
        intent.putExtra("title", "Page " + pageId);
        intent.putExtra("id", new String[]{pageId});
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    @Test
    public void pageListsItsAppsAndARowOpensTheDetail() throws Exception {
        Activity page = openPage("B");
        View root = page.getWindow().getDecorView();
        waitUntil("the page's apps", () -> findText(root, "Chess Master") != null);
        row(root, "Chess Master").performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals("com.zaltator.android.appstore.view.activity.AppDetailActivity", next.getComponent().getClassName());
        assertEquals("1003", next.getStringExtra("app_id"));
    }

    @Test
    public void aPageThatFailsOffersARetry() throws Exception {
        Activity page = openPage("ZZ");
        View root = page.getWindow().getDecorView();
        String failed = page.getString(R.string.as_list_load_failed_prompt) + page.getString(R.string.as_refresh_btn_again);
        waitUntil("the failed state", () -> findText(root, failed) != null);
        View waiting = (View) findText(root, failed).getParent();
        waiting.performClick();
        assertNotNull("tapping loads again", findText(root, page.getString(R.string.as_list_loading_prompt)));
        waitUntil("the failed state again", () -> findText(root, failed) != null);
    }

    @Test
    public void theHomeBannerOpensItsPage() throws Exception {
        Activity page = openPage("A");
        View root = page.getWindow().getDecorView();
        waitUntil("the banner", () -> find(root, ListScrollBannerView.class) != null);
        ListScrollBannerView banner = find(root, ListScrollBannerView.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) banner).getChildAt(0).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("page", next.getStringExtra("type"));
        assertEquals("B", next.getStringArrayExtra("id")[0]);
    }

    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
