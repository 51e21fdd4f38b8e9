/*
 * Loads the country dialing list from a JSON document and keeps it in static maps that group
 * countries by the initial of their name, then resolves phone numbers to a country by longest code
 * prefix. loadCountry fills the primary map from the network response when asked, else from the
 * private cached copy, else from the bundled resource, and records each code it placed.
 * getAllCountry then builds, from the bundled resource, a supplementary map of the codes
 * loadCountry did not record, while getFullCountry builds every bundled entry. getCountryItem
 * searches the primary map and then the supplementary one, so it needs getAllCountry to have
 * completed. All state is static and shared, and clearCountryList empties it for a reload.
 */
package com.quaririo.ui;

import android.content.Context;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.EnglishUtils;
import com.quaririo.utils.HangulUtils;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the three grouped maps share one key layout: one key per initial
 * section plus a catch-all key, each mapped to a name-sorted list or to null while that section
 * has no entries.
 */
public class CountryContainer {
    private static final String THIS_FILE = "Country Container";
    /**
     * Orders items within one section by getName() using a Collator for the default locale, so
     * names sort by locale rules rather than by raw character codes.
     */
    private static final Comparator<CountryItem> sDisplayNameComparator = 
            new Comparator<CountryItem>() {

                private final Collator collator = Collator.getInstance();

                @Override
                public int compare(CountryItem key1, CountryItem key2) {
                    return collator.compare(key1.getName(), key2.getName());
                }
            };
    /**
     * Read and written only through getSerial and setSerial; loading never touches it, unlike
     * mCountrySerial, which takes the SERIAL of the parsed document.
     */
    private static String         mSerial = null;
    /**
     * Set to true only after loadCountry has parsed and sorted the primary map; while true,
     * loadCountry returns at once and getCountry hands back the cached map.
     */
    public  static boolean mLoadCountry = false;
    
    /**
     * POST target for the network load; while null, postCountrylInfo returns null without a
     * request and loading falls back to the cached file or the bundled resource.
     */
    public  static String mUrlCountry = null;
    /**
     * SERIAL of the last document loadCountry parsed; null while a load is running or when it
     * failed before reaching SERIAL.
     */
    public  static String mCountrySerial = null;
    
    /**
     * Primary map from section key to sorted items, built by loadCountry with the sections of the
     * language it was given.
     */
    private static Map<String,ArrayList<CountryItem>> mCountryItemList = null;
    /**
     * Keys are country codes without the plus sign, values are flag strings; filled with each code
     * loadCountry placed in a section, first occurrence kept. getAllCountry uses it to leave those
     * codes out, and isFreecallCountry answers from it.
     */
    private static Map<String,String> mFreeCallCountry = null;
    
    /**
     * True only when both the primary map and the supplementary map from getAllCountry are ready;
     * the map from getFullCountry does not count.
     */
    public static boolean isCompleteLoad() {
        return mLoadCountry && mLoadAllCountry;
    }
    
    /**
     * A map is cleared and its flag reset only when it holds entries, so an empty or never-built
     * map leaves its flag as it is. The map objects are kept and reused by the next load.
     */
    public static void clearCountryList() {
        if(mCountryItemList != null && mCountryItemList.size() > 0) {
            mCountryItemList.clear();
            if(mFreeCallCountry != null) mFreeCallCountry.clear();
            // Resetting the flag makes the next loadCountry call rebuild instead of returning
            // early.
            mLoadCountry = false;
        }
        if(mCountryAllItemList != null && mCountryAllItemList.size() > 0) {
            mCountryAllItemList.clear();
            mLoadAllCountry = false;
        }
        if(mCountryFullItemList != null && mCountryFullItemList.size() > 0) {
            mCountryFullItemList.clear();
            mLoadFullCountry = false;
        }
    }
    
    /**
     * Fills the primary map once and returns true on success or when already loaded; false when no
     * document can be read, its RES_CODE is non-zero or parsing throws. selLang "한국어" selects
     * Hangul initial sections with "기타" as the catch-all; any other value selects English sections
     * with "#". net true tries the server first.
     */
    private static final boolean loadCountry(Context ctx, String  selLang, boolean net) {
        if(mLoadCountry) return true;
        
        // Cleared so that a load failing before SERIAL is read leaves no serial from an earlier
        // document.
        mCountrySerial = null;
        
        if(mCountryItemList == null) mCountryItemList = new HashMap<String, ArrayList<CountryItem>>();
        if(mFreeCallCountry == null) {
            mFreeCallCountry = new HashMap<String,String>();
            mFreeCallCountry.clear();
        }
        
        // Every section key is seeded with a null list, so containsKey later tells valid sections
        // apart and lists are created only for sections that receive an entry.
        if(selLang.equalsIgnoreCase("한국어")) {
            for(int idx = 0; idx < HangulUtils.INITIAL_HANGUL_SECTION.length; idx++) {
                mCountryItemList.put(HangulUtils.INITIAL_HANGUL_SECTION[idx], null);
            }
            // Catch-all key for Korean names whose initial yields no section.
            mCountryItemList.put("기타", null);
        } else {
            for(int idx = 0; idx < EnglishUtils.INITIAL_ENGLISH_SECTION.length; idx++) {
                mCountryItemList.put(EnglishUtils.INITIAL_ENGLISH_SECTION[idx], null);
            }
            // Catch-all key for English names.
            mCountryItemList.put("#", null);
        }
        
        String countryData = null;
        if(net) {
            Log.d(THIS_FILE, "REQUEST COUNTRY INFO : START");
            countryData = postCountrylInfo(ctx);
            // A response failing isValidCountryData is dropped here, so it is neither parsed nor
            // written over the cached copy, and the previous cache stays usable below.
            if(countryData != null && !isValidCountryData(countryData)) countryData = null;
            // The valid response replaces country_info.json in app-private storage; a write error
            // is swallowed and parsing continues with the in-memory string.
            if(countryData != null && countryData.length() > 0) {
                try {
                    FileOutputStream outputStream;
                    outputStream = ctx.getApplicationContext().openFileOutput("country_info.json", Context.MODE_PRIVATE);
                    outputStream.write(countryData.getBytes());
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            Log.d(THIS_FILE, "REQUEST COUNTRY INFO : END");
            Log.d(THIS_FILE, "RESULT : " + countryData);
        }
        
        // Reached when net is false or the server gave nothing usable: the copy saved by an
        // earlier network load is tried. A missing file throws, is printed and leaves countryData
        // null for the bundled fallback.
        if(countryData == null || countryData.length() == 0) {
            try {
                FileInputStream inputStream;
                inputStream = ctx.getApplicationContext().openFileInput("country_info.json");
                // Chunks are read until end of stream and collected in order.
                ByteArrayOutputStream collected = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) collected.write(buffer, 0, len);
                inputStream.close();
                
                // Bytes are decoded with the platform default charset.
                countryData = new String(collected.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Last resort: the bundled country_all resource, the same document getAllCountry and
        // getFullCountry read. A read failure here ends the load with false before any parsing.
        if(countryData == null || countryData.length() == 0) {
            InputStream is = ctx.getResources().openRawResource(R.raw.country_all);
            try {
                // The buffer is sized from the stream's available() count.
                byte[] buffer = new byte[is.available()];
                while (is.read(buffer) != -1);
                is.close();
                
                countryData = new String(buffer);
            } catch (Exception e) {
                Log.e(THIS_FILE, "JSON", e );
                return false;
            }
        }
        
        // Any missing key or non-numeric value throws into the catch below, making the load return
        // false with mLoadCountry still false, so a later call tries again; items added before the
        // throw stay in the maps.
        try {
                JSONObject jsonDocument = new JSONObject( countryData );
                
                JSONObject resInfo = jsonDocument.getJSONObject("RESPONSE");
                Log.d("RES_CODE",resInfo.getString("RES_CODE"));
                Log.d("RES_TYPE ",resInfo.getString("RES_TYPE"));
                Log.d("RES_DESC ",resInfo.getString("RES_DESC"));
                
                // A non-zero RES_CODE marks the document as an error report; RES_TYPE and RES_DESC
                // are only logged.
                if(resInfo.getInt("RES_CODE") != 0) {
                    Log.d("COUNTRY", "TYPE=" + resInfo.getString("RES_TYPE") + " ERROR =" + resInfo.getString("RES_DESC"));
                    return false;
                }

                JSONObject retObj = jsonDocument.getJSONObject("COUNTRY_INFO");
                Log.d("COUNTRY", "SERIAL=" + retObj.getString("SERIAL"));
                mCountrySerial = retObj.getString("SERIAL");
                
                // Each element must carry NAME_KOR, NAME_ENG, CODE, GMT, FLAG, FREE_MOBILE and
                // FREE_WIRED, since all are read with throwing getters.
                JSONArray countryList = retObj.getJSONArray("ITEMS");
                
                String   namevalue;
                String   subnamevalue = null;
                ArrayList<CountryItem> itemlist;
                boolean is_etc = false;
                
                for(int idx = 0; idx < countryList.length(); idx++) {
                    // Reset per item so an entry that finds no section is skipped instead of
                    // landing in the previous item's list.
                    itemlist = null;
                    subnamevalue = null;
                    Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                    Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                    Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                    Log.d("COUNTRY", "GMT=" + countryList.getJSONObject(idx).getString("GMT").toString());
                    Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
                    
                    if(selLang.equalsIgnoreCase("한국어")) {
                        // An empty result from getHangulChosung sends the entry to "기타"; a
                        // non-empty one must equal a section key ignoring case, otherwise
                        // subnamevalue stays null, no list is chosen and the entry is dropped.
                        namevalue = HangulUtils.getHangulChosung(countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                        if(namevalue.length() == 0) {
                            subnamevalue = "기타";
                            is_etc = true;
                        } else {
                            is_etc = false;
                            for(int sub = 0; sub < HangulUtils.INITIAL_HANGUL_SECTION.length; sub++) {
                                if(namevalue.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[sub])) {
                                    subnamevalue = HangulUtils.INITIAL_HANGUL_SECTION[sub];
                                    is_etc = false;
                                    break;
                                }
                            }
                        }
                        
                        // A section's list is created on first use and stored back in the map, so
                        // sections that never receive an entry keep their null value.
                        if(is_etc) {
                            if(mCountryItemList.containsKey("기타")) {
                                itemlist = mCountryItemList.get("기타");
                                if(itemlist == null) {
                                    itemlist = new ArrayList();
                                    mCountryItemList.put("기타", itemlist);
                                }
                            }
                        } else {
                            if(mCountryItemList.containsKey(subnamevalue)) {
                                itemlist = mCountryItemList.get(subnamevalue);
                                if(itemlist == null) {
                                    itemlist = new ArrayList();
                                    mCountryItemList.put(subnamevalue, itemlist);
                                }
                            }
                        }
                    } else {
                        // The value from getEnglishChar of the English name is "#" for the
                        // catch-all; any other value must equal an INITIAL_ENGLISH_SECTION key
                        // ignoring case, or subnamevalue stays null and the item is dropped.
                        namevalue = EnglishUtils.getEnglishChar(countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                        if(!namevalue.equalsIgnoreCase("#")) {
                            is_etc = false;
                            for(int sub = 0; sub < EnglishUtils.INITIAL_ENGLISH_SECTION.length; sub++) {
                                if(namevalue.equalsIgnoreCase(EnglishUtils.INITIAL_ENGLISH_SECTION[sub])) {
                                    subnamevalue = EnglishUtils.INITIAL_ENGLISH_SECTION[sub];
                                    is_etc = false;
                                    break;
                                }
                            } 
                        } else {
                            subnamevalue = "#";
                            is_etc = true;
                        }
                        
                        if(is_etc) {
                            if(mCountryItemList.containsKey("#")) {
                                itemlist = mCountryItemList.get("#");
                                if(itemlist == null) {
                                    itemlist = new ArrayList();
                                    mCountryItemList.put("#", itemlist);
                                }
                            }
                        } else {
                            // containsKey(null) is false, so an unmatched English initial leaves
                            // itemlist null here.
                            if(mCountryItemList.containsKey(subnamevalue)) {
                                itemlist = mCountryItemList.get(subnamevalue);
                                if(itemlist == null) {
                                    itemlist = new ArrayList();
                                    mCountryItemList.put(subnamevalue, itemlist);
                                }
                            }
                        }
                    }
                    
                    Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                    Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                    Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                    Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
     
                    // The code gets a leading plus, so CODE "82" is stored as "+82"; FREE_MOBILE
                    // and FREE_WIRED are read as integers here, while the two bundled-only
                    // builders pass zeros.
                    if(itemlist != null) {
                        itemlist.add(new CountryItem(countryList.getJSONObject(idx).getString("NAME_KOR").toString(), 
                                                     countryList.getJSONObject(idx).getString("NAME_ENG").toString(),
                                                     "+" + countryList.getJSONObject(idx).getString("CODE").toString(),
                                                     countryList.getJSONObject(idx).getString("GMT").toString(),
                                                     countryList.getJSONObject(idx).getString("FLAG").toString(),
                                                     countryList.getJSONObject(idx).getInt("FREE_MOBILE"),
                                                     countryList.getJSONObject(idx).getInt("FREE_WIRED"),
                                                     selLang));
                        // Records the bare code of every placed item, first flag kept on duplicate
                        // codes; getAllCountry later skips these codes so the two maps hold no
                        // code in common.
                        if(!mFreeCallCountry.containsKey(countryList.getJSONObject(idx).getString("CODE").toString())) {
                            mFreeCallCountry.put(countryList.getJSONObject(idx).getString("CODE").toString(),
                                    countryList.getJSONObject(idx).getString("FLAG").toString());
                        }
                    }
                }
        } catch (Exception e) {
            Log.e("COUNTRY","JSON ERROR="+e.getMessage());
            return false;
        }
        
        // Sections with more than one item are sorted by display name; a sort failure is swallowed
        // and leaves that list in document order.
        for(Object key : mCountryItemList.keySet()) {
            ArrayList al = mCountryItemList.get(key);
            if(al != null && al.size() > 1) {
                try {
                    Collections.sort(al, sDisplayNameComparator);
                } catch (Exception e) {
                    
                }
            }
        }
        // Set only after parsing and sorting, so any earlier return false leaves a retry possible.
        mLoadCountry = true;
        
        return true;
    }
    
    /**
     * Checks only that the text parses, RESPONSE.RES_CODE is 0 and COUNTRY_INFO.ITEMS is an array;
     * item fields are not checked, so data passing here can still fail later in loadCountry.
     */
    private static boolean isValidCountryData(String data) {
        try {
            JSONObject doc = new JSONObject(data);
            if(doc.getJSONObject("RESPONSE").getInt("RES_CODE") != 0) return false;
            doc.getJSONObject("COUNTRY_INFO").getJSONArray("ITEMS");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Sends a POST with no body and returns the response body as one string, with line terminators
     * removed because readLine drops them and lines are appended directly. Returns null when no
     * URL is set or on any exception, which loadCountry treats as no network data.
     */
    private static String postCountrylInfo(Context ctx) {
        if(mUrlCountry == null) return null;

        try{
            
            // The client comes from the app's HttpsClient built on the context; its parameters are
            // changed in place below.
            HttpClient httpclient = new HttpsClient(ctx);
            HttpParams httpParameters = httpclient.getParams();
        
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) 
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            
            HttpPost httppost = new HttpPost(mUrlCountry);
            // The User-Agent header is taken from ServicePrefs.
            httppost.setHeader("User-Agent", ServicePrefs.getUserAgent());
            
            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            // The body is decoded with InputStreamReader's default charset.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
                
            return sb.toString();
        } catch(ClientProtocolException e1) {
            Log.e(THIS_FILE, "ClientProtocolException", e1);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }
            
        return null;  
    }
    
    /**
     * Set when getAllCountry finishes; together with mLoadCountry it gates isCompleteLoad, and
     * getCountryItem returns null until it is true.
     */
    public static boolean mLoadAllCountry = false;
    /**
     * Supplementary map: bundled entries whose code loadCountry did not record.
     */
    private static Map<String,ArrayList<CountryItem>> mCountryAllItemList = null;
    /**
     * Every bundled entry regardless of the primary map, with both free flags zero.
     */
    private static Map<String,ArrayList<CountryItem>> mCountryFullItemList = null;
    
    /**
     * Prefixes of +1 numbers treated as Canadian; a number starting with any of them is matched
     * only to the +1 entry named Canada.
     */
    private static final String[] mCanadaCodeList = {
        "+1902", "+1705", "+1867", "+1506", "+1709", "+1519", "+1204",
        "+1514", "+1604", "+1250", "+1306", "+1807", "+1819", "+1604",
        "+1780", "+1613", "+1403", "+1418", "+1613", "+1416", "+1905"};
    
    /**
     * Compared ignoring case with NameEng to tell the Canada +1 entry from any other +1 entry.
     */
    private static final String CANADA_ENG_NAME = "Canada";
    
    /**
     * Returns the item whose code is the longest prefix of the number, or null. Example:
     * "82212345678" becomes "+82212345678"; an item "+82" matches with length 3, and only a
     * strictly longer matching code such as "+822" would replace it, so of two equal-length
     * matches the first visited is kept.
     */
    public static CountryItem getCountryItem(final String number, final String lang) {
        
        // Gated on the supplementary flag; the primary map is expected to exist by then because
        // getAllCountry runs loadCountry before building.
        if(!mLoadAllCountry) return null;

        int maxlen = 0;
        
        String  phonenum = number;
        // A missing leading plus is added so the number compares with stored codes, which all
        // begin with "+".
        if(!phonenum.startsWith("+")) {
            phonenum = "+"+phonenum;
        }
        
        // +1 is shared; Canadian area codes decide between Canada and the other +1 entry
        boolean canada_code = false;
        String code;
        for(int canadaidx = 0; canadaidx < mCanadaCodeList.length; canadaidx++) {
            code = mCanadaCodeList[canadaidx];
            if(phonenum.startsWith(code)) {
                canada_code = true;
                break;
            }
        }
        
        CountryItem item = null;
        // The section walk below expects at most one key per section plus the catch-all; a larger
        // primary map gives null.
        if(lang.equalsIgnoreCase("한국어")) {
            if(mCountryItemList.size() > HangulUtils.INITIAL_HANGUL_SECTION.length + 1) return null;
        } else {
            if(mCountryItemList.size() > EnglishUtils.INITIAL_ENGLISH_SECTION.length + 1) return null;
        }
            
        ArrayList<CountryItem> itemlist;
        // Keys are visited by index: indexes before the last map to the section array in order,
        // the last index to the catch-all. A key absent from the map gives null and is skipped.
        for(int idx = 0; idx < mCountryItemList.size(); idx++) {
            if(lang.equalsIgnoreCase("한국어")) {
                if(idx == mCountryItemList.size() - 1) {
                    itemlist = mCountryItemList.get("기타"); 
                } else {
                    itemlist = mCountryItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[idx]);
                }
            } else {
                if(idx == mCountryItemList.size() - 1) {
                    itemlist = mCountryItemList.get("#"); 
                } else {
                    itemlist = mCountryItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[idx]);
                }
            }
            
            if(itemlist == null || itemlist.size() == 0) continue;
            
            for(int itemidx = 0; itemidx < itemlist.size(); itemidx++) {
                // The strict greater-than means a match must be longer than the best so far to
                // replace it.
                if(phonenum.startsWith(itemlist.get(itemidx).Code) &&
                      maxlen < itemlist.get(itemidx).Code.length()) {
                    // A "+1" item is taken only when it agrees with canada_code: "+1604..."
                    // accepts only the Canada entry, a +1 number outside the list accepts only a
                    // non-Canada entry. A rejected +1 item leaves maxlen unchanged, so the other
                    // +1 entry can still match.
                    if(itemlist.get(itemidx).Code.equalsIgnoreCase("+1")) {
                        if(canada_code) {
                            if(itemlist.get(itemidx).NameEng.equalsIgnoreCase(CANADA_ENG_NAME)) {
                                item = itemlist.get(itemidx);
                                maxlen = itemlist.get(itemidx).Code.length();
                            }
                        } else {
                            if(!itemlist.get(itemidx).NameEng.equalsIgnoreCase(CANADA_ENG_NAME)) {
                                item = itemlist.get(itemidx);
                                maxlen = itemlist.get(itemidx).Code.length();
                            }
                        }
                    } else {
                        item = itemlist.get(itemidx);
                        maxlen = itemlist.get(itemidx).Code.length();
                    }
                }
            }
        }
        
        // The supplementary map is searched only when the primary map found nothing, so a primary
        // match wins even if a longer code exists in the supplementary map; maxlen is still 0
        // there.
        if(item != null) return item;
        
        // Same walk over the supplementary map; its size is not checked against the section count
        // before indexing.
        for(int idx = 0; idx < mCountryAllItemList.size(); idx++) {
            if(lang.equalsIgnoreCase("한국어")) {
                if(idx == mCountryAllItemList.size() - 1) {
                    itemlist = mCountryAllItemList.get("기타"); 
                } else {
                    itemlist = mCountryAllItemList.get(HangulUtils.INITIAL_HANGUL_SECTION[idx]);
                }
            } else {
                if(idx == mCountryAllItemList.size() - 1) {
                    itemlist = mCountryAllItemList.get("#"); 
                } else {
                    itemlist = mCountryAllItemList.get(EnglishUtils.INITIAL_ENGLISH_SECTION[idx]);
                }
            }
            
            if(itemlist == null || itemlist.size() == 0) continue;
            
            for(int itemidx = 0; itemidx < itemlist.size(); itemidx++) {
                if(phonenum.startsWith(itemlist.get(itemidx).Code) &&
                      maxlen < itemlist.get(itemidx).Code.length()) {
                    if(itemlist.get(itemidx).Code.equalsIgnoreCase("+1")) {
                        if(canada_code) {
                            if(itemlist.get(itemidx).NameEng.equalsIgnoreCase(CANADA_ENG_NAME)) {
                                item = itemlist.get(itemidx);
                                maxlen = itemlist.get(itemidx).Code.length();
                            }
                        } else {
                            if(!itemlist.get(itemidx).NameEng.equalsIgnoreCase(CANADA_ENG_NAME)) {
                                item = itemlist.get(itemidx);
                                maxlen = itemlist.get(itemidx).Code.length();
                            }
                        }
                    } else {
                        item = itemlist.get(itemidx);
                        maxlen = itemlist.get(itemidx).Code.length();
                    }
                }
            }
        }
        
        return item;
    }
    
    /**
     * Answers from the codes loadCountry recorded; a leading plus is stripped, so "+82" and "82"
     * give the same result. The map is created inside loadCountry, which must therefore have run
     * first.
     */
    public static boolean isFreecallCountry(String code) {
        String key = code;
        if(key.startsWith("+")) {
            key = key.substring(1, key.length());
        }
        
        if(mFreeCallCountry.containsKey(key)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the value given to setSerial, not the SERIAL parsed from the document, which is kept
     * in mCountrySerial.
     */
    public static String getSerial() {
        return mSerial;
    }
    
    public static void setSerial(String serial) {
        mSerial = serial;
    }
    
    /**
     * Used by the next network load; loadCountry does nothing while the primary map is already
     * loaded.
     */
    public static void setCountryUrl(String url) {
        mUrlCountry = url;
    }
    
    /**
     * Set once getFullCountry has built its map; reset by clearCountryList when that map holds
     * entries.
     */
    public static boolean mLoadFullCountry = false;
    /**
     * Ensures the primary load succeeded, returning null otherwise, then builds once from the
     * bundled resource a map of every entry grouped by initial. load_net is used only for that
     * primary load.
     */
    public static Map<String,ArrayList<CountryItem>> getFullCountry(Context context, String lang, boolean load_net) {
        if(!mLoadFullCountry) {
            if(!loadCountry(context, lang, load_net)) return null;
        }
        // Later calls return the cached map; lang is not compared, so the map keeps the sections
        // of the language it was first built with.
        if(mLoadFullCountry) return mCountryFullItemList;
       
        // A fresh map seeded with null section keys, as in loadCountry.
        mCountryFullItemList = new HashMap<String, ArrayList<CountryItem>>();
        if(lang.equalsIgnoreCase("한국어")) {
            for(int idx = 0; idx < HangulUtils.INITIAL_HANGUL_SECTION.length; idx++) {
                mCountryFullItemList.put(HangulUtils.INITIAL_HANGUL_SECTION[idx], null);
            }
            mCountryFullItemList.put("기타", null);
        } else {
            for(int idx = 0; idx < EnglishUtils.INITIAL_ENGLISH_SECTION.length; idx++) {
                mCountryFullItemList.put(EnglishUtils.INITIAL_ENGLISH_SECTION[idx], null);
            }
            mCountryFullItemList.put("#", null);
        }
        
        ArrayList<CountryItem> itemlist;
        String   namevalue;
        String   subnamevalue = null;
        boolean is_etc = false;
        
        // Always the bundled resource, never the server or cached file, so this list can differ
        // from the primary map.
        InputStream is = context.getResources().openRawResource(R.raw.country_all);
        try {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1);
            is.close();

            String json = new String(buffer);

            JSONObject jsonDocument = new JSONObject( json );
            JSONObject errorObject = jsonDocument.getJSONObject("RESPONSE");
            Log.d("RES_CODE",errorObject.getString("RES_CODE"));
            Log.d("RES_TYPE ",errorObject.getString("RES_TYPE"));
            Log.d("RES_DESC ",errorObject.getString("RES_DESC"));
            
            if(errorObject.getInt("RES_CODE") != 0) {
                Log.d("COUNTRY", "TYPE=" + errorObject.getString("RES_TYPE") + " ERROR =" + errorObject.getString("RES_DESC"));
                return null;
            }

            JSONObject retObj = jsonDocument.getJSONObject("COUNTRY_INFO");
            Log.d("COUNTRY", "SERIAL=" + retObj.getString("SERIAL"));
            
            JSONArray countryList = retObj.getJSONArray("ITEMS");
            
            // Same section routing as loadCountry: Hangul initial for Korean, English initial
            // otherwise, with unmatched items dropped.
            for(int idx = 0; idx < countryList.length(); idx++) {
                Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
                
                itemlist = null;
                subnamevalue = null;
                if(lang.equalsIgnoreCase("한국어")) {
                    namevalue = HangulUtils.getHangulChosung(countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                    if(namevalue.length() == 0) {
                        subnamevalue = "기타";
                        is_etc = true;
                    } else {
                        is_etc = false;
                        for(int sub = 0; sub < HangulUtils.INITIAL_HANGUL_SECTION.length; sub++) {
                            if(namevalue.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[sub])) {
                                subnamevalue = HangulUtils.INITIAL_HANGUL_SECTION[sub];
                                is_etc = false;
                                break;
                            }
                        }
                    }
                    
                    if(is_etc) {
                        if(mCountryFullItemList.containsKey("기타")) {
                            itemlist = mCountryFullItemList.get("기타");
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryFullItemList.put("기타", itemlist);
                            }
                        }
                    } else {
                        if(mCountryFullItemList.containsKey(subnamevalue)) {
                            itemlist = mCountryFullItemList.get(subnamevalue);
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryFullItemList.put(subnamevalue, itemlist);
                            }
                        }
                    }
                } else {
                    namevalue = EnglishUtils.getEnglishChar(countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                    if(!namevalue.equalsIgnoreCase("#")) {
                        is_etc = false;
                        for(int sub = 0; sub < EnglishUtils.INITIAL_ENGLISH_SECTION.length; sub++) {
                            if(namevalue.equalsIgnoreCase(EnglishUtils.INITIAL_ENGLISH_SECTION[sub])) {
                                subnamevalue = EnglishUtils.INITIAL_ENGLISH_SECTION[sub];
                                is_etc = false;
                                break;
                            }
                        } 
                    } else {
                        subnamevalue = "#";
                        is_etc = true;
                    }
                    
                    if(is_etc) {
                        if(mCountryFullItemList.containsKey("#")) {
                            itemlist = mCountryFullItemList.get("#");
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryFullItemList.put("#", itemlist);
                            }
                        }
                    } else {
                        if(mCountryFullItemList.containsKey(subnamevalue)) {
                            itemlist = mCountryFullItemList.get(subnamevalue);
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryFullItemList.put(subnamevalue, itemlist);
                            }
                        }
                    }
                }
                
                Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
 
                // No free-call filter here, unlike getAllCountry, so codes also held by the
                // primary map appear too.
                if(itemlist != null) {
                    itemlist.add(new CountryItem(countryList.getJSONObject(idx).getString("NAME_KOR").toString(), 
                                                 countryList.getJSONObject(idx).getString("NAME_ENG").toString(),
                                                 "+" + countryList.getJSONObject(idx).getString("CODE").toString(),
                                                 countryList.getJSONObject(idx).getString("GMT").toString(),
                                                 countryList.getJSONObject(idx).getString("FLAG").toString(),
                                                 0,
                                                 0,
                                                 lang));
                } 
            }
        } catch (IOException e) {
            Log.d("COUNTRY", "ERROR =" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("COUNTRY", "JSON ERROR=" + e.getMessage());
            return null;
        } 
        
        // Sections with more than one item are sorted; a sort failure is swallowed.
        for(Object key : mCountryFullItemList.keySet()) {
            ArrayList al = mCountryFullItemList.get(key);
            if(al != null && al.size() > 1) {
                try {
                    Collections.sort(al, sDisplayNameComparator);
                } catch (Exception e) {
                    
                }
            }
        }
        
        mLoadFullCountry = true;
        return mCountryFullItemList;
    }
    
    /**
     * Runs the primary load if needed, then builds once from the bundled resource a map of the
     * entries whose code loadCountry did not record. getCountryItem needs this to have finished.
     */
    public static Map<String,ArrayList<CountryItem>> getAllCountry(Context context, String lang, boolean load_net) {
        if(!mLoadAllCountry) {
            if(!loadCountry(context, lang, load_net)) return null;
        }
        // Later calls return the cached map without checking lang.
        if(mLoadAllCountry) return mCountryAllItemList;
        
        mCountryAllItemList = new HashMap<String, ArrayList<CountryItem>>();
        if(lang.equalsIgnoreCase("한국어")) {
            for(int idx = 0; idx < HangulUtils.INITIAL_HANGUL_SECTION.length; idx++) {
                mCountryAllItemList.put(HangulUtils.INITIAL_HANGUL_SECTION[idx], null);
            }
            mCountryAllItemList.put("기타", null);
        } else {
            for(int idx = 0; idx < EnglishUtils.INITIAL_ENGLISH_SECTION.length; idx++) {
                mCountryAllItemList.put(EnglishUtils.INITIAL_ENGLISH_SECTION[idx], null);
            }
            mCountryAllItemList.put("#", null);
        }
        
        ArrayList<CountryItem> itemlist;
        String   namevalue;
        String   subnamevalue = null;
        boolean is_etc = false;
        
        // Read from the bundled resource only, as in getFullCountry.
        InputStream is = context.getResources().openRawResource(R.raw.country_all);
        try {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1);
            is.close();

            String json = new String(buffer);

            JSONObject jsonDocument = new JSONObject( json );
            JSONObject errorObject = jsonDocument.getJSONObject("RESPONSE");
            Log.d("RES_CODE",errorObject.getString("RES_CODE"));
            Log.d("RES_TYPE ",errorObject.getString("RES_TYPE"));
            Log.d("RES_DESC ",errorObject.getString("RES_DESC"));
            
            if(errorObject.getInt("RES_CODE") != 0) {
                Log.d("COUNTRY", "TYPE=" + errorObject.getString("RES_TYPE") + " ERROR =" + errorObject.getString("RES_DESC"));
                return null;
            }

            JSONObject retObj = jsonDocument.getJSONObject("COUNTRY_INFO");
            Log.d("COUNTRY", "SERIAL=" + retObj.getString("SERIAL"));
            
            JSONArray countryList = retObj.getJSONArray("ITEMS");
            
            // Routing per item matches getFullCountry; only the free-call filter below differs.
            for(int idx = 0; idx < countryList.length(); idx++) {
                Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
                
                itemlist = null;
                subnamevalue = null;
                if(lang.equalsIgnoreCase("한국어")) {
                    namevalue = HangulUtils.getHangulChosung(countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                    if(namevalue.length() == 0) {
                        subnamevalue = "기타";
                        is_etc = true;
                    } else {
                        is_etc = false;
                        for(int sub = 0; sub < HangulUtils.INITIAL_HANGUL_SECTION.length; sub++) {
                            if(namevalue.equalsIgnoreCase(HangulUtils.INITIAL_HANGUL_SECTION[sub])) {
                                subnamevalue = HangulUtils.INITIAL_HANGUL_SECTION[sub];
                                is_etc = false;
                                break;
                            }
                        }
                    }
                    
                    if(is_etc) {
                        if(mCountryAllItemList.containsKey("기타")) {
                            itemlist = mCountryAllItemList.get("기타");
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryAllItemList.put("기타", itemlist);
                            }
                        }
                    } else {
                        if(mCountryAllItemList.containsKey(subnamevalue)) {
                            itemlist = mCountryAllItemList.get(subnamevalue);
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryAllItemList.put(subnamevalue, itemlist);
                            }
                        }
                    }
                } else {
                    namevalue = EnglishUtils.getEnglishChar(countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                    if(!namevalue.equalsIgnoreCase("#")) {
                        is_etc = false;
                        for(int sub = 0; sub < EnglishUtils.INITIAL_ENGLISH_SECTION.length; sub++) {
                            if(namevalue.equalsIgnoreCase(EnglishUtils.INITIAL_ENGLISH_SECTION[sub])) {
                                subnamevalue = EnglishUtils.INITIAL_ENGLISH_SECTION[sub];
                                is_etc = false;
                                break;
                            }
                        } 
                    } else {
                        subnamevalue = "#";
                        is_etc = true;
                    }
                    
                    if(is_etc) {
                        if(mCountryAllItemList.containsKey("#")) {
                            itemlist = mCountryAllItemList.get("#");
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryAllItemList.put("#", itemlist);
                            }
                        }
                    } else {
                        if(mCountryAllItemList.containsKey(subnamevalue)) {
                            itemlist = mCountryAllItemList.get(subnamevalue);
                            if(itemlist == null) {
                                itemlist = new ArrayList();
                                mCountryAllItemList.put(subnamevalue, itemlist);
                            }
                        }
                    }
                }
                
                Log.d("COUNTRY", "NAME_KOR=" + countryList.getJSONObject(idx).getString("NAME_KOR").toString());
                Log.d("COUNTRY", "NAME_ENG=" + countryList.getJSONObject(idx).getString("NAME_ENG").toString());
                Log.d("COUNTRY", "CODE=" + countryList.getJSONObject(idx).getString("CODE").toString());
                Log.d("COUNTRY", "FLAG=" + countryList.getJSONObject(idx).getString("FLAG").toString());
 
                // Items whose bare CODE is already a free-call key are skipped, so this map holds
                // only countries the primary map lacks; CODE is compared without the plus,
                // matching how the keys were stored.
                if(itemlist != null) {
                    if(!mFreeCallCountry.containsKey(countryList.getJSONObject(idx).getString("CODE").toString())) {
                        itemlist.add(new CountryItem(countryList.getJSONObject(idx).getString("NAME_KOR").toString(), 
                                                     countryList.getJSONObject(idx).getString("NAME_ENG").toString(),
                                                     "+" + countryList.getJSONObject(idx).getString("CODE").toString(),
                                                     countryList.getJSONObject(idx).getString("GMT").toString(),
                                                     countryList.getJSONObject(idx).getString("FLAG").toString(),
                                                     0,
                                                     0,
                                                     lang));
                    }
                } 
            }
        } catch (IOException e) {
            Log.d("COUNTRY", "ERROR =" + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e("COUNTRY", "JSON ERROR=" + e.getMessage());
            return null;
        } 
        
        // Sections with more than one item are sorted; a sort failure is swallowed.
        for(Object key : mCountryAllItemList.keySet()) {
            ArrayList al = mCountryAllItemList.get(key);
            if(al != null && al.size() > 1) {
                try {
                    Collections.sort(al, sDisplayNameComparator);
                } catch (Exception e) {
                    
                }
            }
        }
        
        // Set only after parsing and sorting succeed; from here getCountryItem and isCompleteLoad
        // can report ready.
        mLoadAllCountry = true;
        return mCountryAllItemList;
    }
    
	/**
	 * Returns the primary map, loading it first without the network if needed, so a first call
	 * here uses only the cached file or the bundled resource; null when that load fails.
	 */
	public static Map<String,ArrayList<CountryItem>> getCountry(Context context, String lang) {
	    if(mLoadCountry) return mCountryItemList;
	    
	    if(!loadCountry(context, lang, false)) return null;
	    
	    
	    return mCountryItemList;
	    
	}
}
