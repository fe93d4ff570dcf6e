package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.row;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.support.v4.view.ViewPager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.view.StarBar;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.AppDetailInfoActivity;
import com.zaltator.android.appstore.view.activity.SearchActivity;
import com.zaltator.android.appstore.view.activity.ViewPagerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

/** An app's detail and its sub-pages, on apps of the store server replacement's catalog. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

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

    private static AppInfo notes() {
        AppInfo app = new AppInfo();
        app.id = "1001";
        app.pkg = "org.zaltest.notes";
        app.name = "Quick Notes";
        app.developer = "Lina Park";
        return app;
    }

    private static Activity subPage(String type, AppInfo app) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailInfoActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", type);
        intent.putExtra("appInfo", app);
        return Robolectric.buildActivity(AppDetailInfoActivity.class, intent).setup().get();
    }

    @Test
    public void detailLoadsAndOpensItsSubPages() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class);
        intent.putExtra("app_id", "1001");
        Activity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        View root = detail.getWindow().getDecorView();
        waitUntil("the app's detail", () -> findText(root, "Quick Notes") != null);
        root.findViewById(R.id.jump_layout2).performClick();
        Intent sameDeveloper = shadowOf(detail).getNextStartedActivity();
        assertEquals("samedeveloper", sameDeveloper.getStringExtra("type"));
        AppInfo shown = (AppInfo) sameDeveloper.getSerializableExtra("appInfo");
        assertEquals("Lina Park", shown.developer);
        assertEquals(2, shown.thumbnail_urls.size());

        View others = subPage("samedeveloper", shown).getWindow().getDecorView();
        waitUntil("the developer's other app", () -> findText(others, "Calc Plus") != null);
        // the system's descriptions of the two permissions the catalog names (Android's part)
        for (String name : new String[]{"android.permission.INTERNET", "android.permission.CAMERA"}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.nonLocalizedLabel = name.substring(name.lastIndexOf('.') + 1);
            info.nonLocalizedDescription = "Lets the app use " + info.nonLocalizedLabel;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
        Intent permissionPage = new Intent(RuntimeEnvironment.getApplication(), AppDetailInfoActivity.class)
                .putExtra("type", "permission").putExtra("title", "permission").putExtra("appInfo", shown);
        ActivityController<AppDetailInfoActivity> permissionScreen =
                Robolectric.buildActivity(AppDetailInfoActivity.class, permissionPage).setup();
        View permissions = permissionScreen.get().getWindow().getDecorView();
        assertNotNull(findText(permissions, "Lets the app use CAMERA"));
        assertNotNull(findText(permissions, "INTERNET"));
        // back on the page, each permission is listed once
        permissionScreen.pause().resume();
        assertEquals(2, ((ViewGroup) permissions.findViewById(R.id.permission_container)).getChildCount());
        View intro = subPage("introduce", shown).getWindow().getDecorView();
        assertEquals(shown.desc, ((TextView) intro.findViewById(R.id.content_textview)).getText().toString().replace((char) 0xa0, (char) 0x20).trim());
    }

    @Test
    public void aSearchResultOpensItsDetail() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.setData(Uri.parse("market://search?q=chess"));
        Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        View root = search.findViewById(R.id.zkas_id_search_result_list);
        waitUntil("the search result", () -> findText(root, "Chess Master") != null);
        row(root, "Chess Master").performClick();
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1003", detail.getStringExtra("app_id"));
        assertTrue(detail.getBooleanExtra("from_search", false));
    }

    /** Fills in the review page and sends it; a review with stars waits for the page to close. */
    private static Activity review(Activity page, float stars, String text) throws Exception {
        ((StarBar) page.findViewById(R.id.big_starbar)).setValue(stars);
        ((EditText) page.findViewById(R.id.input_edit)).setText(text);
        page.findViewById(R.id.as_title_bar_subbmit_textview).performClick();
        if (stars > 0) {
            waitUntil("the review sent", page::isFinishing);
        }
        return page;
    }

    @Test
    public void aWrittenReviewShowsInTheComments() throws Exception {
        AppInfo app = notes();
        review(subPage("score2", app), 0, "no stars given");
        review(subPage("score2", app), 5, "Does what it says");
        Activity comments = subPage("score", app);
        View list = comments.getWindow().getDecorView();
        waitUntil("the earlier review", () -> findText(list, "Does what it says") != null);

        // the user writes a review from the comments page, which reloads when it comes back
        list.findViewById(R.id.goto_eval_tv).performClick();
        Intent write = shadowOf(comments).getNextStartedActivity();
        Activity page = review(Robolectric.buildActivity(AppDetailInfoActivity.class, write).setup().get(), 4, "Handy and quick");
        shadowOf(comments).receiveResult(write, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitUntil("the new review in the comments", () -> findText(list, "Handy and quick") != null);
        assertNotNull(findText(list, "Does what it says"));
        assertTrue(findText(list, "no stars given") == null);

        View again = subPage("score", app).getWindow().getDecorView();
        waitUntil("both reviews when opened anew", () -> findText(again, "Handy and quick") != null
                && findText(again, "Does what it says") != null);
    }

    @Test
    public void screenshotsOpenAtTheTappedOne() {
        ArrayList<String> shots = new ArrayList<>(Arrays.asList("http://127.0.0.1:18080/shot/1001-1.png",
                "http://127.0.0.1:18080/shot/1001-2.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class);
        intent.putStringArrayListExtra("imageList", shots);
        intent.putExtra("hint", shots.get(1));
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        ViewPager view = (ViewPager) ((ViewGroup) pager.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, view.getAdapter().getCount());
        assertEquals(1, view.getCurrentItem());
    }

    @Test
    public void aProblemReportNeedsAProblem() throws Exception {
        Activity page = subPage("report", notes());
        View submit = page.findViewById(R.id.as_title_bar_subbmit_textview);
        submit.performClick();
        assertFalse("nothing chosen, nothing sent", page.isFinishing());
        String problem = page.getResources().getStringArray(R.array.as_app_problems)[0];
        shadowOf(Looper.getMainLooper()).idle();
        findText(page.getWindow().getDecorView(), problem).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitUntil("the report sent", page::isFinishing);
        assertEquals(page.getString(R.string.as_report_success), ShadowToast.getTextOfLatestToast());
    }
}
