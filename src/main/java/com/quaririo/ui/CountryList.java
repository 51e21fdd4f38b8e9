/*
 * Lets the user pick a country calling code from a sectioned list and returns the choice to the
 * calling activity as result extras. Two adapters hold the same country data. CountryListAdapter
 * shows the full list with section headers and answers jumps from the IndexScrollView, while
 * CountrySearchAdapter holds only the filtered matches. Typing in the search box swaps the
 * ListView between the two through doSearch. mSearchMode records which adapter is attached, so a
 * click reads its item from the right one.
 */
package com.quaririo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;
import com.quaririo.widgets.IndexScrollView;

public class CountryList extends AppCompatActivity implements IndexScrollView.OnScrollChangeListener {

    private Context mContext;
    private AppPrefs mPrefs;
    private ListView mCountryListView;
    private EditText mCountrySearch;
    private IndexScrollView mScrollView;
    private CountryListAdapter mCountryAdapter;
    private CountrySearchAdapter mSearchAdapter;
    private CountryItem    mCountryItem;
    /**
     * Holds the current search text and the last text actually searched. Comparing the two
     * ignoring case keeps the filter from rerunning when only letter case changes.
     */
    private String searchKey;
    private String oldSearchKey;
    /**
     * True while the search adapter is attached. onItemClick uses it to choose which adapter to
     * read, since the same position means different rows in each.
     */
    private boolean mSearchMode;

    /**
     * Replaces the action bar with a custom layout holding a title text and a back button that
     * acts like the system back key. It overloads Activity.setTitle(CharSequence) with a String
     * parameter.
     */
    public void setTitle(String title) {

        LayoutInflater inflater = getLayoutInflater();
        View actionbar = inflater.inflate(R.layout.title_actionbar_text,  null);

        ActionBar actionBar = getSupportActionBar();

        ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ImageButton mBtnBack = (ImageButton)actionbar.findViewById(R.id.imgBtnBack);
        TextView mTitleView = (TextView)actionbar.findViewById(R.id.txtTitle);
        mTitleView.setText(title);

        actionBar.setCustomView(actionbar, actionBarParams);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // setDisplayOptions replaces all earlier display flags with DISPLAY_SHOW_CUSTOM alone, so
        // only the custom view stays shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryList.this.onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.ui_select_country_code));

        setContentView(R.layout.country_list);

        mContext = this;

        mPrefs = new AppPrefs(this);

        mCountryListView    = (ListView)findViewById(R.id.country_list_view);

        mCountrySearch      = (EditText)findViewById(R.id.country_search);
        mScrollView         = (IndexScrollView)findViewById(R.id.indexscrollview);
        mScrollView.setOnScrollChangeListener(this);
        searchKey=""; oldSearchKey=""; mSearchMode = false;
        mCountryItem = null;

        mSearchAdapter = new CountrySearchAdapter(this);
        mCountryAdapter = new CountryListAdapter(this);
        // Each adapter gets its own map from CountryContainer, both built for the locale_select
        // preference. This matches the section keys each adapter picks from the same preference in
        // its constructor.
        mCountryAdapter.setData(CountryContainer.getFullCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
        mSearchAdapter.setData(CountryContainer.getFullCountry(mContext, mPrefs.getPreferenceStringValue("locale_select"), false));
        // The full list is shown first, with search mode off.
        mCountryListView.setAdapter(mCountryAdapter);

        try {
            mCountrySearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        searchKey = mCountrySearch.getText().toString();
                        // Runs the search only when the text differs from the last searched text
                        // ignoring case. For example, changing "kor" to "KOR" does nothing.
                        if (!oldSearchKey.equalsIgnoreCase(searchKey)) {
                            oldSearchKey = searchKey;
                            doSearch();
                        }
                    } catch (Exception ex) {
                        Log.e("ContactsActivity", ex.getMessage(), ex);
                    }
                }
            });
        } catch (Exception e) {

        }

        mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Intent intent = new Intent();
                // Header rows are disabled by CountryListAdapter.isEnabled, so clicks land on
                // country rows. A null item still closes the screen, with RESULT_CANCELED.
                if (mSearchMode) {
                    mCountryItem = (CountryItem)mSearchAdapter.getItem(position);
                } else {
                    mCountryItem = (CountryItem)mCountryAdapter.getItem(position);
                }
                if (mCountryItem != null) {
                    intent.putExtra("COUNTRY_NAME", mCountryItem.getName());
                    intent.putExtra("COUNTRY_CODE", mCountryItem.Code);
                    intent.putExtra("COUNTRY_FLAG", mCountryItem.Flag);
                    // COUNTRY_TIME is the current time in the country's zone, formatted at the
                    // moment of the click.
                    intent.putExtra("COUNTRY_TIME", mCountryItem.getGmtTime(mCountryItem.Gmt));
                    intent.putExtra("COUNTRY_GMT", mCountryItem.Gmt);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                // Finishes in every case, so one tap always closes the picker.
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {

        // The home button maps to back. Every menu item is reported as handled by returning true.
        if (menu_item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        mSearchAdapter = null;
        mCountryAdapter = null;
        super.onDestroy();
    }

    /**
     * Switches the list between the full and the filtered view. Empty text restores the full
     * adapter and shows the index strip. Any other text refills the search adapter's matches and
     * attaches it, hiding the index strip because section jumps only fit the full list. Always
     * returns true.
     */
    private boolean doSearch() {
        if(searchKey.length()==0) {
            mSearchMode = false;
            mScrollView .setVisibility(View.VISIBLE);
            mCountryListView.setAdapter(mCountryAdapter);
            mCountryAdapter.notifyDataSetChanged();
            return true;
        }
        mSearchMode = true;
        mScrollView.setVisibility(View.GONE);
        // Matches are rebuilt before notifying and attaching, so the list never redraws with the
        // previous results.
        mSearchAdapter.getSearchItem(searchKey);
        mSearchAdapter.notifyDataSetChanged();
        mCountryListView.setAdapter(mSearchAdapter);
        return true;
    }

    /**
     * Called by the index strip with a section label, and jumps the list to that section's header
     * row as computed by getSectionPosition. It is ignored while search text is present, when the
     * full list is not attached.
     */
    @Override
    public void onTrigger(String section) {
        if (searchKey.length() == 0) {
            int position = mCountryAdapter.getSectionPosition(section);
            mCountryListView.setSelection(position);
        }
    }
}
