/*
 * Presents the full country map as one flat list in which every non-empty section contributes a
 * header row followed by its countries. Sections are walked by a counter, not by map iteration.
 * Index i maps to the i-th entry of the Hangul or English section array, chosen by the
 * locale_select preference, and the last index maps to the catch-all key. getCount, getItem,
 * getView, getItemViewType and getSectionPosition all repeat this walk. They must keep the same
 * key order and the same header-plus-items arithmetic for positions to line up.
 */
package com.quaririo.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.EnglishUtils;
import com.quaririo.utils.HangulUtils;

import java.util.ArrayList;
import java.util.Map;

public class CountryListAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares one map. The constructor resets it to null, so setData must
     * follow each construction.
     */
    private static Map<String, ArrayList<CountryItem>> mCountryItemList;

    private String mLocale;

    private static final int TYPE_SECTION_HEADER = 0;

    private Context mContext;

    private AppPrefs mPrefs;
    private Resources mResources;

    /**
     * Header row views, added in the same order as the section keys so that header index i matches
     * section index i in getView.
     */
    private ArrayAdapter<String> mHeaders;

    public CountryListAdapter(Context context) {
        super();

        mContext       = context;
        mResources   = context.getResources();
        mHeaders  = new ArrayAdapter<>(mContext, R.layout.contacts_list_header);

        mPrefs = new AppPrefs(mContext);

        int idx;
        mLocale = mPrefs.getPreferenceStringValue("locale_select");
        mCountryItemList = null;
        // For the 한국어 locale the headers are each Hangul initial and then 기타. Otherwise they are
        // each English initial and then #. These are the same catch-all keys used for the last
        // section in every walk below.
        if (mLocale.equalsIgnoreCase("한국어")) {
            for (idx=0; idx<HangulUtils.INITIAL_HANGUL_SECTION.length; ++idx) {
                mHeaders.add(HangulUtils.INITIAL_HANGUL_SECTION[idx]);
            }
            mHeaders.add("기타");
        } else {
            for (idx=0; idx<EnglishUtils.INITIAL_ENGLISH_SECTION.length; ++idx) {
                mHeaders.add(EnglishUtils.INITIAL_ENGLISH_SECTION[idx]);
            }
            mHeaders.add("#");
        }
    }

    /**
     * A null map is ignored and the previous data is kept.
     */
    public void setData(Map<String, ArrayList<CountryItem>> data) {

        if (data == null) {
            return;
        }
        mCountryItemList = data;
    }

    /**
     * Returns the flat position of the header row of the section whose key equals search, ignoring
     * case. Empty or missing sections are skipped and add no rows. Example: A has 3 countries, B
     * is empty and C has 2, so searching C gives 0 + (3 + 1) = 4.
     */
    public int getSectionPosition(String search) {

        if (mCountryItemList == null) {
            return 0;
        }

        String key;
        int position = 0;
        // The map size bounds the walk, so the map is expected to hold one entry per section array
        // element plus one for the catch-all key.
        for (int index = 0; index < mCountryItemList.size(); ++index) {
            if (mLocale.equalsIgnoreCase("한국어")) {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "기타";
                } else {
                    key = HangulUtils.INITIAL_HANGUL_SECTION[index];
                }
            } else {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "#";
                } else {
                    key = EnglishUtils.INITIAL_ENGLISH_SECTION[index];
                }
            }
            ArrayList<CountryItem> itemList = mCountryItemList.get(key);
            if (itemList != null && itemList.size() > 0) {
                if (key.equalsIgnoreCase(search)) {
                    return position;
                }
                position += (itemList.size() + 1);
            }
        }
        return position;
    }

    /**
     * Sums one header plus the items for each non-empty section. With A of 3 countries and C of 2,
     * the count is (3 + 1) + (2 + 1) = 7.
     */
    @Override
    public int getCount() {

        if (mCountryItemList == null) {
            return 0;
        }

        int count = 0;
        String key;
        ArrayList<CountryItem> itemList;
        for (int index = 0; index < mCountryItemList.size(); ++index) {
            if (mLocale.equalsIgnoreCase("한국어")) {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "기타";
                } else {
                    key = HangulUtils.INITIAL_HANGUL_SECTION[index];
                }
            } else {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "#";
                } else {
                    key = EnglishUtils.INITIAL_ENGLISH_SECTION[index];
                }
            }
            itemList = mCountryItemList.get(key);
            if (itemList != null && itemList.size() > 0) {
                count += (itemList.size() + 1);
            }
        }
        return count;
    }

    /**
     * Maps a flat position back to a country by subtracting each earlier section's
     * header-plus-items size. A header position returns null. Example with A of 3 and C of 2:
     * position 5 is past A's rows 0 to 3, so it becomes 5 - 4 = 1 in C and returns C's first
     * country.
     */
    @Override
    public Object getItem(int position) {

        if (mCountryItemList == null) {
            return null;
        }

        String key;
        ArrayList<CountryItem> itemList;
        for (int index = 0; index < mCountryItemList.size(); ++index) {
            if (mLocale.equalsIgnoreCase("한국어")) {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "기타";
                } else {
                    key = HangulUtils.INITIAL_HANGUL_SECTION[index];
                }
            } else {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "#";
                } else {
                    key = EnglishUtils.INITIAL_ENGLISH_SECTION[index];
                }
            }
            itemList = mCountryItemList.get(key);
            if (itemList != null && itemList.size() > 0) {
                // Within the current section, 0 is the header and 1 to size are the countries.
                if (position <= itemList.size()) {
                    if (position == 0) return null;
                    return (CountryItem)itemList.get(position - 1);
                }
                position -= (itemList.size() + 1);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the row for a flat position using the same walk. Header rows come from mHeaders at
     * the section index, and country rows reuse convertView when one is given.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (mCountryItemList == null) {
            return null;
        }

        String key;
        CountryItem item;
        CountryListView view;
        ArrayList<CountryItem> itemList;
        for (int index = 0; index < mCountryItemList.size(); ++index) {
            if (mLocale.equalsIgnoreCase("한국어")) {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "기타";
                } else {
                    key = HangulUtils.INITIAL_HANGUL_SECTION[index];
                }
            } else {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "#";
                } else {
                    key = EnglishUtils.INITIAL_ENGLISH_SECTION[index];
                }
            }
            itemList = mCountryItemList.get(key);
            if (itemList != null && itemList.size() > 0) {
                if (position <= itemList.size()) {
                    if (position == 0) return mHeaders.getView(index, convertView, parent);
                    item =  itemList.get(position - 1);
                    if (convertView == null) {
                        view = new CountryListView(mContext, item);
                    } else {
                        // The cast holds because getItemViewType gives country rows type 1, so the
                        // ListView only recycles country views into country positions.
                        view = (CountryListView) convertView;
                    }
                    // A recycled view still shows its previous country, so every shown field is
                    // reset from item here.
                    if (item != null) {
                        view.setFlagIcon(mResources.getIdentifier(item.Flag, "drawable", mContext.getPackageName()));
                        view.setText(0, item.getName());
                        view.setText(1, item.Code);
                        view.setGmtTime(item.Gmt);
                        view.setFreeCall(item.FreeWired, item.FreeMobile);
                    }
                    view.setBackgroundColor(mResources.getColor(R.color.list_even_background));
                    return view;
                }
                position -= (itemList.size() + 1);
            }
        }
        return null;
    }

    /**
     * Returns 0 (TYPE_SECTION_HEADER) for header rows, 1 for countries and -1 past the end.
     * Together with getViewTypeCount of 2, this keeps recycled header and country views apart.
     */
    @Override
    public int getItemViewType(int position) {

        String key;
        ArrayList<CountryItem> itemList;
        for (int index = 0; index < mCountryItemList.size(); ++index) {
            if (mLocale.equalsIgnoreCase("한국어")) {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "기타";
                } else {
                    key = HangulUtils.INITIAL_HANGUL_SECTION[index];
                }
            } else {
                if (index == (mCountryItemList.size() - 1)) {
                    key = "#";
                } else {
                    key = EnglishUtils.INITIAL_ENGLISH_SECTION[index];
                }
            }
            itemList = mCountryItemList.get(key);
            if (itemList != null && itemList.size() > 0) {
                if (position <= itemList.size()) {
                    if (position == 0) {
                        return TYPE_SECTION_HEADER;
                    }
                    return 1;
                }
                position -= (itemList.size() + 1);
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header rows are not clickable, so item clicks only reach country positions.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }
}
