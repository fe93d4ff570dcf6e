package com.zaltator.android.appstore.manager;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.http.ResponseHandler;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Loads store pages (GetPage, page by page into AppInfoManager's modules of the page id) and the
 * search data: hot words, most-searched apps and words, suggestions and results (stored under the
 * keyword); keeps the search history. Callbacks run on the main thread; the last argument of
 * reportStatus is true when nothing more is to be loaded.
 */
public class RequestManager extends BaseManager {

    private static final String KEY_HISTORY = "search_history";
    private static final int MAX_HISTORY = 10;

    private static RequestManager instance;

    private volatile String currentKeyword;

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /** Parses a reply in the background, then reports on the main thread. */
    private interface Parser {
        String parse(String content);
    }

    private void request(final String url, final String comp, final String key, final Parser parser,
                         final Runnable onSuccess, final StatusCallback callback) {
        RequestManager2.getInstance().request(url, new ResponseHandler<String>() {
            @Override
            public void onSuccess(final String response) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    final String result = parser.parse(response);
                    final boolean ok = ServerProtocol.TRUE_STRING.equals(result) || "HasModeContent".equals(result);
                    if (ok && onSuccess != null) {
                        onSuccess.run();
                    }
                    mainHandler.post(() -> {
                        if (callback == null) {
                            return;
                        }
                        if (ok) {
                            callback.reportStatus(comp, key, 0, 0, !"HasModeContent".equals(result));
                        } else {
                            callback.reportFailure(comp, key, null, -1, result);
                        }
                    });
                });
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (callback != null) {
                    callback.reportFailure(comp, key, t, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Loads the next page of a store page into the modules under pageId; the first page replaces
     * what was there. reportStatus gets the page number just loaded as its status argument.
     */
    public void requestPage(final String pageId, final StatusCallback callback) {
        final int pageNumber = AppInfoManager.getInstance().getTypePage(pageId);
        String url = ServerProtocol.getInstance().getPageUrl(pageId, pageNumber);
        RequestManager2.getInstance().request(url, new ResponseHandler<String>() {
            @Override
            public void onSuccess(final String response) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    final String result = ServerProtocol.getInstance().parseModuleData(response, pageId, pageNumber == 0);
                    final boolean ok = ServerProtocol.TRUE_STRING.equals(result) || "HasModeContent".equals(result);
                    if (ok) {
                        AppInfoManager.getInstance().addTypePage(pageId, pageNumber + 1);
                    }
                    mainHandler.post(() -> {
                        if (callback == null) {
                            return;
                        }
                        if (ok) {
                            callback.reportStatus("Page", pageId, pageNumber, 0, !"HasModeContent".equals(result));
                        } else {
                            callback.reportFailure("Page", pageId, null, -1, result);
                        }
                    });
                });
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (callback != null) {
                    callback.reportFailure("Page", pageId, t, errorNo, strMsg);
                }
            }
        });
    }

    /** The hot words of a page (all pages when null) into AppInfoManager's hot words. */
    public void requestHotwords(String pageId, StatusCallback callback) {
        request(ServerProtocol.getInstance().getHotwordUrl(pageId), "Hotword", pageId, content -> {
            AppInfoManager.getInstance().getSearchHotwords().clear();
            return ServerProtocol.getInstance().parseHotwords(content);
        }, null, callback);
    }

    /** The most-searched apps and words shown while the search box is empty. */
    public void requestHotData(String from, StatusCallback callback) {
        request(ServerProtocol.getInstance().getMostSearchAppListUrl(from), "HotData", from,
                content -> ServerProtocol.getInstance().parseMostSearch(content), null, callback);
    }

    /** Suggestions for what is typed; a reply for a keyword no longer typed is dropped. */
    public void requestSuggest(final String keyword, final StatusCallback callback) {
        request(ServerProtocol.getInstance().getAssociationUrl(keyword), "Suggest", keyword,
                content -> ServerProtocol.getInstance().parseSuggest(content, keyword), null,
                new StatusCallback() {
                    @Override
                    public void reportStatus(String comp, String key, int status, int progress, boolean explicit) {
                        if (isCurrent(keyword) && callback != null) {
                            callback.reportStatus(comp, key, status, progress, explicit);
                        }
                    }

                    @Override
                    public void reportFailure(String comp, String key, Throwable e, int status, String msg) {
                        if (isCurrent(keyword) && callback != null) {
                            callback.reportFailure(comp, key, e, status, msg);
                        }
                    }
                });
    }

    /** The server's results for a keyword, stored as the app list under that keyword. */
    public void requestServerSearch(final String keyword, StatusCallback callback) {
        request(ServerProtocol.getInstance().getSearchResultUrl(keyword), "Search", keyword,
                content -> ServerProtocol.getInstance().parseResultAppList(content), () -> {
                    AppInfoManager manager = AppInfoManager.getInstance();
                    ArrayList<AppInfo> results = manager.getAppInfos("500");
                    manager.clearAppInfos(keyword);
                    if (results != null) {
                        for (AppInfo app : new ArrayList<>(results)) {
                            manager.addAppInfoNotNotify(keyword, app);
                        }
                    }
                }, callback);
    }

    private boolean isCurrent(String keyword) {
        String current = currentKeyword;
        return current == null || keyword == null || current.trim().equals(keyword.trim());
    }

    public void setCurrentKeyword(String keyword) {
        currentKeyword = keyword;
    }

    /** Searched keywords, newest first. */
    public synchronized ArrayList<String> getHistory() {
        ArrayList<String> history = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(PreferencesCenter.getInstance().getPreferences().getString(KEY_HISTORY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                history.add(arr.getString(i));
            }
        } catch (Exception e) {
            // a damaged list reads as empty
        }
        return history;
    }

    /** Puts the keyword first (once), keeping the newest ten. */
    public synchronized void saveHistory(String keyword) {
        if (TextUtils.isEmpty(keyword) || TextUtils.isEmpty(keyword.trim())) {
            return;
        }
        keyword = keyword.trim();
        ArrayList<String> history = getHistory();
        history.remove(keyword);
        history.add(0, keyword);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        storeHistory(history);
    }

    public synchronized void removeHistory(String keyword) {
        ArrayList<String> history = getHistory();
        if (history.remove(keyword)) {
            storeHistory(history);
        }
    }

    public synchronized void clearHistory() {
        storeHistory(new ArrayList<String>());
    }

    private void storeHistory(ArrayList<String> history) {
        PreferencesCenter.getInstance().getPreferences().edit().putString(KEY_HISTORY, new JSONArray(history).toString()).apply();
    }

    /** Forgets the search screen's state (current keyword, suggestions). */
    public void release() {
        currentKeyword = null;
        AppInfoManager.getInstance().clearSuggest();
    }
}
