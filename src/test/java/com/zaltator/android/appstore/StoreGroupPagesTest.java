package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.clickText;
import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.activity.GroupActivity;
import com.zaltator.android.appstore.view.activity.PageActivity;
import com.zaltator.android.appstore.view.activity.ShortcutFolderActivity;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StoreServer;

/** Categories, category app lists, store pages and app lists opened in GroupActivity; pages by link. */
@RunWith(RobolectricTestRunner.class)
public class StoreGroupPagesTest {

    /** The text of a failed or empty load (MainListFragment), which a tap loads again. */
    private static String failed() {
        return RuntimeEnvironment.getApplication().getString(R.string.as_list_load_failed_prompt)
                + RuntimeEnvironment.getApplication().getString(R.string.as_refresh_btn_again);
    }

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
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
    }

    private static Activity group(String type, String title, String... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        intent.putExtra("id", ids);
        return Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
    }

    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static void shows(Activity a, String... texts) throws InterruptedException {
        for (String text : texts) {
            waitUntil(text, () -> findText(screen(a), text) != null);
        }
    }

    @Test
    public void categoryPageListsCategoriesAndOpensASubCategorysApps() throws Exception {
        Activity categories = group("category", "App categories", "C-04");
        shows(categories, "Utilities", "Life and media", "Tools", "Photo");
        clickText(screen(categories), "Tools");
        Intent next = shadowOf(categories).getNextStartedActivity();
        assertEquals("type", next.getStringExtra("type"));
        assertArrayEquals(new String[] {"apps-util", "c-tools"}, next.getStringArrayExtra("id"));

        Activity tools = Robolectric.buildActivity(GroupActivity.class, next).setup().get();
        shows(tools, "Quick Notes", "Book Reader", "Calc Plus");
        assertNull("only the sub-category's apps", findText(screen(tools), "Sky Weather"));
    }

    @Test
    public void gameCategoriesShowTheirSubCategoriesAsTabs() throws Exception {
        Activity games = group("category", "Game categories", "B-05");
        shows(games, "Board and cards", "Action", "Puzzle", "Chess Master", "Card Solitaire");
    }

    @Test
    public void unknownCategoryShowsTheFailedState() throws Exception {
        Activity unknown = group("type", "Nothing", "no-such-category", "no-such-sub");
        shows(unknown, failed());
    }

    @Test
    public void storePageAndEmptyPage() throws Exception {
        shows(group("page", "Games", "B"), "Chess Master", "Sky Runner", "Road Racer");
        // a page without items shows the same state as a failed load, with its retry
        shows(group("page", "Nothing yet", "E"), failed());
    }

    @Test
    public void appListSentByAnotherScreen() throws Exception {
        AppInfo app = new AppInfo();
        app.id = "1003";
        app.pkg = "org.zaltest.chess";
        app.name = "Chess Master";
        ArrayList<AppInfo> apps = new ArrayList<>();
        apps.add(app);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class);
        intent.putExtra("type", "apps");
        intent.putExtra("title", "Picks");
        intent.putExtra("apps", apps);
        Activity a = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        shows(a, "Chess Master");
    }

    @Test
    public void pageOpensByLinkAndShortcutFolderShowsItsScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("appstore://page?PageID=C"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(PageActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        Activity page = Robolectric.buildActivity(PageActivity.class, link).setup().get();
        shows(page, "Quick Notes", "Snap Camera");
        assertNull("page C holds no games", findText(screen(page), "Chess Master"));

        Activity folder = Robolectric.buildActivity(ShortcutFolderActivity.class).setup().get();
        assertNotNull(findText(screen(folder), "App Store"));
    }
}
