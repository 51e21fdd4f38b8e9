/*
 * Builds the travel tab's list of trip categories from device photos whose EXIF GPS position lies
 * outside a fixed latitude/longitude box, by reading MediaStore, reverse-geocoding each photo and
 * grouping consecutive photos by country. On first display it checks storage permission, then
 * loads cached categories from DBManager, or starts GetPhotoTask when the cache is empty.
 * GetPhotoTask scans backward one year at a time until a window yields matching photos, then
 * stores step rows and category rows. Scrolling to the end runs GetPhotoTaskMore, which resumes
 * from the startDate field left by the previous scan. Pull-to-refresh drops the stored data and
 * repeats the whole path.
 */
package com.quaririo.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaririo.dao.DaoCategory;
import com.quaririo.dao.DaoTrip;
import com.quaririo.db.DBManager;
import com.quaririo.db.TravelCategoryData;
import com.quaririo.db.TravelStepData;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;
import com.quaririo.utils.RecyclerAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Serves as both the swipe-to-refresh listener and the adapter's load-more listener, so these two
 * gestures drive the rescans.
 */
public class CategoryActivityBackup extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerAdapter.OnLoadMoreListener {

    /**
     * onRequestPermissionsResult uses these two codes to tell which fetch to start once storage
     * access is granted: the first scan or a load-more scan.
     */
    final int REQUEST_CODE_PERMISSIONS = 1;
    final int REQUEST_CODE_PERMISSIONS_MORE = 2;

    /**
     * Holds the categories last handed to the adapter. loadCategory, GetPhotoTask and
     * GetPhotoTaskMore each replace it.
     */
    private ArrayList<DaoCategory> mCategoryArrayList;
    private Context mContext;
    private AppPrefs mPrefs;
    private ProgressDialog progressDialog;
    private String userID;
    /**
     * Lower bound of the most recent year window searched. getCategory and getCategoryMore write
     * it, and getCategoryMore reads it as the upper end of its next window. It stays null until a
     * scan has run.
     */
    private Date startDate;
    private GetPhotoTask getPhotoTask;
    private GetPhotoTaskMore getPhotoTaskMore;

    DBManager database;

    private final String TAG = "CategoryActivity";
    private RecyclerAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * True when the list came from the database cache. onLoadMore does nothing while it is set,
     * and onRefresh clears it.
     */
    boolean isLoadDB = false;
    SwipeRefreshLayout swipeRefresh;

    public CategoryActivityBackup() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The context and user id are read once here. userID later prefixes every category number.
        mContext = getActivity();
        database = new DBManager(mContext);

        mPrefs = new AppPrefs(mContext);
        userID = mPrefs.getPreferenceStringValue("user_id");

        mCategoryArrayList = new ArrayList<>();
        super.onCreate(savedInstanceState);
    }

    //권한 체크
    private void checkPermission() {
        // On API levels below 23 the permission is granted at install, so loading starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionResult = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> requestPermission = new ArrayList<String>();
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!requestPermission.isEmpty()) {
                // A grant returns through onRequestPermissionsResult, which starts GetPhotoTask
                // directly rather than calling loadCategory again.
                this.requestPermissions(requestPermission.toArray(new String[requestPermission.size()]), REQUEST_CODE_PERMISSIONS);
                this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                loadCategory();
            }
        } else {
            loadCategory();
        }
    }

    /**
     * Reads cached categories from the database into mCategoryArrayList and shows them, marking
     * isLoadDB. An empty or null cursor instead triggers a full photo scan.
     */
    private void loadCategory() {
        database.open();
        database.createTravelTable();
        Cursor c = database.getTravelCategoryData();
        mCategoryArrayList = new ArrayList<>();

        // The cursor and database are closed before the task starts, because the task opens the
        // database again on its own thread.
        if(c==null || c.getCount()==0) {
            if (c != null) {
                c.close();
            }
            database.close();
            getPhotoTask = new GetPhotoTask();
            getPhotoTask.execute();
            return;
        }

        isLoadDB = true;

        // The do-while is reached only when the cursor has at least one row, so the first row is
        // never skipped.
        c.moveToFirst();
        do {
            String path = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_PATH));
            String country_name = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_COUNTRY_NAME));
            String country_code = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_COUNTRY_CODE));
            String start_date = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_STARTDATE));
            String end_date = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_ENDDATE));
            String category_num = c.getString(c.getColumnIndex(TravelCategoryData.FIELD_CATEGORY_NUM));

            DaoCategory daoCategory = new DaoCategory();
            daoCategory.setFilepath1(path);
            daoCategory.setTitle(country_name);
            daoCategory.setCountryCode(country_code);
            daoCategory.setStartDate(start_date);
            daoCategory.setEndDate(end_date);
            daoCategory.setCategoryNum(category_num);
            mCategoryArrayList.add(daoCategory);
        } while (c.moveToNext());

        if(mCategoryArrayList!=null&&mCategoryArrayList.size()>0) {
            loadData();
        }

        c.close();
        database.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Only a fragment tagged "travel" builds a view and starts loading. Any other tag returns
        // a null view.
        if (getTag().equals("travel")) {
            view = setTabViewTravel(inflater);
            checkPermission();
        }
        return view;
    }

    /**
     * Inflates the trip layout, wires the register button to WebClient, the swipe refresh and the
     * recycler. The adapter gets the layout manager and recycler view, with this fragment as its
     * load-more listener.
     */
    private View setTabViewTravel(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.activity_trip, null);

        Button btn = (Button) view.findViewById(R.id.btnRegister);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userid = mPrefs.getPreferenceStringValue("user_id");
                Intent i = new Intent(mContext, WebClient.class);
                i.putExtra("url", "http://203.0.113.10:4001/user/?name=" + userid);
                i.putExtra("title", "여행의 발자취");
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.listTrip);
        // Adds a spacing decoration of 20 between list items.
        RecyclerDecoration spaceDecoration = new RecyclerDecoration(20);
        recyclerView.addItemDecoration(spaceDecoration);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RecyclerAdapter(mContext, this);
        recyclerView.setAdapter(adapter);

        adapter.setLinearLayoutManager(linearLayoutManager);
        adapter.setRecyclerView(recyclerView);

        return view;
    }

    /**
     * Walks back from now in one-year windows, up to ten, querying photos by DATE_TAKEN and
     * keeping those getPhotoMetaData accepts. It stops at the first window that yields any. For
     * example, if window one (now−1y, now] has none, window two covers (now−2y, now−1y]. It then
     * groups the photos into categories and inserts one step row per photo.
     */
    private ArrayList<DaoCategory> getCategory(String startDateString, String endDateString) {
        ArrayList<String> pathArrayList = new ArrayList<>();
        Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN};
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";
        Date date = new Date();
        Date startDate = date;
        Date endDate;
        ArrayList<DaoTrip> photoArrayList = new ArrayList<>();
        int i;
        // 최대 10년까지 1년 단위로 거슬러 올라가며 해외 사진을 찾는다
        for(i=1; i<=10; i++) {
            if(i==1) {
                // On the first pass the window's upper end is the current moment.
                startDate = new Date();
            }

            long beforeTime = System.currentTimeMillis();
            Log.i(TAG, "##### " + i +" start #####");
            Log.i(TAG, "cursor start time:" + beforeTime);
            // Each window's upper end is the previous window's lower end, so consecutive windows
            // neither overlap nor leave a gap.
            endDate = startDate;
            startDate = getPreviousYear(endDate);
            Log.i(TAG, "startDate:" + startDate.toString());
            String whereClauseExternal = MediaStore.Images.Media.DATE_TAKEN + ">? and " + MediaStore.Images.Media.DATE_TAKEN + "<=?";
            // Selection arguments are millisecond strings. The lower bound is exclusive and the
            // upper bound inclusive, and results come newest first.
            Cursor cursorExternal = mContext.getContentResolver().query(uriExternal, proj, whereClauseExternal, new String[]{ "" + startDate.getTime(), "" + endDate.getTime()}, sortOrder);
            int columnIndex = cursorExternal.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int linkColumnIndex = cursorExternal.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int dateColumnIndex = cursorExternal.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            while (cursorExternal.moveToNext()) {
                String path = cursorExternal.getString(columnIndex);
                String link = cursorExternal.getString(linkColumnIndex);
                String date1 = cursorExternal.getString(dateColumnIndex);
                int nameIndex = path.lastIndexOf(link);
                if (nameIndex < 0) {
                    nameIndex = link.length();
                }

                // Rows with an empty path are dropped before any EXIF reading.
                if (!TextUtils.isEmpty(path)) {
                    pathArrayList.add(path);
                }
            }
            Log.i(TAG, "cursor count:" + cursorExternal.getCount());
            cursorExternal.close();
            long afterTime = System.currentTimeMillis();
            Log.i(TAG, "cursor end time:" + afterTime);
            long secDiffTime = (afterTime - beforeTime) / 1000;
            Log.i(TAG, "cursor loading duration:" + secDiffTime);
            Log.i(TAG, "##### " + i + " end #####");

            // The list is rebuilt on every pass from pathArrayList, which keeps growing across
            // passes. A later pass therefore re-reads EXIF and re-geocodes the paths of the
            // earlier windows too.
            photoArrayList = new ArrayList<>();
            for (String filepath : pathArrayList) {
                if (filepath != null && filepath.trim().length() > 0) {
                    DaoTrip daoTrip = getPhotoMetaData(filepath);
                    if (daoTrip != null) {
                        Log.i(TAG, "daoTravelPhoto getCountryCode:"+daoTrip.getCountryCode());
                        photoArrayList.add(daoTrip);
                    }
                }
            }
            int size = photoArrayList.size();
            Log.i(TAG, "photoArrayList size:" + size);
            // On the tenth pass the loop exits before the field update below, so this.startDate
            // keeps the ninth window's lower bound.
            if(i==10) {
                break;
            }
            // The field is updated before the size check, so an empty window still moves the
            // resume point back a year.
            this.startDate = startDate;
            if(size != 0) {
                break;
            }
        }

        // Merges runs of consecutive photos with the same country into one category. For example,
        // photos France A, France B, Italy C, France D give France[A######B], Italy[C], France[D].
        // Non-adjacent runs are not merged.
        ArrayList<DaoCategory> list = new ArrayList<>();
        int size = photoArrayList.size();
        String prevProgramName = "";
        String category_num = "";
        database.open();
        for (int k = 0; k < size; k++) {
            DaoTrip daoTravelPhotoMetaData = photoArrayList.get(k);
            DaoCategory daoCategory = new DaoCategory();
            if (daoTravelPhotoMetaData.getLocation_country_state().equals(prevProgramName)) {
                // The previous entry exists here because a match on prevProgramName can only
                // follow an entry opened in the else branch.
                DaoCategory prevCategory = list.get(list.size() - 1);
                daoCategory.setCountryCode(prevCategory.getCountryCode());
                daoCategory.setCategoryNum(prevCategory.getCategoryNum());
                daoCategory.setTitle(prevProgramName);
                // File paths are joined with "######". The task later splits on it to count
                // photos. Because photos arrive newest first, the start date stays the first
                // photo's date and the end date becomes the latest one added.
                daoCategory.setFilepath1(prevCategory.getFilepath1() + "######" + daoTravelPhotoMetaData.getFilepath());
                daoCategory.setStartDate(prevCategory.getStartDate());
                daoCategory.setEndDate(daoTravelPhotoMetaData.getDate());
                list.set(list.size() - 1, daoCategory);
            } else {

                // The category number is userID, country code and current milliseconds joined by
                // underscores. Every step row inserted until the next country change carries this
                // number.
                category_num = (userID + "_" + daoTravelPhotoMetaData.getCountryCode() + "_" + System.currentTimeMillis());
                prevProgramName = daoTravelPhotoMetaData.getLocation_country_state();
                daoCategory.setTitle(prevProgramName);
                daoCategory.setCountryCode(daoTravelPhotoMetaData.getCountryCode());
                daoCategory.setFilepath1(daoTravelPhotoMetaData.getFilepath());
                daoCategory.setStartDate(daoTravelPhotoMetaData.getDate());
                daoCategory.setEndDate(daoTravelPhotoMetaData.getDate());
                daoCategory.setCategoryNum(category_num);
                list.add(daoCategory);
            }

            // Each photo becomes a step row tagged with the current category number. A
            // SQLException is logged and the loop continues with the next photo.
            try {
                TravelStepData data = new TravelStepData();
                data.setPath(daoTravelPhotoMetaData.getFilepath());
                // Resolves the content URI for the file; this is null when MediaStore has no row
                // with that path.
                String uri_path = getStringUriFromPath(daoTravelPhotoMetaData.getFilepath());
                data.setUri_path(uri_path);
                data.setAddress(daoTravelPhotoMetaData.getAddress());
                data.setCountry_name(daoTravelPhotoMetaData.getLocation_country());
                data.setCountry_code(daoTravelPhotoMetaData.getCountryCode());
                data.setLatitude(daoTravelPhotoMetaData.getLatitude());
                data.setLongitude(daoTravelPhotoMetaData.getLongitude());
                data.setOrigin_date(daoTravelPhotoMetaData.getDatetime());
                data.setSimple_date(daoTravelPhotoMetaData.getDate());
                data.setCategory_num(category_num);

                Log.i(TAG, "daoTrip country:" + daoTravelPhotoMetaData.getLocation_country());
                Log.i(TAG, "daoTrip path:" + daoTravelPhotoMetaData.getFilepath());
                Log.i(TAG, "daoTrip Category_num:" + category_num);
                database.insertTravelStep(data);
            } catch (SQLException e) {
                Log.e(TAG, "error:" + e.getLocalizedMessage());
            }
        }
        database.close();
        return list;
    }

    /**
     * Works like getCategory but starts from the this.startDate field instead of now, and gives up
     * once a window would start before a fixed millisecond cutoff. It is reached only through
     * onLoadMore, which runs only when isLoadDB is false, so a scan has set the field.
     */
    private ArrayList<DaoCategory> getCategoryMore() {
        ArrayList<String> pathArrayList = new ArrayList<>();
        Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN};

        ArrayList<DaoTrip> photoArrayList = new ArrayList<>();
        Date date = this.startDate;
        Date startDate = this.startDate;
        Date endDate;
        int i;
        for (i = 1; i <= 10; i++) {
            if(i==1) {
                date = this.startDate;
                startDate = this.startDate;
            }
            endDate = date;
            startDate = getPreviousYear(endDate);
            Log.i(TAG, "startDate2:" + startDate.toString());
            // The long is widened to float for this comparison, so at this magnitude the cutoff is
            // only precise to about 131 seconds. When the loop exits here, photoArrayList is
            // empty, because any non-empty pass would already have broken out, so the method
            // returns an empty list.
            if(startDate.getTime()<1260434900000F) {
                break;
            }

            long beforeTime2 = System.currentTimeMillis();
            Log.i(TAG, "##### " + i +" more start #####");
            Log.i(TAG, "cursor start time:" + beforeTime2);

            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";
            String whereClauseExternal = MediaStore.Images.Media.DATE_TAKEN + ">? and " + MediaStore.Images.Media.DATE_TAKEN + "<=?";
            Cursor cursorExternal2 = mContext.getContentResolver().query(uriExternal, proj, whereClauseExternal, new String[] { "" + startDate.getTime(), "" + endDate.getTime()}, sortOrder);
            int columnIndex = cursorExternal2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int linkColumnIndex = cursorExternal2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int dateColumnIndex = cursorExternal2.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            while (cursorExternal2.moveToNext()) {
                String path = cursorExternal2.getString(columnIndex);
                String link = cursorExternal2.getString(linkColumnIndex);
                String date1 = cursorExternal2.getString(dateColumnIndex);
                int nameIndex = path.lastIndexOf(link);
                if (nameIndex < 0) {
                    nameIndex = link.length();
                }
                if (!TextUtils.isEmpty(path)) {
                    pathArrayList.add(path);
                }
            }
            Log.i(TAG, "cursor count:" + cursorExternal2.getCount());
            cursorExternal2.close();
            long afterTime2 = System.currentTimeMillis();
            Log.i(TAG, "cursor end time:" + afterTime2);
            long secDiffTime = (afterTime2 - beforeTime2) / 1000;
            Log.i(TAG, "cursor loading duration:" + secDiffTime);
            Log.i(TAG, "##### " + i + " more end #####");


            photoArrayList = new ArrayList<>();
            for (String filepath : pathArrayList) {
                if (filepath != null && filepath.trim().length() > 0) {
                    DaoTrip daoTrip = getPhotoMetaData(filepath);
                    if (daoTrip != null) {
                        if(daoTrip!=null) {
                            Log.i(TAG, "daoTravelPhoto getCountryCode:"+daoTrip.getCountryCode());
                            photoArrayList.add(daoTrip);
                        }
                    }
                }
            }
            int size = photoArrayList.size();
            Log.i(TAG, "photoArrayList size:" + size);
            if(i==10) {
                break;
            }
            // Updated before the size check, as in getCategory, so the next load-more resumes
            // below this window.
            this.startDate = startDate;
            if(size != 0) {
                break;
            }
            // Moves the next window's upper end down to this window's lower end.
            date = startDate;
        }

        ArrayList<DaoCategory> list = new ArrayList<>();
        String category_num = "";
        database.open();
        String prevProgramName = "";
        for (int k = 0; k < photoArrayList.size(); k++) {
            DaoTrip daoTravelPhotoMetaData = photoArrayList.get(k);
            DaoCategory daoCategory = new DaoCategory();
            // Uses the same grouping as getCategory: consecutive photos from the same country
            // share one category and one category number.
            if (daoTravelPhotoMetaData.getLocation_country_state().equals(prevProgramName)) {
                DaoCategory prevCategory = list.get(list.size() - 1);
                daoCategory.setCountryCode(prevCategory.getCountryCode());
                daoCategory.setCategoryNum(prevCategory.getCategoryNum());
                daoCategory.setTitle(prevProgramName);
                daoCategory.setCountryCode(prevCategory.getCountryCode());
                daoCategory.setFilepath1(prevCategory.getFilepath1() + "######" + daoTravelPhotoMetaData.getFilepath());
                daoCategory.setStartDate(prevCategory.getStartDate());
                daoCategory.setEndDate(daoTravelPhotoMetaData.getDate());
                list.set(list.size() - 1, daoCategory);
            } else {
                category_num = (userID + "_" + daoTravelPhotoMetaData.getCountryCode() + "_" + System.currentTimeMillis());
                prevProgramName = daoTravelPhotoMetaData.getLocation_country_state();
                daoCategory.setTitle(prevProgramName);
                daoCategory.setCountryCode(daoTravelPhotoMetaData.getCountryCode());
                daoCategory.setFilepath1(daoTravelPhotoMetaData.getFilepath());
                daoCategory.setStartDate(daoTravelPhotoMetaData.getDate());
                daoCategory.setEndDate(daoTravelPhotoMetaData.getDate());
                daoCategory.setCategoryNum(category_num);
                list.add(daoCategory);
            }

            try {
                TravelStepData data = new TravelStepData();
                data.setPath(daoTravelPhotoMetaData.getFilepath());
                String uri_path = getStringUriFromPath(daoTravelPhotoMetaData.getFilepath());
                data.setUri_path(uri_path);
                data.setAddress(daoTravelPhotoMetaData.getAddress());
                data.setCountry_name(daoTravelPhotoMetaData.getLocation_country());
                data.setCountry_code(daoTravelPhotoMetaData.getCountryCode());
                data.setLatitude(daoTravelPhotoMetaData.getLatitude());
                data.setLongitude(daoTravelPhotoMetaData.getLongitude());
                data.setOrigin_date(daoTravelPhotoMetaData.getDatetime());
                data.setSimple_date(daoTravelPhotoMetaData.getDate());
                data.setCategory_num(category_num);

                Log.i(TAG, "daoTrip country:" + daoTravelPhotoMetaData.getLocation_country());
                Log.i(TAG, "daoTrip path:" + daoTravelPhotoMetaData.getFilepath());
                Log.i(TAG, "daoTrip uripath:" + uri_path);
                database.insertTravelStep(data);
            } catch (SQLException e) {
                Log.e(TAG, "error:" + e.getLocalizedMessage());
            }
        }
        database.close();
        return list;
    }

    /**
     * Returns a DaoTrip only when all five EXIF tags are present, the position is outside the box,
     * and the geocoder returns both a country and an address; otherwise it returns null. Any
     * exception, including IllegalArgumentException from the coordinate parser, is logged and also
     * yields null.
     */
    private DaoTrip getPhotoMetaData(String filepath) {
        DaoTrip daoTravelPhotoMetaData = null;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            String Latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String LatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String locationTime = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if ((Latitude != null) && (LatitudeRef != null) && (longitude != null) && (longitudeRef != null) && (locationTime != null)) {
                double lat = convertRationalLatLonToDouble(Latitude, LatitudeRef);
                double lng = convertRationalLatLonToDouble(longitude, longitudeRef);

                // Both formats use UTC, so the calendar day in the EXIF text carries over
                // unchanged: "Y:M:D h:m:s" becomes "Y.M.D".
                SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                srcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dstFormat = new SimpleDateFormat("yyyy.MM.dd");
                dstFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // 한국 위도/경도 범위 밖에서 찍은 사진만 처리
                if(lat < 33.11111111 || lat > 43.00972222
                        || lng < 124.19583333 || lng > 131.87222222) {
                    // Runs one Geocoder lookup per photo. This is why the callers run on
                    // background threads.
                    final DaoTrip _daoTemp = convertToAddress(lat, lng);
                    if (_daoTemp != null) {
                        if (_daoTemp.getLocation_country() != null && _daoTemp.getAddress() != null) {
                            daoTravelPhotoMetaData = new DaoTrip();
                            daoTravelPhotoMetaData.setFilepath(filepath);
                            daoTravelPhotoMetaData.setDatetime(exif.getAttribute(ExifInterface.TAG_DATETIME));
                            daoTravelPhotoMetaData.setLatitude(_daoTemp.getLatitude());
                            daoTravelPhotoMetaData.setLongitude(_daoTemp.getLongitude());
                            daoTravelPhotoMetaData.setAddress(_daoTemp.getAddress());
                            daoTravelPhotoMetaData.setLocation_country(_daoTemp.getLocation_country());
                            daoTravelPhotoMetaData.setCountryCode(_daoTemp.getCountryCode());
                            String location_state = _daoTemp.getLocation_state();
                            // The grouping key gets the country name, not the state, so categories
                            // split by country only.
                            daoTravelPhotoMetaData.setLocation_country_state(_daoTemp.getLocation_country());
                            daoTravelPhotoMetaData.setLocation_state(location_state);

                            try {
                                Date oDate = srcFormat.parse(exif.getAttribute(ExifInterface.TAG_DATETIME));
                                String convDate = dstFormat.format(oDate);
                                daoTravelPhotoMetaData.setDate(convDate);
                            } catch (ParseException e) {
                                Log.e(TAG, "error:" + e.getLocalizedMessage());
                                daoTravelPhotoMetaData.setDate("");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.getMessage());
        }
        return daoTravelPhotoMetaData;
    }

    /**
     * Variant that applies no box filter and needs only a non-null address. It fills no date or
     * country code and swallows every exception without logging.
     */
    private DaoTrip getPhotoMetaDataBackup(String filepath) {
        DaoTrip daoTravelPhotoMetaData = null;
        try {
            ExifInterface exif = new ExifInterface(filepath);
            String Latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String LatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String locationTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if ((Latitude != null) && (LatitudeRef != null) && (longitude != null) && (longitudeRef != null) && (locationTime != null)) {
                double lat = convertRationalLatLonToDouble(Latitude, LatitudeRef);
                double lng = convertRationalLatLonToDouble(longitude, longitudeRef);


                final DaoTrip _daoTemp = convertToAddress(lat, lng);
                if (_daoTemp != null) {
                    if (_daoTemp.getAddress() != null) {
                        daoTravelPhotoMetaData = new DaoTrip();
                        daoTravelPhotoMetaData.setFilepath(filepath);
                        daoTravelPhotoMetaData.setDatetime(exif.getAttribute(ExifInterface.TAG_DATETIME));
                        daoTravelPhotoMetaData.setLatitude(_daoTemp.getLatitude());
                        daoTravelPhotoMetaData.setLongitude(_daoTemp.getLongitude());
                        daoTravelPhotoMetaData.setAddress(_daoTemp.getAddress());
                        daoTravelPhotoMetaData.setLocation_country(_daoTemp.getLocation_country());
                        daoTravelPhotoMetaData.setLocation_state(_daoTemp.getLocation_state());
                    }
                }
            }
        } catch (Exception e) {
        }
        return daoTravelPhotoMetaData;
    }

    /**
     * Parses an EXIF rational triple "deg/den,min/den,sec/den" into decimal degrees. For example,
     * "37/1,30/1,0/1" with "N" gives 37 + 30/60 + 0/3600 = 37.5, and with "S" gives −37.5. A bad
     * number, fewer than three parts or an unknown ref throws IllegalArgumentException. A zero
     * denominator yields infinity or NaN rather than an exception.
     */
    private static double convertRationalLatLonToDouble(String rationalString, String ref) {
        try {
            String[] parts = rationalString.split(",", -1);
            String[] pair;
            pair = parts[0].split("/", -1);
            double degrees = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            pair = parts[1].split("/", -1);
            double minutes = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            pair = parts[2].split("/", -1);
            double seconds = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
            double result = degrees + (minutes / 60) + (seconds / 3600);
            if ((ref.equals("S") || ref.equals("W"))) {
                return -result;
            } else if (ref.equals("N") || ref.equals("E")) {
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reverse-geocodes one point with Locale.KOREA, so names come back in that locale where the
     * service supports it. An IOException is logged and treated like no result, returning null.
     * Otherwise it returns the first match's first address line, admin area, country name and
     * code, with the input coordinates echoed back.
     */
    private DaoTrip convertToAddress(double latitude, double longitude) {
        List<Address> listAddress = null;
        Geocoder mGeoCoder = new Geocoder(mContext, Locale.KOREA);
        try {
            listAddress = mGeoCoder.getFromLocation(latitude, longitude,1);
        } catch (IOException e) {
            Log.e(TAG, "error:" + e.getMessage());
        }

        if (listAddress!=null && listAddress.size() > 0) {
            Address current = listAddress.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            for(int i = 0; i <= current.getMaxAddressLineIndex(); i++){
                addressFragments.add(current.getAddressLine(i));
                Log.i(TAG,"address:" + current.getAddressLine(i));
            }
            String address = current.getAddressLine(0);
            String state = current.getAdminArea();
            String country = current.getCountryName();
            String countryCode = current.getCountryCode();
            DaoTrip daoTravelPhotoMetaData = new DaoTrip();
            daoTravelPhotoMetaData.setAddress(address);
            daoTravelPhotoMetaData.setLocation_country(country);
            daoTravelPhotoMetaData.setLocation_state(state);
            daoTravelPhotoMetaData.setLatitude(latitude);
            daoTravelPhotoMetaData.setLongitude(longitude);
            daoTravelPhotoMetaData.setCountryCode(countryCode);
            return daoTravelPhotoMetaData;
        }

        return null;
    }

    /**
     * Posts dialog creation to a Handler on the calling thread with zero delay. Backing out of the
     * dialog cancels the first-scan task with interruption.
     */
    public void loading() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setIndeterminate(true);  // 시간, 용량의 수치가 나오지 않는 프로그레스 다일로그.
                progressDialog.setMessage("잠시만 기다려 주세요");
                progressDialog.setCanceledOnTouchOutside(false); // 바깥 영역 터치로는 취소 불가
                progressDialog.setCancelable(true); // 백버튼으로는 취소 가능
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if(getPhotoTask!=null&& !getPhotoTask.isCancelled()) getPhotoTask.cancel(true);
                    }
                });
                progressDialog.show();
            }
        }, 0);
    }

    /**
     * Posted to the same looper as loading, so it runs after the dialog has been created and
     * shown.
     */
    public void loadingEnd() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressDialog.dismiss();    // 닫기
            }
        }, 0);
    }

    //////////리사이클러뷰//////////
    @Override
    public void onRefresh() {
        // Drops the stored travel data and clears isLoadDB, then repeats the permission check.
        // With an empty table, that check leads to a full rescan. The spinner stops at once, and
        // the progress dialog covers the scan.
        database.open();
        database.dropTravelData();
        database.close();
        isLoadDB = false;
        adapter.setInitPreviousTotalItemCount();
        adapter.setMoreLoading(false);
        checkPermission();
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onLoadMore() {
        Log.i(TAG, "onLoadMore");
        // Categories loaded from the database cache never trigger a load-more scan.
        if(!isLoadDB) {
            adapter.setProgressMore(true);
            // The fetch is delayed by 500 ms after the progress row is shown. The permission
            // request here uses REQUEST_CODE_PERMISSIONS_MORE, so a grant starts GetPhotoTaskMore.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 23) {
                        int permissionResult = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                        List<String> requestPermission = new ArrayList<String>();
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            requestPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (!requestPermission.isEmpty()) {
                            requestPermissions(requestPermission.toArray(new String[requestPermission.size()]), REQUEST_CODE_PERMISSIONS_MORE);
                            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                        } else {
                            getPhotoTaskMore = new GetPhotoTaskMore();
                            getPhotoTaskMore.execute();
                        }
                    } else {
                        getPhotoTaskMore = new GetPhotoTaskMore();
                        getPhotoTaskMore.execute();
                    }
                }
            }, 500);
        }
    }

    /**
     * Hands the whole current list to the adapter.
     */
    private void loadData(){
        if(mCategoryArrayList!=null) {
            adapter.addAll(mCategoryArrayList);
        }
    }

    /**
     * Performs the first scan. The progress dialog shows on the main thread, then the background
     * thread runs getCategory and stores one category row per result. The list is then shown.
     */
    class GetPhotoTask extends AsyncTask< Void, Integer, ArrayList<DaoCategory>> {

        protected void onPreExecute() {
            loading();
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DaoCategory> doInBackground( Void ... params ) {
                // The string arguments are not read by getCategory. The windows always start from
                // the current time.
                ArrayList<DaoCategory> mCategoryArrayList = getCategory("2019-12-01 00:00:00", "2019-12-31 23:59:59");
                if(mCategoryArrayList!=null&&mCategoryArrayList.size()>0) {
                    try {
                        database.open();
                        // One TravelCategoryData object is reused for every insert. Each insert
                        // gets the fields set on that pass.
                        TravelCategoryData data = new TravelCategoryData();
                        for(DaoCategory daoCategory : mCategoryArrayList) {
                            data.setPath(daoCategory.getFilepath1());
                            data.setCountry_name(daoCategory.getTitle());
                            data.setStart_date(daoCategory.getStartDate());
                            data.setEnd_date(daoCategory.getEndDate());
                            data.setCategory_num(daoCategory.getCategoryNum());
                            data.setPath(daoCategory.getFilepath1());
                            // The photo count is the number of "######"-joined paths. For example,
                            // "a.jpg######b.jpg" gives 2.
                            String[] filepathArray = daoCategory.getFilepath1().split("######");
                            data.setPhoto_count(filepathArray.length);
                            database.insertTravelCategory(data);
                        }
                        database.close();
                    } catch (SQLException e) {
                        Log.e(TAG, "error:" + e.getLocalizedMessage());
                    }
                }
                return mCategoryArrayList;

        }

        protected void onProgressUpdate( Integer ... value ) {
            super.onProgressUpdate(value);
        }

        @Override
        protected void onPostExecute( ArrayList<DaoCategory> mCategoryArrayList ) {
            loadingEnd();

            // Assigns the fragment field. The parameter of the same name shadows it inside this
            // method.
            CategoryActivityBackup.this.mCategoryArrayList = mCategoryArrayList;

            loadData();

            super.onPostExecute( mCategoryArrayList );
        }

        protected void onCancelled() {
            super.onCancelled();
        }

    }

    /**
     * Performs a load-more scan through getCategoryMore. It stores category rows like
     * GetPhotoTask, shows no dialog and relies on the adapter's progress row instead.
     */
    class GetPhotoTaskMore extends AsyncTask< Void, Integer, ArrayList<DaoCategory>> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DaoCategory> doInBackground( Void ... params ) {
            Log.i(TAG, "GetPhotoTaskMore doInBackground");

            ArrayList<DaoCategory> mCategoryArrayListMore = getCategoryMore();
            if(mCategoryArrayListMore!=null&&mCategoryArrayListMore.size()>0) {
                try {
                    database.open();
                    TravelCategoryData data = new TravelCategoryData();
                    for(DaoCategory daoCategory : mCategoryArrayListMore) {
                        data.setPath(daoCategory.getFilepath1());
                        data.setCountry_name(daoCategory.getTitle());
                        data.setStart_date(daoCategory.getStartDate());
                        data.setEnd_date(daoCategory.getEndDate());
                        data.setCategory_num(daoCategory.getCategoryNum());
                        data.setPath(daoCategory.getFilepath1());
                        String[] filepathArray = daoCategory.getFilepath1().split("######");
                        data.setPhoto_count(filepathArray.length);
                        database.insertTravelCategory(data);
                    }
                    database.close();
                } catch (SQLException e) {
                    Log.e(TAG, "error:" + e.getLocalizedMessage());
                }
            }
            return mCategoryArrayListMore;
        }

        protected void onProgressUpdate( Integer ... value ) {
            super.onProgressUpdate(value);
        }

        @Override
        protected void onPostExecute(ArrayList<DaoCategory> mCategoryArrayListMore) {
            Log.i(TAG, "GetPhotoTaskMore onPostExecute:"+mCategoryArrayListMore.size());
            if(mCategoryArrayListMore!=null&&mCategoryArrayListMore.size()>0) {
                // The old batch is cleared and replaced, so the field holds only the newest batch.
                // addItemMore appends it to the adapter.
                mCategoryArrayList.clear();
                adapter.setProgressMore(false);
                adapter.setMoreLoading(false);
                mCategoryArrayList = mCategoryArrayListMore;
                adapter.addItemMore(mCategoryArrayList);

                ///////화면 전체를 채우지 못했다면 추가 로딩///////
                int totalHeight = recyclerView.getHeight();
                LayoutInflater vi = (LayoutInflater) LayoutInflater.from(mContext);
                View v = vi.inflate(R.layout.trip_item, null, false);
                v.measure(0, 0);
                int  height = v.getMeasuredHeight();
                Log.i(TAG, "height:"+height);
                Log.i(TAG, "totalHeight:"+totalHeight);
                if(totalHeight>0&&height>0) {
                    if(adapter.getItemCount()>0) {
                        if (totalHeight> (height*adapter.getItemCount())) {
                            adapter.setMoreLoading(true);
                            onLoadMore();
                        }
                    }
                }
            } else {
                // An empty scan hides the progress row and re-enables load-more without adding
                // items.
                adapter.setProgressMore(false);
                adapter.setMoreLoading(false);
            }
            super.onPostExecute(mCategoryArrayListMore);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Subtracts one calendar year in the default time zone. A leap day clamps to the last day of
     * that month in the prior year.
     */
    public Date getPreviousYear(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, -1);
        return c.getTime();
    }

    /**
     * Draws three distinct indices in [0, size). A clash decrements i, so that slot is drawn
     * again. Random.nextInt needs a positive size.
     */
    private List<Integer> randomNumber(int size) {
        int[] arrRandom = new int[3];
        List<Integer> randomList = new ArrayList<>();
        Random rand = new Random();

        for(int i = 0; i<=2; i++) {
            arrRandom[i] = rand.nextInt(size);
            for(int j=0; j<i; j++){
                if(arrRandom[i] == arrRandom[j]){
                    i--;
                }
            }
        }
        for(int i = 0; i<3; i++) {
            randomList.add(arrRandom[i]);
        }
        return randomList;
    }

    @Override
    public void onDestroy() {
        // Both tasks are cancelled with interruption. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so no UI update follows.
        if(getPhotoTask!=null&& !getPhotoTask.isCancelled()) {
            getPhotoTask.cancel(true);
        }

        if(getPhotoTaskMore!=null&& !getPhotoTaskMore.isCancelled()) {
            getPhotoTaskMore.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission is re-read with checkSelfPermission rather than taken from grantResults. A
        // denial shows a short toast and starts nothing.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getPhotoTask = new GetPhotoTask();
                    getPhotoTask.execute();
                } else {
                    Toast.makeText(mContext, "사진을 불러 올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_PERMISSIONS_MORE:
                if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getPhotoTaskMore = new GetPhotoTaskMore();
                    getPhotoTaskMore.execute();
                } else {
                    Toast.makeText(mContext, "사진을 불러 올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the MediaStore image whose _data column equals the given file path and returns its
     * content URI. For example, id 42 gives EXTERNAL_CONTENT_URI with "/42" appended. It returns
     * null when no row matches.
     */
    public String getStringUriFromPath(String path) {
        Uri mUri = Uri.parse(path);
        String filePath = mUri.getPath();
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{filePath}, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        return uri.toString();
    }
}
