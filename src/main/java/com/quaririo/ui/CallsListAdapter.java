/*
 * Backs a list of recent calls. loadRecentCallsData copies rows from a DBManager cursor into
 * RecentCallsData objects, keeping a display list plus an unfiltered copy that filter narrows by
 * name or phone digits. getView builds a CallsListView per entry, resolves a contact name and
 * wires a call button that broadcasts a call command. A list of integer ids, filled by
 * setCheckedItem or setCheckedAllItem, is read back by the edit screen to delete rows.
 * loadFromServer posts the user id and the last stored timestamp to a configured URL, inserts
 * returned records not yet stored and saves a new timestamp.
 */
package com.quaririo.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.quaririo.db.DBManager;
import com.quaririo.db.RecentCallsData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipUri;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.HangulUtils;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class CallsListAdapter extends BaseAdapter {
    private static final String THIS_FILE = "DIAL070_CALLS_ADAPTER";
    private Context mContext;
    /**
     * getCount and getView read this list; filter rebuilds it from
     * mOriginalRecentCallsDataArrayList, which holds the loaded entries.
     */
    private ArrayList<RecentCallsData> mRecentCallsDataArrayList;
    private ArrayList<RecentCallsData> mOriginalRecentCallsDataArrayList;
    /**
     * Ids are boxed Integers, kept unique because setCheckedItem skips ones already present.
     */
    private ArrayList<Integer> mSelectedList;
    private AppPrefs mPrefs;
    /**
     * Left open after loading so setCheckedAllItem can walk it again; owned here and closed by
     * clear.
     */
    private Cursor mCursor;
    private DBManager mDatabase;

    public CallsListAdapter(Context context) {
        mContext = context;

        mPrefs = new AppPrefs(context);
        mRecentCallsDataArrayList = new ArrayList<RecentCallsData>();
        mOriginalRecentCallsDataArrayList = new ArrayList<RecentCallsData>();
        mSelectedList = new ArrayList<Integer>();

        mCursor = null;
        mDatabase = new DBManager(mContext);
        // The database stays open for the adapter's lifetime; every later query and insert relies
        // on that.
        open();
    }

    /**
     * Closes the cursor first, then the database.
     */
    public void destroyAdapter() {
        close();
    }

    private void open() {
        if( !mDatabase.isOpen())
            mDatabase.open();
    }

    private void close() {
        clear();
        if( mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    public void clear() {
        if (mCursor != null){
            mCursor.close();
            // Set to null so a later clear or move finds no cursor.
            mCursor = null;
        }
    }

    public boolean isChanged() {
        if( mDatabase == null ) return false;

        return mDatabase.isRecentChanged();
    }

    /**
     * Each call closes the previous cursor before querying. Contact names are looked up per row
     * here, and call type, hidden flag and memo get fixed defaults because the cursor does not
     * supply them. When the query returns null, the display list is emptied but the unfiltered
     * copy keeps what it held, and null is returned.
     */
    public Cursor loadRecentCallsData(){
        Log.d(THIS_FILE, "loadRecentCallsData");
        clear();
        mCursor = mDatabase.getAllRecentNormalCalls();
        if (mCursor == null) {
            mRecentCallsDataArrayList = new ArrayList<RecentCallsData>();
            return null;
        }
        // On an empty result the display list and original list are both left empty.
        mRecentCallsDataArrayList = new ArrayList<RecentCallsData>();
        mOriginalRecentCallsDataArrayList = new ArrayList<RecentCallsData>();
        if (mCursor.moveToFirst()) {
            do{
                RecentCallsData recentCalls = new RecentCallsData();
                recentCalls.setID(mCursor.getInt(mCursor.getColumnIndex(RecentCallsData.FIELD_PK)));

                String phoneNumber = mCursor.getString(mCursor.getColumnIndex(RecentCallsData.FIELD_PHONENUMBER));

                recentCalls.setPhone_number(phoneNumber);
                recentCalls.setComposite_name( ContactHelper.getContactsNameByPhoneNumber( mContext, phoneNumber ) );
                recentCalls.setCall_date(mCursor.getLong(mCursor.getColumnIndex(RecentCallsData.FIELD_DATE)));
                recentCalls.setType(mCursor.getInt(mCursor.getColumnIndex(RecentCallsData.FIELD_TYPE)));
                recentCalls.setDuration(mCursor.getLong(mCursor.getColumnIndex(RecentCallsData.FIELD_DURATION)));
                recentCalls.setCall_type(0);
                recentCalls.setHidden(0);
                recentCalls.setCall_memo("");
                recentCalls.setCall_rec(mCursor.getString(mCursor.getColumnIndex(RecentCallsData.FIELD_CALL_REC)));
                mRecentCallsDataArrayList.add(recentCalls);
            }while(mCursor.moveToNext());
            // The copy is taken only after all rows are read, so filter can restore the full list.
            mOriginalRecentCallsDataArrayList.addAll(mRecentCallsDataArrayList);
        }

        return mCursor;
    }

    /**
     * Adds or removes one id without duplicates; it returns false only when there is no selection
     * list. The indexOf lookup is needed because remove with an int removes by position, not by
     * value: with selection [7, 2], unchecking id 2 finds index 1 and removes that slot.
     */
    public boolean setCheckedItem(int id, boolean check) {
        if (mSelectedList == null) return false;

        int index = id;

        if (check) {
            if (!mSelectedList.contains(index))
                mSelectedList.add(index);
        }
        else {
            if (mSelectedList.contains(index)) {
                int deleteIndex = mSelectedList.indexOf(index);
                if (deleteIndex < 0) return false;
                mSelectedList.remove(deleteIndex);
            }
        }
        return true;
    }

    /**
     * Clears the selection, then on check adds every primary key in cursor order; this needs the
     * cursor left by loadRecentCallsData.
     */
    public boolean setCheckedAllItem(boolean check) {
        if (mSelectedList == null) return false;

        mSelectedList.clear();
        if (check) {
            if (mCursor.moveToFirst()) {
                do {
                    mSelectedList.add(mCursor.getInt(mCursor.getColumnIndex(RecentCallsData.FIELD_PK)));
                } while (mCursor.moveToNext());
            }
        }
        return true;
    }

    /**
     * Returns the live list rather than a copy, so checkClear also empties what callers hold.
     */
    public ArrayList<Integer> getCheckedList() {
        return mSelectedList;
    }

    public int getCheckedCount() {
        return mSelectedList.size();
    }

    public void checkClear() {
        mSelectedList.clear();
    }

    private boolean move(int position) {
        if (mCursor == null) {
            return false;
        }
        return mCursor.moveToPosition(position);
    }

    private void makeCall(String number){
        Log.d(THIS_FILE, "number:" + number);
        // Null numbers and ones that SipUri.isPhoneNumber rejects are ignored.
        if( number != null && SipUri.isPhoneNumber(number) ){
            String formattedNumber;
            // Numbers starting with "00982" are rewritten to start with "0"; only the leading
            // prefix changes, e.g. "009821234" becomes "01234".
            if(number.startsWith("00982")){
                formattedNumber = "0" + number.substring(5);
            }else{
                formattedNumber = number;
            }
            // The number is handed on as extras of a broadcast, so whichever receiver is
            // registered for this action places the call.
            Intent intent = new Intent( "com.quaririo.COMMAND" );
            intent.putExtra("commnad", "CALL");
            intent.putExtra("call_number", formattedNumber);
            mContext.sendBroadcast(intent);
        }
    }

    public int getCount() {
        if (mRecentCallsDataArrayList == null) {
            return 0;
        }
        return mRecentCallsDataArrayList.size();
    }


    /**
     * getItem always yields null and getItemId the position; the edit screen takes ids from the
     * row views instead.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CallsListView CallsListView;
        // A recycled row is reused when the list passes one; setData below resets its fields for
        // this entry.
        if(convertView == null){
            CallsListView = new CallsListView(mContext);
        }else{
            CallsListView = (CallsListView)convertView;
        }


        final String call_number = mRecentCallsDataArrayList.get(position).getPhone_number();
        String composite_name = mRecentCallsDataArrayList.get(position).getComposite_name();
        long duration = mRecentCallsDataArrayList.get(position).getDuration();
        int call_type = mRecentCallsDataArrayList.get(position).getCall_type();
        int id = mRecentCallsDataArrayList.get(position).getID();
        mRecentCallsDataArrayList.get(position).getHidden();
        String call_memo = mRecentCallsDataArrayList.get(position).getCall_memo();
        String call_rec = mRecentCallsDataArrayList.get(position).getCall_rec();

        // A blank stored name means the load-time lookup found nothing. The number is then reduced
        // to the user part of a sip or sips URI, falling back to the quoted display text; e.g.
        // "\"Desk\" <sip:1234@host>" gives group(2) "1234", and that is looked up instead.
        if( TextUtils.isEmpty(composite_name)){
            Pattern p_phone = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?");
            Matcher m_phone = p_phone.matcher( call_number );
            String phoneNum = call_number;
            if( m_phone.matches() ) {
                if( !TextUtils.isEmpty( m_phone.group(2))) {
                    phoneNum = m_phone.group(2);
                }
                else if( !TextUtils.isEmpty( m_phone.group(1))) {
                    phoneNum = m_phone.group(1);
                }
            }

            composite_name = ContactHelper.getContactsNameByPhoneNumber( mContext, phoneNum );

        } else {
            // When a name is stored, a fresh lookup by the full number wins if it returns text, so
            // contact edits made since loading show up; otherwise the stored name is kept.
            String composite_name_temp = ContactHelper.getContactsNameByPhoneNumber( mContext, call_number );

            if( composite_name_temp == null || composite_name_temp.length() == 0 ) {
                composite_name_temp = composite_name;
            }

            composite_name = composite_name_temp;

        }

        int type = mRecentCallsDataArrayList.get(position).getType();
        long call_date = mRecentCallsDataArrayList.get(position).getCall_date();

        ImageButton imgBtnCall = (ImageButton)CallsListView.findViewById(R.id.imgBtnCall);
        imgBtnCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makeCall(call_number);
            }
        });
        // A focusable button inside a list row stops the ListView from delivering item clicks;
        // turning focus off lets row taps still reach the edit screen's item listener.
        imgBtnCall.setFocusable(false);
        imgBtnCall.setFocusableInTouchMode(false);


        CallsListView.setData(id, composite_name, type, call_date, duration, call_type,
                call_number, 0, call_memo, call_rec);

        return CallsListView;
    }

    /**
     * Returns 0 without any request when no user id is stored. The token is the user id followed
     * directly by the stored cdr_ts text, Base64-encoded without line breaks. A fixed fallback of
     * the same fourteen-character width is used until a timestamp has been saved.
     */
    public int loadFromServer() {
        String user_id = mPrefs.getPreferenceStringValue("user_id");
        if( user_id == null || user_id.length() == 0 ) {
            return 0;
        }

        String cdr_ts = mPrefs.getPreferenceStringValue("cdr_ts");
        if( cdr_ts == null || cdr_ts.length() <= 0 ) {
            cdr_ts = "00000000000000";
        }
        String sData = user_id + cdr_ts;
        Log.d(THIS_FILE, "CDR KEY : " + sData);
        String data64 = Base64.encodeToString( sData.getBytes(), Base64.NO_WRAP );
        return requestData( data64 );
    }

    /**
     * Yields 0 for any text that Integer.parseInt rejects, e.g. "" or "12s", so a bad BILLSEC
     * becomes a zero duration.
     */
    private int toInt( String s ) {
        int nRet = 0;

        try {
            nRet = Integer.parseInt( s );
        } catch( Exception e ){}

        return nRet;
    }

    /**
     * Returns how many records were inserted. A null or empty response, or a RES_CODE other than
     * "0", inserts nothing. A JSON error returns 0 even when earlier items were already inserted,
     * and those rows stay in the database.
     */
    private int requestData( String key ) {
        int nRet = 0;
        Log.d(THIS_FILE, "REQUEST RECENT DATA : START");
        String result = postData( key );
        Log.d(THIS_FILE, "REQUEST RECENT DATA : END");
        Log.d(THIS_FILE, "RESULT : " + result);

        if( result == null || result.length() == 0 ) {
            return 0;
        }

        // Server dates are read as Asia/Seoul wall-clock times, so the stored millisecond values
        // do not depend on the device's zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        try{
            JSONObject js = new JSONObject(result);

            JSONObject res = js.getJSONObject("RESPONSE");
            Log.d("RES_CODE", res.getString("RES_CODE"));
            Log.d("RES_TYPE ", res.getString("RES_TYPE"));
            Log.d("RES_DESC ", res.getString("RES_DESC"));

            if( res.getString("RES_CODE").equalsIgnoreCase("0")) {

                JSONObject obj_cdr = js.getJSONObject("CDR_INFO");
                JSONArray items = obj_cdr.getJSONArray("ITEMS");

                for(int i = 0; i < items.length(); i++) {
                    String dcontext = items.getJSONObject(i).getString("DCONTEXT").toString();
                    String calldate = items.getJSONObject(i).getString("CALLDATE").toString();
                    String cid = items.getJSONObject(i).getString("CID").toString();
                    String billsec = items.getJSONObject(i).getString("BILLSEC").toString();
                    String rec = items.getJSONObject(i).getString("REC").toString();

                    // Map the server call direction code to the local call type
                    int type = 0;
                    // Any code other than I, O, V or A keeps type 0.
                    if( dcontext.equalsIgnoreCase("I" )) {
                        type = 1;
                    } else if( dcontext.equalsIgnoreCase("O")) {
                        type = 2;
                    } else if( dcontext.equalsIgnoreCase("V")) {
                        type = 5;
                    } else if( dcontext.equalsIgnoreCase("A")) {
                        type = 3;
                    }

                    // The same prefix rewrite as makeCall, so stored numbers match what a call
                    // would dial.
                    if(cid.startsWith("00982")) {
                        cid = "0" + cid.substring(5);
                    }

                    String name = ContactHelper.getContactsNameByPhoneNumber(mContext, cid);
                    if( name == null ) name = "";
                    int duration = toInt( billsec );
                    // Stays the current time when CALLDATE is empty or fails to parse.
                    long date = System.currentTimeMillis();
                    if( calldate != null && calldate.length() > 0 ) {
                        try{
                            Date itemdate = df.parse(calldate);
                            date = itemdate.getTime();

                            // Only the first item's date becomes the next cdr_ts, written as
                            // yyyyMMddHHmmss in the same zone; loadFromServer sends it on the
                            // following request, so this relies on the server's item order.
                            if( i == 0 ) {
                                SimpleDateFormat nf = new SimpleDateFormat("yyyyMMddHHmmss");
                                nf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                                String cdr_ts = nf.format( itemdate );
                                mPrefs.setPreferenceStringValue( "cdr_ts", cdr_ts );
                            }
                        } catch( Exception e) {
                            e.printStackTrace();
                        }
                    }

                    RecentCallsData data = new RecentCallsData( name, cid, date, 0, type, duration, 0, 0, "", rec );
                    try {
                        // An item is skipped when checkRecentCalls reports its date as already
                        // present; a database error skips only that item and the loop continues.
                        boolean exists = mDatabase.checkRecentCalls( date );
                        if( !exists ) {
                            mDatabase.insertRecentCalls( data );
                            ++nRet;
                        }

                    } catch( Exception e ) {
                        Log.e( THIS_FILE, "DB", e );
                    }
                }

                if( items.length() > 0 )
                    Log.d(THIS_FILE, "DATA SIZE =" + Integer.toString(items.length()));

            } else {
                Log.d(THIS_FILE, res.getString("RES_TYPE") + "ERROR =" + res.getString("RES_DESC") );
            }
        } catch( Exception e ){
            Log.e( THIS_FILE, "JSON", e );
            return 0;
        }

        return nRet;
    }

    /**
     * Appends the token to the configured base URL as a query parameter and sends an empty-body
     * POST with the app's user agent, using 10 second connect and read timeouts. Response lines
     * are joined without separators. Any exception yields null, which requestData treats as no
     * data, and the connection manager is shut down in every case.
     */
    private String postData( String data ) {
        String webUrl = mPrefs.getPreferenceStringValue( "url_cdr_info" );
        webUrl += "?token=" + data;

        String urlString = webUrl;
        Log.d(THIS_FILE, "recents_url:" + urlString);

        HttpClient httpclient = null;
        BufferedReader reader = null;
        try {
            httpclient = new HttpsClient(mContext);

            HttpParams params = httpclient.getParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);

            HttpPost httpPost = new HttpPost(webUrl);
            httpPost.setHeader( "User-Agent", ServicePrefs.getUserAgent() );

            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httpPost);

            reader = new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null;) {
                builder.append(line);
            }
            reader.close();
            return builder.toString();
        }
        catch (ClientProtocolException e) {
            Log.e( THIS_FILE, "ClientProtocolException", e );
        }
        catch (Exception e) {
            Log.e( THIS_FILE, "Exception", e );
        }
        finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception e) {}
            }
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    private void showMessage( String message ) {
        new MaterialAlertDialogBuilder( mContext )
                .setTitle( mContext.getResources().getString( R.string.app_name ) )
                .setMessage( message )
                .setPositiveButton(mContext.getResources().getString( R.string.confirm ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

    /**
     * An empty query restores all loaded entries. Otherwise an entry is kept when the lowercased
     * query occurs in the lowercased result of HangulUtils.getHangulInitialSound for its name, or
     * in its phone number stripped to digits. For example, "010-1234" becomes "0101234", which the
     * query "12" matches. Entries with a blank name can match only by number.
     */
    public void filter( String charText ) {
        mRecentCallsDataArrayList.clear();
        if( charText.length() == 0 ) {
            mRecentCallsDataArrayList.addAll( mOriginalRecentCallsDataArrayList );
        }
        else {
            String name = "";
            for( RecentCallsData model : mOriginalRecentCallsDataArrayList ) {
                if (model.getComposite_name() == null || model.getComposite_name().trim().length() == 0) {
                    name = "";
                } else {
                    name = HangulUtils.getHangulInitialSound(model.getComposite_name(), charText);
                    name = name.toLowerCase();
                }

                charText = charText.toLowerCase();

                if( name.indexOf(charText) >= 0 ) {
                    mRecentCallsDataArrayList.add(model);
                }
                else {
                    String phone = model.getPhone_number();
                    phone = phone.replaceAll("[^0-9]", "");

                    if (phone.indexOf(charText) >= 0) {
                        mRecentCallsDataArrayList.add(model);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
}
