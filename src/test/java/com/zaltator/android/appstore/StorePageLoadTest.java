package com.zaltator.android.appstore;

import static com.zaltator.android.appstore.StoreTestSupport.freshStart;
import static com.zaltator.android.appstore.StoreTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.BaseModule;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StoreServer;

/** Store pages loaded from the store server replacement through RequestManager and ServerProtocol. */
@RunWith(RobolectricTestRunner.class)
public class StorePageLoadTest {

    /** What one load reported. */
    static class Result implements StatusCallback {
        boolean done;
        boolean failed;
        boolean noMore;
        String message;
        Throwable error;

        @Override
        public void reportStatus(String compName, String eventKey, int status, int progress, boolean explicit) {
            done = true;
            noMore = explicit;
        }

        @Override
        public void reportFailure(String compName, String eventKey, Throwable e, int status, String msg) {
            done = true;
            failed = true;
            message = msg;
            error = e;
        }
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
    }

    private static Result load(String pageId) throws InterruptedException {
        Result r = new Result();
        RequestManager.getInstance().requestPage(pageId, r);
        waitUntil("page " + pageId, () -> r.done);
        return r;
    }

    private static int moduleCount(String pageId) {
        ArrayList<BaseModule> modules = AppInfoManager.getInstance().getModules(pageId);
        return modules == null ? 0 : modules.size();
    }

    @Test
    public void homePageHoldsTheCatalogAppsAndGroups() throws Exception {
        Result r = load("A");
        assertFalse(r.message, r.failed);
        assertTrue("one page holds the whole home page", r.noMore);
        ArrayList<BaseModule> modules = AppInfoManager.getInstance().getModules("A");
        AppInfo first = null;
        for (int i = modules.size() - 1; i >= 0; i--) {
            first = modules.get(i) instanceof AppInfo ? (AppInfo) modules.get(i) : first;
        }
        assertEquals("Quick Notes", first.name);
        assertEquals("org.zaltest.notes", first.pkg);
        assertNotNull("the app is known by package afterwards", AppInfoManager.getInstance().getAppInfo("org.zaltest.notes"));
        boolean group = false;
        for (BaseModule m : modules) {
            if (m instanceof AppSection) {
                group = true;
                assertEquals("Editor's picks", ((AppSection) m).title);
                assertEquals(4, ((AppSection) m).apps.size());
            }
        }
        assertTrue("the group module is there", group);
    }

    @Test
    public void longPageLoadsPageByPageAndAFirstPageReplaces() throws Exception {
        Result first = load("T-01");
        assertFalse(first.noMore);
        assertEquals(10, moduleCount("T-01"));
        Result second = load("T-01");
        assertTrue(second.noMore);
        assertEquals(12, moduleCount("T-01"));
        // a refresh starts from the first page again and replaces what was shown
        AppInfoManager.getInstance().addTypePage("T-01", 0);
        load("T-01");
        assertEquals(10, moduleCount("T-01"));
    }

    @Test
    public void unknownPageReportsTheServersMessage() throws Exception {
        Result unknown = load("ZZ");
        assertTrue(unknown.failed);
        assertEquals("Unknown page ZZ", unknown.message);
        assertEquals(0, moduleCount("ZZ"));
    }

    @Test
    public void hotwordsComeFromTheServerOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            Result r = new Result();
            RequestManager.getInstance().requestHotwords("A", r);
            waitUntil("hot words", () -> r.done);
        }
        assertEquals(3, AppInfoManager.getInstance().getSearchHotwords().size());
        assertEquals("chess", AppInfoManager.getInstance().getSearchHotwords().get(0).hotword);
    }
}
