/*
 * Shows a country list from CountryCodeUtils through a CountryAdapter, and hands the tapped row
 * back to the caller. When a row is tapped, the activity returns its name and code as extras with
 * RESULT_OK and finishes. Tapping the title COUNT_ENABLED_SEARCH times flips a static search flag
 * in CountryCodeUtils. onCreateOptionsMenu reads that flag, and when it is on, a toolbar
 * SearchView filters the adapter on every text change. The back key and the toolbar back arrow
 * share one rule: if the search view is expanded, collapse it and clear the filter; otherwise
 * leave the screen.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CountryCodeUtils;

public class ChooseCountryActivity extends AppCompatActivity {
    private static final String TAG = "ChooseCountryActivity";
    ListView mListView;
    CountryCodeUtils mCountryCodeUtils;
    CountryAdapter mAdapter;
    private Toolbar mToolBar;
    private TextView mTitle;
    private MenuItem mSearchMenuItem;
    private SearchView mSearchView;
    private ImageView mCloseBtnOfSearch;
    /**
     * Counts title taps since the last toggle; it starts at zero for each new instance of the
     * activity.
     */
    private int mClickCount ;
    static final  int COUNT_ENABLED_SEARCH = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);

        initToolBar();

        mListView = (ListView) findViewById(R.id.listview);
        mCountryCodeUtils = new CountryCodeUtils(this);
        // The adapter is built once from getCountryList(); all later searching goes through
        // mAdapter.getFilter().
        mAdapter = new CountryAdapter(this, mCountryCodeUtils.getCountryList());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"onItemClick position=" + position);
                Intent intent = new Intent();
                // The row is read from mAdapter, the same object the search listeners filter, not
                // from the list passed in at creation.
                CountryItem item = (CountryItem)mAdapter.getItem(position);
                // A caller reading this result must use these two extra keys exactly as written.
                intent.putExtra("country_name", item.getCountry());
                intent.putExtra("couttry_code", item.getCountryCode());
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        mTitle = (TextView)findViewById(R.id.title);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickCount++;
                // Example: the tenth tap flips the flag and resets the counter, so ten more taps
                // flip it back.
                if (mClickCount >= COUNT_ENABLED_SEARCH){
                    CountryCodeUtils.enbaledSearch(!CountryCodeUtils.isEnabledSearch());
                    // The toast asks for a reopen because the search item's visibility is set only
                    // in onCreateOptionsMenu.
                    String toast_text = CountryCodeUtils.isEnabledSearch()?"Search is enabled, please reopen this page" : "Search is disabled, please reopen this page";
                    Toast.makeText(getApplicationContext(), toast_text, Toast.LENGTH_SHORT).show();
                    mClickCount = 0;
                }
            }
        });
    }
    private void initToolBar() {

        mToolBar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolBar);

        setTitle("");

        if (mToolBar != null) {
            mToolBar.setNavigationIcon(R.drawable.back_btn);
            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Note: if no search, pressed back indicator, should do onBackPressed().
                    if (!CountryCodeUtils.isEnabledSearch()){
                        onBackPressed();
                    }else if (!mSearchView.isIconified()){
                        mSearchView.onActionViewCollapsed();
                        mSearchMenuItem.collapseActionView();
                        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                        mAdapter.getFilter().filter("");
                    }else{
                        onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_country, menu);
        // The item is forced to show as an action, then hidden when the flag is off. Flipping the
        // flag later has no effect until the menu is built again.
        menu.findItem(R.id.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mSearchMenuItem = menu.findItem(R.id.search);
        if (!CountryCodeUtils.isEnabledSearch()){
            mSearchMenuItem.setVisible(false);
        }
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        MenuItemCompat.setActionView(mSearchMenuItem, mSearchView);

        // The query field is looked up by its support-library id and recolored only if that lookup
        // finds it.
        EditText editText = (EditText) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        if (null != editText){
            editText.setHintTextColor(Color.WHITE);
            editText.setTextColor(Color.WHITE);
        }
        mCloseBtnOfSearch = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        // Replaces the close button's handling: it acts only when there is text, clears the field
        // and the query, keeps focus, and resets the filter to show everything.
        mCloseBtnOfSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText textView = (EditText) findViewById(R.id.search_src_text);
                if (textView.getText().length() != 0) {
                    textView.setText("");
                    mSearchView.setQuery("", false);
                    textView.requestFocus();
                    mAdapter.getFilter().filter("");
                }
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the search starts with an empty query, so the close button stays
                // disabled until the text listeners see text.
                mCloseBtnOfSearch.setEnabled(false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mCloseBtnOfSearch.setEnabled(query != null && !query.isEmpty());
                mAdapter.getFilter().filter(query);
                // Submitting filters with the final query and drops focus. Returning false leaves
                // the SearchView's default submit handling in place.
                mSearchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters, and an empty string is the same reset value used
                // elsewhere.
                mCloseBtnOfSearch.setEnabled(newText != null && !newText.isEmpty());
                mAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return true;
    }



    @Override
    public void onBackPressed() {
        // When search is disabled, back always leaves. Otherwise the first press collapses an
        // expanded search and clears the filter, and the next press leaves.
        if (!CountryCodeUtils.isEnabledSearch()){
            super.onBackPressed();
        }else if (!mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            mSearchMenuItem.collapseActionView();
            mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mAdapter.getFilter().filter("");
        }else
            super.onBackPressed();
    }

}
