/*
 * Runs the store's search screen. With an empty box it shows hot apps, hot words and saved
 * history. Typing asks RequestManager for a suggestion. A submitted keyword goes to doSearch,
 * whether it comes from the IME search key, a hot word, a history entry, a suggested word or the
 * launch intent. doSearch fires a server search and an external search at the same time, and
 * showSearchResult merges their answers. Counters inputSeq/searchSeq and textChangeSeq/suggestSeq
 * let callbacks from superseded requests drop themselves. suppressTextChange must be set before
 * any programmatic setText so that the input filter and the text watcher skip that change.
 */
package com.zaltator.android.appstore.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.behavior.SearchTrackStat;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.manager.ActivityTracker;
import com.zaltator.android.appstore.manager.ExtSearchEngine;
import com.zaltator.android.appstore.manager.RequestManager;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.ListH3V3TextItemView;
import com.zaltator.android.appstore.view.ListH4ItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.SuggestWordView;
import com.zaltator.android.appstore.view.WaitingView;
import com.zaltator.android.appstore.view.Availability;
import com.zaltator.android.appstore.view.fragment.MainListFragment;

import java.util.ArrayList;

/**
 * Availability is answered from the list's scroll state. The same instance is the result list's
 * scroll listener, so onScrollStateChanged keeps that state current.
 */
public class SearchActivity extends Activity implements AbsListView.OnScrollListener, Availability {

    private EditText searchEdit;
    private ImageView clearButton;
    private ListView resultList;
    private ImageView backButton;
    private LinearLayout historyContainer;
    private TextView clearHistoryButton;
    private ViewGroup historyTitleContainer;
    private WaitingView waitingView;
    /**
     * One adapter serves both suggestion modules and app results. Each request type replaces the
     * adapter's content when its data arrives.
     */
    private MainListFragment.ListEntry resultAdapter;

    private View.OnClickListener hotWordClickListener;
    private View.OnClickListener historyClickListener;
    // 存放获取到的热词数据
    private ArrayList<String> hotWords = new ArrayList<String>();
    private LayoutInflater inflater;
    private LinearLayout defaultContainer;
    private TextView hotAppsTitle;
    private ListH4ItemView hotAppsView;
    private ListH3V3TextItemView hotWordsView;
    private StatusCallback hotDataCallback;
    private StatusCallback suggestCallback;
    private StatusCallback localSearchCallback;
    private StatusCallback serverSearchCallback;
    /**
     * Holds the textChangeSeq value taken when the latest suggestion request started. A reply is
     * used only while the two still match, so any later text change or search makes it stale.
     */
    private int suggestSeq;
    /**
     * Holds the inputSeq value taken when the latest doSearch started. Any later text change, tap
     * on the clear button or new search bumps inputSeq, and the older search callbacks then return
     * early.
     */
    private int searchSeq;
    private int inputSeq;
    /**
     * Set at the end of onCreate so that onResume reads the launch intent once rather than on
     * every resume.
     */
    private boolean needsIntentHandling;

    /**
     * Only the length of this array is used: showSearchResult treats it as the number of result
     * sources (2) to wait for before the final merge.
     */
    private static String[] searchTypes = new String[]{"SDL", "360"};

    /**
     * The first showHotApps call with apps only sets this flag; exposure reports are sent only on
     * later calls.
     */
    private boolean hotAppsLoaded = false;
    /**
     * One-shot flag set just before a programmatic setText. While it is set, the input filter
     * passes text through unchanged, and the watcher clears it instead of requesting suggestions.
     */
    private boolean suppressTextChange;
    private String fromSource;
    /**
     * Written by the scroll listener and read by isAvailable, so it is volatile so that reads on
     * other threads see the latest value.
     */
    private volatile boolean scrolling;

    /**
     * Counts the sources that have answered the current search. Both success and failure callbacks
     * increment it, and showSearchResult does the final merge when it equals searchTypes.length.
     */
    private int responseCount = 0;

    /**
     * Collects results from whichever source answers first until the second source replies.
     */
    private final ArrayList<AppInfo> pendingResults = new ArrayList<>();
    private int textChangeSeq;
    private String currentKeyword = "";
    /**
     * Set when the server reply has no apps for its word. The merged list is then reordered by how
     * well names match the keyword.
     */
    private boolean serverEmpty = false;

    private TextWatcher textWatcher = new TextWatcher() {
        // Last trimmed text handled, so changes that differ only in surrounding spaces are
        // ignored.
        private String lastText;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.e("SearchActivity", "delong onTextChanged = " + s);
            String text = s.toString().trim();
            // Example: "abc" followed by "abc " both trim to "abc", so nothing is requested. The
            // suppress flag is still cleared so it cannot leak into a later edit.
            if (TextUtils.equals(text, lastText)) {
                Log.e("SearchActivity", "delong miss onTextChanged = " + s);
                suppressTextChange = false;
                return;
            }
            lastText = text;
            // Bumping both counters makes every in-flight search and suggestion callback stale.
            inputSeq++;
            textChangeSeq++;
            boolean empty = false;
            if (!TextUtils.isEmpty(text)) {
                // A programmatic setText from searchWord or onResume lands here. The flag is
                // consumed and no suggestion is requested, because the caller handles the search
                // and the keyword itself.
                if (suppressTextChange) {
                    suppressTextChange = false;
                    return;
                } else {
                    suggestSearch(s.toString());
                }
            } else {
                empty = true;
            }
            // Clearing the box returns to the default panel of hot data and history.
            if (empty) {
                waitingView.setVisibility(View.GONE);
                defaultContainer.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                inputSeq++;
            }
            RequestManager.getInstance().setCurrentKeyword(s+"");
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Uses the untrimmed length, so text made only of spaces still shows the clear button.
            if (s.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.addActivity(this);
        AppStoreUtils.setLightStatusBar(this);
        setContentView(R.layout.zkas_search_activity_layout);
        AppStoreWrapper.getInstance().enablePrompt();
        // The current keyword is shared through RequestManager. It is reset on entry, on clear and
        // on destroy, and set again whenever the box text changes.
        RequestManager.getInstance().setCurrentKeyword(null);
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        Log.e("SearchActivity", "search from " + fromSource);

        backButton = (ImageView) findViewById(R.id.search_back_btn);
        resultList = (ListView) findViewById(R.id.zkas_id_search_result_list);
        waitingView = (WaitingView) findViewById(R.id.zkas_id_search_wait_view);
        searchEdit = (EditText) findViewById(R.id.zkas_id_search_edit);
        clearButton = (ImageView) findViewById(R.id.search_clear);
        clearButton.setVisibility(View.INVISIBLE);

        clearHistoryButton = (TextView) findViewById(R.id.history_clear);
        historyTitleContainer = (ViewGroup) findViewById(R.id.history_title_container);
        historyTitleContainer.setVisibility(View.GONE);

        defaultContainer = (LinearLayout) findViewById(R.id.default_container);
        hotWordsView = (ListH3V3TextItemView) findViewById(R.id.h3v3_hotwords_container);

        hotAppsView = (ListH4ItemView) findViewById(R.id.h4_hotapps_container);
        hotAppsView.setFrom("29");
        historyContainer = (LinearLayout) findViewById(R.id.history_container);

        hotAppsTitle = (TextView) findViewById(R.id.hotapps_title);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadHotData();
        loadHistory();

        resultAdapter = new MainListFragment.ListEntry();
        resultAdapter.setActivity(this);
        resultAdapter.setFrom("29");
        resultAdapter.setOnAppItemClickListener(new ListMainItemView.OnAppItemClickListener() {
            @Override
            public void onAppItemClick(AppInfo appInfo) {
                Intent intent = new Intent(SearchActivity.this, AppDetailActivity.class);
                intent.putExtra("app_id", appInfo.id);
                intent.putExtra("id", appInfo.pkg);
                intent.putExtra("from_search", true);
                // Marks the app as bound when it carries a bindId or when its id is one the
                // external search engine reports as known.
                intent.putExtra("from_bind", !TextUtils.isEmpty(appInfo.bindId) || (!TextUtils.isEmpty(appInfo.id) && ExtSearchEngine.containsId(appInfo.id)) ? true : false);
                intent.putExtra("app_source", appInfo.source);
                startActivity(intent);
            }
        });
        resultAdapter.setOnWordClickListener(new SuggestWordView.OnWordClickListener() {
            @Override
            public void onWordClick(String word) {
                searchWord(word);
            }
        });
        resultList.setAdapter(resultAdapter);
        resultList.setOnScrollListener(this);
        resultList.setDivider(null);
        // Touching the result list or the scroll view hides the keyboard. Returning false lets
        // scrolling and item clicks go on as usual.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        };

        resultList.setOnTouchListener(touchListener);
        findViewById(R.id.search_scroll_view).setOnTouchListener(touchListener);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action with non-empty text starts a search. Returning false
                // leaves the editor's default action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchEdit.getText().toString();
                    if (key != null && key.length() > 0) {
                        hideKeyboard();
                        doSearch(key);
                    }
                }
                return false;
            }

        });

        setInputFilter(searchEdit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        // The setText("") call drives the watcher's empty branch. The bump of inputSeq here also
        // makes any running search drop its replies.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
                RequestManager.getInstance().setCurrentKeyword(null);
                defaultContainer.setVisibility(View.VISIBLE);
                showKeyboard();
                waitingView.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                inputSeq++;
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestManager.getInstance().clearHistory();
                historyTitleContainer.setVisibility(View.GONE);
                historyContainer.removeAllViews();
                historyContainer.setVisibility(View.GONE);
            }
        });

        needsIntentHandling = true;
    }

    private String parseSearchQuery(Intent intent) {
        // Reads the "q" query parameter of the intent's data URI. It returns null when there is no
        // URI or no parameter, and returns "" for values starting with "pname:". Callers test the
        // result with TextUtils.isEmpty, so both cases mean no keyword. Example: "pname:com.x"
        // gives "".
        Uri uri = intent.getData();
        String searchKey = null;
        if (uri != null) {
            searchKey = uri.getQueryParameter("q");
        }

        if (!TextUtils.isEmpty(searchKey)) {
            if (searchKey.startsWith("pname:")) {
                Log.e("SearchActivity", "search package name : " + searchKey);
                return "";
            }
        }
        Log.e("SearchActivity", "URI_DATA : " + uri + ", q : " + searchKey);
        return searchKey;
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive guards against calling hideSoftInputFromWindow when no input method is active.
        if (im != null && im.isActive() && searchEdit != null) {
            im.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        // Focus is requested and the keyboard shown 200 ms later on the main thread, not at once.
        AppStoreUtils.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null && searchEdit != null) {
                    searchEdit.requestFocus();
                    im.showSoftInput(searchEdit, 0);
                }
            }
        }, 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.onResume(this);
        // The "keyword" extra takes priority over the URI query. Only a URI keyword schedules
        // doSearch 200 ms later. In both cases the box is filled with suppressTextChange set, so
        // no suggestion request fires, and the whole text is selected.
        if (needsIntentHandling) {
            needsIntentHandling = false;
            Intent intent = this.getIntent();
            String keyword = intent.getStringExtra("keyword");
            if (TextUtils.isEmpty(keyword)) {
                keyword = parseSearchQuery(intent);
                if (!TextUtils.isEmpty(keyword)) {
                    final String q = keyword;
                    AppStoreUtils.postToMainThreadDelayed(() -> doSearch(q), 200);
                }
            }
            if (!TextUtils.isEmpty(keyword)) {
                searchEdit.requestFocus();
                suppressTextChange = true;
                searchEdit.setText(keyword);
                RequestManager.getInstance().setCurrentKeyword(keyword);
                searchEdit.setSelection(0, keyword.length());
                clearButton.setVisibility(View.VISIBLE);
            }
            showKeyboard();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The watcher is removed first so that later changes to the box after destroy cannot start
        // requests.
        searchEdit.removeTextChangedListener(textWatcher);
        hideKeyboard();
        RequestManager.getInstance().setCurrentKeyword(null);
        ActivityTracker.removeActivity(this);
        RequestManager.getInstance().release();
    }

    private void loadHotData() {
        // The callback is created once and reused on later loads. Both methods read from
        // AppInfoManager, which the request fills, and return early if the activity is already
        // destroyed.
        if (hotDataCallback == null) {
            hotDataCallback = new StatusCallback() {

                @Override
                public void reportStatus(String dataType, String r, int id, int status, boolean isCache) {
                    if (SearchActivity.this.isDestroyed()) {
                        return;
                    }
                    if (!AppInfoManager.getInstance().getMostSearcApps().isEmpty()) {
                        hotAppsView.setVisibility(View.VISIBLE);
                        hotAppsTitle.setVisibility(View.VISIBLE);
                        showHotApps();
                    } else {
                        hotAppsView.setVisibility(View.GONE);
                        hotAppsTitle.setVisibility(View.GONE);
                    }
                    if (!AppInfoManager.getInstance().getMostSearchWords().isEmpty()) {
                        hotWordsView.setVisibility(View.VISIBLE);
                        showHotWords();
                    } else {
                        hotWordsView.setVisibility(View.GONE);
                    }
                }

				@Override
				public void reportFailure(String dataType, String r, Throwable e, int id, String message) {
                    if (SearchActivity.this.isDestroyed()) {
                        return;
                    }
					// On failure both hot sections are hidden rather than left showing stale or
					// empty views.
					hotAppsView.setVisibility(View.GONE);
					hotAppsTitle.setVisibility(View.GONE);
					hotWordsView.setVisibility(View.GONE);
				}
			};
		}
		RequestManager.getInstance().requestHotData(fromSource, hotDataCallback);
	}

	private void showHotApps() {
		ArrayList<AppInfo> hotApps = filterHotApps(AppInfoManager.getInstance().getMostSearcApps());
		hotAppsView.setAppInfos(hotApps);

		if (hotApps != null && !hotApps.isEmpty() && hotAppsLoaded) {
			// At most the first four hot apps are reported. SearchTrackStat gets only apps whose
			// source is "UC" and whose id is not "-1", while DataCollectHelper gets each of the
			// four.
			for (int i = 0; i < 4 && i < hotApps.size(); i++) {
				AppInfo app = hotApps.get(i);
                if (app != null && "UC".equals(app.source) && !"-1".equals(app.id)) {
                    SearchTrackStat.getInstance().reportAppShow(app);
				}
                DataCollectHelper.reportExplodeApp(app, "29", null);
			}
		} else {
			hotAppsLoaded = true;
		}
	}

    /**
     * Lists of four or fewer are returned as they are. Longer lists always yield exactly four
     * apps. Apps with flag 0 are taken in order, and once the apps left plus those chosen equals
     * four, all remaining apps are appended. Example, flags [1,0,1,1,0,0]: index 1 is kept, and at
     * index 3 the sum 3+1 reaches 4, so the result is apps 1,3,4,5.
     */
    private ArrayList<AppInfo> filterHotApps(ArrayList<AppInfo> appInfos) {
        Log.i("SearchManager", " HotAppDataFilter app list size:" + appInfos.size());
        ArrayList<AppInfo> filterList = new ArrayList<AppInfo>();
        if (appInfos == null || appInfos.size() <= 4) {
            return appInfos;
        }

        for (int i = 0; i < appInfos.size(); i++) {
            if (appInfos.size() - i + filterList.size() == 4) {
                for (int j = i; j < appInfos.size(); j++) {
                    filterList.add(appInfos.get(j));
                }
                break;
            }

            if (filterList.size() == 4) {
                break;
            }

            if (appInfos.get(i).flag == 0) {
                Log.i("SearchManager", " HotAppDataFilter app:" + appInfos.get(i).toJSONString());
                filterList.add(appInfos.get(i));
            }
        }
        return filterList;
    }

    private void showHotWords() {
		if (hotWordClickListener == null) {
			hotWordClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof TextView) {
						String searchWord = ((TextView) v).getText().toString();
                        searchWord(searchWord);
					}
				}
			};
		}
		// This local shadows the field of the same name. The field is refilled as a copy and
		// handed to the view.
		ArrayList<String> hotWords = AppInfoManager.getInstance().getMostSearchWords();
		if (hotWords != null && hotWords.size() > 0) {
			this.hotWords.clear();
			for (String hotWord : hotWords) {
				this.hotWords.add(hotWord);
			}
			hotWordsView.setHotWords(this.hotWords);
			hotWordsView.setOnClickListener(hotWordClickListener);
		}
	}

    private void searchWord(String word) {
        // The flag must be set before setText so that the filter accepts the word as is and the
        // watcher does not request suggestions. doSearch then runs directly.
        suppressTextChange = true;
        searchEdit.setText(word);
        RequestManager.getInstance().setCurrentKeyword(word);
        searchEdit.setSelection(0, searchEdit.length());
        Log.e("SearchActivity", "delong addTextChangedListener");
        clearButton.setVisibility(View.VISIBLE);
        doSearch(word);
    }

	private void loadHistory() {
		// One listener serves both parts of each history row and tells them apart by view id. The
		// delete button carries its keyword in its tag.
		if (historyClickListener == null) {
			historyClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.history_word) {
						String searchWord = ((TextView) v).getText().toString();
                        searchWord(searchWord);
					} else if (id == R.id.delete_view) {
						String key = (String) v.getTag();
						SearchActivity.this.removeHistory(key);
					}
				}
			};
		}

		ArrayList<String> history = RequestManager.getInstance().getHistory();
		if (history.size() == 0) {
			historyTitleContainer.setVisibility(View.GONE);
			historyContainer.removeAllViews();
			historyContainer.setVisibility(View.GONE);
		} else {
			historyTitleContainer.setVisibility(View.VISIBLE);
			historyContainer.setVisibility(View.VISIBLE);
			// The container is rebuilt from scratch each time, so repeated calls after saves or
			// removals do not duplicate rows. Only the first row shows its top divider.
			historyContainer.removeAllViews();
			boolean first = true;
			for (String key : history) {
				addHistoryItem(key, historyContainer, first);
				if (first) {
					first = false;
				}
			}
		}
	}

	private void addHistoryItem(String key, ViewGroup container, boolean firstItem) {
		// The row is inflated with attachToRoot false so that the container's layout params apply.
		// It is then added explicitly at the end.
		RelativeLayout historyItem = (RelativeLayout) inflater.inflate(R.layout.as_search_history_item_layout, container, false);
		TextView historyWord = (TextView) historyItem.findViewById(R.id.history_word);
        View divider = historyItem.findViewById(R.id.history_top_divider);
        View deleteButton = historyItem.findViewById(R.id.delete_view);
        deleteButton.setTag(key);
        deleteButton.setOnClickListener(historyClickListener);
        divider.setVisibility(firstItem ? View.VISIBLE : View.GONE);
		historyWord.setText(key);
        historyWord.setOnClickListener(historyClickListener);

        container.addView(historyItem);
	}

	private void removeHistory(String keyword) {
		// The stored history is updated first, and the list is then redrawn from RequestManager's
		// copy.
		RequestManager.getInstance().removeHistory(keyword);
		loadHistory();
	}

	private void doSearch(String key) {
        // This starts a new search round. Equal searchSeq and inputSeq make this round current,
        // and the textChangeSeq bump drops any pending suggestion reply.
        searchSeq = inputSeq = inputSeq + 1;
        textChangeSeq++;
        currentKeyword = key;
        serverEmpty = false;
        pendingResults.clear();
        final long startTime = System.currentTimeMillis();
        // New callbacks are built for each search, each holding this search's startTime for the
        // timing logs.
        serverSearchCallback = new StatusCallback() {
            @Override
            public void reportStatus(String dataType, String searchWord, int id, int status, boolean isCache) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (searchSeq != inputSeq) {
                    return;
                }
                responseCount++;
                // No cached apps for the server's word marks the server as empty, which later
                // triggers sortResults during the final merge.
                if (AppInfoManager.getInstance().getAppInfos(searchWord) == null || AppInfoManager.getInstance().getAppInfos(searchWord).size() == 0) {
                    serverEmpty = true;
                }
                showSearchResult(searchWord, false);
                Log.e("SearchActivity", "ServerSearch Consume : " + (System.currentTimeMillis() - startTime) + "ms");
            }

            @Override
            public void reportFailure(String dataType, String searchWord, Throwable e, int id, String message) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (searchSeq != inputSeq) {
                    return;
                }
                // A failure counts as a response, so the other source can still complete the merge
                // when it answers.
                responseCount++;
                String error = getString(R.string.as_search_failed_prompt_text);
                waitingView.showError(error);
            }
        };
        localSearchCallback = new StatusCallback() {
            @Override
            public void reportStatus(String dataType, String searchWord, int id, int status, boolean isCache) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (searchSeq != inputSeq) {
                    return;
                }
                // If the external source answers before the server, it is shown only after 400 ms.
                // That delayed step checks again that the activity is alive and the round is
                // current, then counts the response and merges.
                if (responseCount == 0) {
                    final int round = searchSeq;
                    AppStoreUtils.postToMainThreadDelayed(() -> {
                        if (SearchActivity.this.isDestroyed() || round != inputSeq) {
                            return;
                        }
                        responseCount++;
                        showSearchResult(searchWord, true);
                    }, 400);
                } else {
                    responseCount++;
                    showSearchResult(searchWord, true);
                }
                Log.e("SearchActivity", "360Search Consume : " + (System.currentTimeMillis() - startTime) + "ms");
            }

            @Override
            public void reportFailure(String dataType, String searchWord, Throwable e, int id, String message) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (searchSeq != inputSeq) {
                    return;
                }
                responseCount++;
                String error = getString(R.string.as_search_failed_prompt_text);
                waitingView.showError(error);
            }
        };
        RequestManager.getInstance().requestServerSearch(key, serverSearchCallback);
        ExtSearchEngine.getInstance().searchExternal(key, localSearchCallback);
        // responseCount is reset only after both requests are issued. From then on it rises once
        // per callback.
        responseCount = 0;
        defaultContainer.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        String prompt = getString(R.string.as_search_progress_prompt_text);
        waitingView.showMessage(prompt);
        // The keyword is saved, and history is reloaded so it appears at once in the hidden
        // default panel.
        RequestManager.getInstance().saveHistory(key);
        loadHistory();

        hideKeyboard();
    }

	private void suggestSearch(String key) {
		// Bumps textChangeSeq and records it. A later keystroke or search moves textChangeSeq past
		// suggestSeq, and this reply is then ignored.
		textChangeSeq = suggestSeq = textChangeSeq + 1;
		suggestCallback = new StatusCallback() {

            @Override
            public void reportStatus(String dataType, String r, int id, int status, boolean isCache) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (textChangeSeq != suggestSeq) {
                    return;
                }
                showSuggestions();
            }

            @Override
            public void reportFailure(String dataType, String r, Throwable e, int id, String message) {
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if (textChangeSeq != suggestSeq) {
                    return;
                }
                Log.e("SearchActivity", "suggest keyword failed");
                waitingView.showError(getString(R.string.as_search_empty_prompt_text));
            }
        };
        defaultContainer.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        String prompt = getString(R.string.as_search_progress_prompt_text);
        waitingView.showMessage(prompt);
        RequestManager.getInstance().requestSuggest(key, suggestCallback);
    }

    private void showSuggestions() {
        // The single suggestion module from AppInfoManager is wrapped in a one-element list for
        // the adapter, tagged "501".
        ArrayList<BaseModule> suggestions = new ArrayList<>(1);
        suggestions.add(AppInfoManager.getInstance().getSuggest());
        if (suggestions == null || suggestions.size() <= 0) {
            waitingView.showError(getString(R.string.as_search_empty_prompt_text));
        } else {
            resultAdapter.setSuggestions(suggestions , "501");
            waitingView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first reply is merged into pendingResults and shown at once if it has results. When
     * responseCount reaches two, the lists are combined with server results first, whichever
     * source came last. The combined list is re-sorted if the server was empty, and the state is
     * reset. Example: server [A,B] and external [B',C], where B' shares B's package, give [A,B,C].
     */
    private void showSearchResult(String dataType, boolean merge) {
        ArrayList<AppInfo> searchResult = AppInfoManager.getInstance().getAppInfos(dataType);
        Log.e("SearchActivity", "loadSearchResult : dataType = " + dataType + ", resultCount = " + (searchResult == null ? 0 : searchResult.size()));

        final int dataCount = searchTypes.length;
        // 并发请求，处理数据返回顺序
        boolean display = false;
        // The empty-results message is shown only on this final pass. An empty first reply leaves
        // the waiting view untouched.
        if (responseCount == dataCount) {
            if (searchResult != null) {
                if (merge) {
                    mergeResults(pendingResults, searchResult);
                } else {
                    // When the server answers last, its own list receives the pending external
                    // items. It then becomes the pending content, so server order stays first.
                    mergeResults(searchResult, pendingResults);
                    pendingResults.clear();
                    pendingResults.addAll(searchResult);
                }
            }
            searchResult = new ArrayList<>();
            searchResult.addAll(pendingResults);
            // 服务端无结果时，按关键词匹配度重排
            if (serverEmpty) {
                sortResults(searchResult);
            }
            serverEmpty = false;
            pendingResults.clear();
            responseCount = 0;
            display = true;
        } else {
            if (searchResult != null) {
                mergeResults(pendingResults, searchResult);
            }
        }
        if (searchResult != null && searchResult.size() > 0) {
            resultAdapter.setAppInfos(searchResult);
            waitingView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        } else if (display) {
            waitingView.setVisibility(View.VISIBLE);
            waitingView.showError(getString(R.string.as_search_empty_prompt_text));
        }
    }

    /**
     * Appends to the first list each item of the second whose trimmed package and trimmed name
     * both differ from every item already there. Items matched on either field are dropped, and
     * null lists leave everything unchanged. An exception is logged, and items appended before it
     * stay.
     */
    private void mergeResults(ArrayList<AppInfo> appResultList, ArrayList<AppInfo> searchResult) {
        boolean exists;
        if (appResultList == null || searchResult == null) {
            return;
        }
        try {
            for (int i = 0; i < searchResult.size(); i++) {
                AppInfo appInfo = searchResult.get(i);
                exists = false;
                for (int j = 0; j < appResultList.size(); j++) {
                    boolean predicateValue = appResultList.get(j).pkg != null && appInfo.pkg != null && appResultList.get(j).pkg.trim().equals(appInfo.pkg.trim());
                    boolean nameEquals = appResultList.get(j).name != null && appInfo.name != null && appResultList.get(j).name.trim().equals(appInfo.name.trim());
                    if (predicateValue || nameEquals) {
                        exists = true;
                        break;
                    }
                }
                if (exists == false) {
                    appResultList.add(appInfo);
                }
            }
        } catch (Exception e) {
            Log.e("SearchActivity", "SearchActivity", e);
        }

    }

    /**
     * Works on lowercase names with spaces, hyphens and underscores removed. Each name containing
     * the keyword is moved to index 0, so later matches end up ahead of earlier ones. The last
     * exact match is put first of all. Example, keyword "we chat" against ["Wechat
     * Lite","Tool","WeChat"]: the result is ["WeChat","Wechat Lite","Tool"].
     */
    private void sortResults(ArrayList<AppInfo> extResultList) {
        if (extResultList == null || extResultList.size() == 0 || "".equals(currentKeyword)) {
            return;
        }
        Log.i("SearchActivity", "sortExtSearchResult!");
        AppInfo maxExtResult = null;
        for (int i = 0; i < extResultList.size(); i++) {
            AppInfo appInfo = extResultList.get(i);
            String appName = normalizeKeyword(appInfo.name.toLowerCase());
            String keyword = normalizeKeyword(currentKeyword.toLowerCase());
            if (appName.equals(keyword)) {
                maxExtResult = appInfo;
            } else if (appName.contains(keyword)) {
                extResultList.remove(appInfo);
                extResultList.add(0, appInfo);
            }
        }
        if (maxExtResult != null) {
            extResultList.remove(maxExtResult);
            extResultList.add(0, maxExtResult);
        }
    }

    /**
     * Example: "We-Chat_ 2" becomes "WeChat2". The same rule is applied to both names and keyword
     * so they compare equally.
     */
    private String normalizeKeyword(String keyword) {
        return keyword.replace(" ", "")
                .replace("-", "")
                .replace("_", "");
    }

    private void setInputFilter(EditText edit) {
		// setFilters replaces any filters already on the EditText, so this is its only filter.
		InputFilter inputFilter = createInputFilter();
		edit.setFilters(new InputFilter[] { inputFilter });
	}

	private InputFilter createInputFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Text set by the code itself (searchWord, onResume) bypasses the character check.
                if (suppressTextChange) {
                    return source;
                }
				StringBuffer sb = new StringBuffer();
				char tempChar;
				for (int i = start; i < end; i++) {
					tempChar = source.charAt(i);
					// 不允许输入的特殊符号
					if (!isAllowedChar(tempChar)) {
						// A toast is shown for each rejected character. The accepted ones are
						// rebuilt into a new sequence that replaces the typed input.
						Toast.makeText(SearchActivity.this, R.string.prohibit_emoji, Toast.LENGTH_LONG).show();
						i++;
					} else {
						sb.append(tempChar);
					}
				}

				// For styled input, spans are copied onto the rebuilt text so formatting such as
				// IME composing spans is kept.
				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(sb);
					try {
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					return sp;
				} else {
					return sb;
				}
			}

		};
	}

    @Override
    public boolean isAvailable() {
        Log.d("scroll", " isScrolling=" + scrolling);
        return scrolling;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle, whether touch scroll or fling, counts as scrolling.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            scrolling = true;
        } else {
            scrolling = false;
        }
        Log.d("scroll", " onScrollStateChanged isScrolling=" + scrolling);
    }

    private boolean isAllowedChar(char tempChar) {
		// Accepts NUL, tab, LF, CR and BMP characters outside the surrogate block and
		// 0xFFFE/0xFFFF. Every surrogate half is rejected, so characters beyond the BMP, such as
		// most emoji, are filtered out. Other control characters below 0x20 are rejected too.
		return tempChar == 0x0 || tempChar == '\t' || tempChar == '\n' || tempChar == '\r'
				|| (tempChar >= 0x20 && tempChar <= 0xD7FF) || (tempChar >= 0xE000 && tempChar <= 0xFFFD)
				|| (tempChar >= 0x10000 && tempChar <= 0x10FFFF);
	}

}
