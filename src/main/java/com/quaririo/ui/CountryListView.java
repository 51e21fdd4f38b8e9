/*
 * A single country row that inflates the country_list_item layout into itself and shows a flag,
 * name, calling code and the current time in the country's zone. The constructor fills the row
 * from one CountryItem, and the adapters call the setters to refill recycled rows.
 */
package com.quaririo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CountryListView extends LinearLayout {

    private Context mContext;
    private ImageView mFlagIcon;
    private TextView mCountryName;
    private TextView mCountryCode;
    private TextView mCountryTime;

    private CountryItem mCountryItem;

    /**
     * countryItem is dereferenced right away, so it must be non-null.
     */
    public CountryListView(Context context, CountryItem countryItem) {
        super(context);

        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.country_list_item, this, true);

        mFlagIcon = (ImageView) findViewById(R.id.country_flag_icon);
        mFlagIcon.setImageResource(context.getResources().getIdentifier(countryItem.Flag, "drawable", mContext.getPackageName()));

        mCountryName = (TextView) findViewById(R.id.country_name);
        mCountryName.setText(countryItem.getName());
        // mCountryCode must be assigned before getGmtTime runs below, because getGmtTime logs its
        // text.
        mCountryCode = (TextView) findViewById(R.id.country_code);
        mCountryCode.setText(countryItem.Code);
        mCountryTime = (TextView) findViewById(R.id.country_time);
        mCountryTime.setText(getGmtTime(countryItem.Gmt));
        mCountryItem = countryItem;
    }

    /**
     * Index 0 sets the name and 1 sets the code. Any other index is ignored.
     */
    public void setText(int index, String value) {
        if (index == 0) {
            mCountryName.setText(value);
        } else if (index == 1) {
            mCountryCode.setText(value);
        }
    }

    public TextView getCountryCode() {
        return mCountryCode;
    }

    public CountryItem getItem() {
        return mCountryItem;
    }

    public void setFlagIcon(int resourceId) {
        mFlagIcon.setImageResource(resourceId);
    }

    public void setFreeCall(int wired, int mobile) {
    }

    public void setGmtTime(String offset) {
        mCountryTime.setText(getGmtTime(offset));
    }
    /**
     * Accepts only a five-character offset starting with + or -, and returns an empty string
     * otherwise. Example: +0530 becomes the zone id GMT+05:30. The current moment is then
     * formatted in that zone as month, day, AM/PM marker and 24-hour time.
     */
    public String getGmtTime(String offset) {

        if (offset.length() != 5)   return "";
        if (offset.startsWith("+")  ==  false && offset.startsWith("-") == false)   return "";

        String value = String.format("GMT%s:%s", offset.substring(0,3), offset.substring(3, offset.length()));
        Log.d("GMT TIME", "COUNTRY CODE=" + mCountryCode.getText() + " GMT OFFSET=" + value);
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MMM-dd aa HH:mm", Locale.getDefault());
        simpleDataFormat.setTimeZone(TimeZone.getTimeZone(value));
        return simpleDataFormat.format(new Date());
    }
}
