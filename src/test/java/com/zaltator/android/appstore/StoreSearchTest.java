package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.clickText;
import static com.zaltator.android.appstore.StoreTestSupport.findText;
import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.activity.SearchActivity;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SearchHosts;
import stubserver.StoreServer;

/** Searching the store from SearchActivity against the store server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    private SearchActivity search;
    private EditText box;

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
        SearchHosts.start();
    }

    @AfterClass
    public static void stopServer() {
        StoreServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        freshStart();
        PreferencesCenter.getInstance().getPreferences().edit().putBoolean("prompt", true).commit();
        RequestManager.getInstance().clearHistory();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        box = search.findViewById(R.id.zkas_id_search_edit);
    }

    private View screen() {
        return search.getWindow().getDecorView();
    }

    private void shows(String... texts) throws InterruptedException {
        for (String text : texts) {
            waitUntil(text, () -> findText(screen(), text) != null);
        }
    }

    private void submit(String text) {
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void emptyBoxShowsHotWordsAndMostSearchedApps() throws Exception {
        shows("chess", "weather", "camera", "Quick Notes");
    }

    @Test
    public void typingSuggestsAppNames() throws Exception {
        box.setText("sky");
        shows("Sky Weather", "Sky Runner");
        assertNull(findText(screen(), "Chess Master"));
    }

    @Test
    public void searchShowsMatchesKeepsHistoryAndOpensTheDetail() throws Exception {
        submit("chess");
        shows("Chess Master");
        waitUntil("the 360 search asked too", () ->
                SearchHosts.SEARCHES_360.stream().anyMatch(body -> body.contains("\"searchword\":\"chess\"")));
        shows("Chess Master");
        assertEquals(Arrays.asList("chess"), RequestManager.getInstance().getHistory());

        clickText(screen(), "Chess Master");
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1003", detail.getStringExtra("app_id"));

        submit("puzzle");
        shows("Sudoku Daily");
        assertEquals(Arrays.asList("puzzle", "chess"), RequestManager.getInstance().getHistory());
        search.findViewById(R.id.history_clear).performClick();
        assertTrue(RequestManager.getInstance().getHistory().isEmpty());
    }

    @Test
    public void emptyKeywordStartsNoSearchAndNoMatchSaysSo() throws Exception {
        submit("");
        assertTrue("an empty keyword is not searched", RequestManager.getInstance().getHistory().isEmpty());

        submit("xyzzy");
        shows(RuntimeEnvironment.getApplication().getString(R.string.as_search_empty_prompt_text));
    }

    @Test
    public void searchLinkStartsTheSearch() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("appstore://search?q=notes"));
        link.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SearchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        search = Robolectric.buildActivity(SearchActivity.class, link).setup().get();
        shows("Quick Notes");
    }
}
