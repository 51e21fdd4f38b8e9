/*
 * Keeps the countries that match the search text and shows them as plain rows with alternating
 * backgrounds and no headers. getSearchItem walks the same section map and key order as
 * CountryListAdapter and rebuilds mMatchItem. After that, getCount, getItem and getView read only
 * that list. The caller must notify the adapter after each search so the list redraws from the new
 * matches.
 */
package com.quaririo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.EnglishUtils;
import com.quaririo.utils.HangulUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountrySearchAdapter extends BaseAdapter {

    /**
     * Static and reset to null by the constructor, like the full-list adapter. getSearchItem needs
     * setData to have been called first.
     */
    private static Map<String, ArrayList<CountryItem>> mCountryItemList;

    private Context mContext;

    private String mLocale;
    private AppPrefs mPrefs;

    /**
     * Current matches in section order, cleared and refilled on every search.
     */
    private List<CountryItem>   mMatchItem = new ArrayList<>();

    public CountrySearchAdapter(Context context) {
        super();

        mContext           = context;

        mPrefs = new AppPrefs(mContext);

        mLocale = mPrefs.getPreferenceStringValue("locale_select");
        mCountryItemList = null;
    }

    public void setData(Map<String, ArrayList<CountryItem>> data) {

        if (data == null) {
            return;
        }
        mCountryItemList = data;
    }

    /**
     * True when every character is an ASCII digit. An empty string also counts, though doSearch
     * never searches empty text.
     */
    private boolean isNumberString(String text) {
        for (int i=0; i<text.length(); ++i) {
            if ('0' > text.charAt(i) || '9' < text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Digit-only input matches calling codes by prefix, so 82 matches any code starting with +82.
     * For the 한국어 locale, other text must appear in what HangulUtils.getHangulInitialSound returns
     * for the Korean name. Otherwise it must appear anywhere in the English name, ignoring case.
     * Matches are new CountryItem objects carrying the current locale. The returned list is the
     * same mMatchItem instance every time.
     */
    public List<CountryItem> getSearchItem(String string) {

        mMatchItem.clear();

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
                if (isNumberString(string)) {
                    for (int idx=0; idx<itemList.size(); ++idx) {
                        CountryItem item = itemList.get(idx);
                        if (item.Code.startsWith("+" + string)) {
                            mMatchItem.add(new CountryItem(item.NameKor, item.NameEng, item.Code, item.Gmt, item.Flag, item.FreeMobile, item.FreeWired, mLocale));
                        }
                    }
                } else {
                    if (mLocale.equalsIgnoreCase("한국어")) {
                        for (int idx = 0; idx < itemList.size(); ++idx) {
                            CountryItem item = itemList.get(idx);
                            if (HangulUtils.getHangulInitialSound(item.NameKor, string).indexOf(string) >= 0) {
                                mMatchItem.add(new CountryItem(item.NameKor, item.NameEng, item.Code, item.Gmt, item.Flag, item.FreeMobile, item.FreeWired, mLocale));
                            }
                        }
                    } else {
                        for (int idx = 0; idx < itemList.size(); ++idx) {
                            CountryItem item = itemList.get(idx);
                            if (item.NameEng.toUpperCase(Locale.getDefault()).indexOf(string.toUpperCase(Locale.getDefault())) >= 0) {
                                mMatchItem.add(new CountryItem(item.NameKor, item.NameEng, item.Code, item.Gmt, item.Flag, item.FreeMobile, item.FreeWired, mLocale));
                            }
                        }
                    }
                }
            }
        }

        return mMatchItem;
    }

    /**
     * Bounds-checked read, so positions outside the match list give null.
     */
    private CountryItem read(int position) {

        if (position >= 0  &&  position < mMatchItem.size()) {
            return mMatchItem.get(position);
        }

        return null;
    }

    @Override
    public int getCount() {
        return mMatchItem.size();
    }

    @Override
    public Object getItem(int position) {
        return read(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * New rows are built from the match at this position. Recycled rows are refilled only when the
     * position has a match.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryListView view;
        if (convertView == null) {
            view = new CountryListView(mContext, read(position));
        } else {
            view = (CountryListView) convertView;
            CountryItem item = read(position);
            if (item != null) {
                view.setFlagIcon(mContext.getResources().getIdentifier(item.Flag, "drawable", mContext.getPackageName()));
                view.setText(0, item.getName());
                view.setText(1, item.Code);
                view.setGmtTime(item.Gmt);
            }
        }

        // Even positions use the even background and odd ones the odd background, giving striped
        // rows.
        if (position%2 == 0) {
            view.setBackgroundResource(R.drawable.list_item_even_background);
        } else {
            view.setBackgroundResource(R.drawable.list_item_odd_background);
        }

        return view;
    }

}
