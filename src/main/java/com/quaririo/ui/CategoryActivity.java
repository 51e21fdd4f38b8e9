package com.quaririo.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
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
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.quaririo.utils.RecyclerAdapter;
import com.quaririo.utils.RetrofitExService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CategoryActivity extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RecyclerAdapter.OnLoadMoreListener {

    // 모든 AsyncTask의 작업이 끝났는지 체크하는 count
    public static int completeAsyncTaskCount = -1;

    // 새로고침으로 최신 사진만 조회하는 중이면 true
    private static boolean isRefresh = false;

    // 동시에 실행할 AsyncTask 개수 (1년 단위)
    public static int AsyncTaskMaxCount = 11;

    public static final String BROADCAST_MESSAGE = "RefreshTabFragmentTravel"; // broadcast msg

    public static final String BROADCAST_LONG_MESSAGE = "PostDataTabFragmentTravel"; // broadcast msg

    private BroadcastReceiver mReceiver = null;

    final int REQUEST_CODE_PERMISSIONS = 1;
    final int REQUEST_CODE_PERMISSIONS_MORE = 2;

    // 스와이프 레이아웃
    SwipeRefreshLayout swipeRefresh;

    private ProgressDialog progressDialog;

    private TextView txtRequestPermission;

    private TextView txtNodata;

    private Context mContext;

    //Database
    DBManager database;

    private AppPrefs mPrefs;

    //사용자 아이디
    private String userID;

    private final String TAG = "CategoryActivity";

    //카테고리 배열
    private ArrayList<DaoCategory> mCategoryArrayList;

    // 이미지 읽기 AsyncTask
    private GetPhotoTask getPhotoTask;

    // 현재 날짜에서 1년 전까지의 데이터를 읽었으면 하나의 작업은 완료 count 처리한다.
    private GetCategotyTask getCategotyTask;

    // 더 읽기 이미지 읽기 AsyncTask
    private GetPhotoTaskMore getPhotoTaskMore;

    private Date startDate;

    private RecyclerView recyclerView;

    private RecyclerAdapter adapter;

    private AlertDialog msgDialogComplete;

    // database에 이미 로딩을 했었으면 true 그렇지 않으면 false
    boolean isLoadDB = false;

    // 모든 AsyncTask의 작업이 모두 완료된 상태면 true 아니면 false
    private boolean isComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mContext = this.getActivity();

        // DB 인스턴스 생성
        database = new DBManager(mContext);

        mPrefs = new AppPrefs(mContext);

        userID = mPrefs.getPreferenceStringValue("user_id");

        DebugLog.d("test_travel onCreate()<--");

        mCategoryArrayList = new ArrayList<>();

        postClickLogData("Travelphoto");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = null;

        String tag = getTag();

        if(tag.equals("travel")) {
            v = setTabViewTravel(inflater);
            checkPermission();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        if(getPhotoTask != null && !getPhotoTask.isCancelled()) {
            getPhotoTask.cancel(true);
        }

        if(getPhotoTaskMore != null && !getPhotoTaskMore.isCancelled()) {
            getPhotoTaskMore.cancel(true);
        }

        if(getCategotyTask != null && !getCategotyTask.isCancelled()) {
            getCategotyTask.cancel(true);
        }

        if(database != null && database.isOpen()) database.close();

        if(msgDialogComplete != null && msgDialogComplete.isShowing()) msgDialogComplete.dismiss();

        super.onDestroy();
    }

    private void postClickLogData(final String title) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("param1", userID);
        param.put("param2", title);
        param.put("param3", "Android");

        DebugLog.d("test_travel postClickLogData--> param1: "+ userID);
        DebugLog.d("test_travel postClickLogData--> param2: "+ title);
        DebugLog.d("test_travel postClickLogData--> param3: Android");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://203.0.113.1:4001")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RetrofitExService serv = retrofit.create(RetrofitExService.class);

        Call<ResponseBody> call = serv.postClickLogData(param);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                Log.d(TAG, "onResponse:"+response.toString());

                try {
                    if (response.body() != null) {
                        final String body = response.body().string();
                        DebugLog.d("test_travel postClickLogData onResponse: " + body);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.isSuccessful()) {
                    Log.d(TAG, "response code : "+response.code());
                } else {
                    Log.d(TAG, "response code : "+response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.d(TAG, "onFailure");
            }
        });
    }

    private void checkPermission() {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // 현재 권한이 부여되었는지 확인
            int cameraState = mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> listPermission = new ArrayList<>();

            // 권한이 부여되지 않았다면 팝업창을 띄워서 권한 요청 수행
            if(cameraState != PackageManager.PERMISSION_GRANTED) {
                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(!listPermission.isEmpty()) {
                String[] requestPermissions = new String[listPermission.size()];
                requestPermissions = listPermission.toArray(requestPermissions);

                // 이 requestCode는 onRequestPermissionsResult 메소드에서 캐치
                requestPermissions(requestPermissions, REQUEST_CODE_PERMISSIONS);

                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else {
                // 사진정보 접근에 동의하지 않았으면 동의 여부를 묻는다.
                if(mPrefs.getPreferenceStringValue("PHOTO_ACCESS_AGREE").length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle("알림");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("사진정보에 접근하는 것을 동의하시겠습니까?");
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // 사진정보 접근에 동의한 것으로 한다.
                            txtRequestPermission.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "1");

                            loadCategory();
                        }
                    });
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // 사진정보에 접근을 동의하지 않은 것으로 한다.
                            mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "");
                            txtRequestPermission.setVisibility(View.VISIBLE);
                            swipeRefresh.setVisibility(View.GONE);
                        }
                    });
                    alertDialog.show();
                } else {
                    loadCategory();
                }
            }
        } else {
            // 사진정보 접근에 동의하지 않았으면 동의 여부를 묻는다.
            if(mPrefs.getPreferenceStringValue("PHOTO_ACCESS_AGREE").length() == 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle("알림");
                alertDialog.setCancelable(false);
                alertDialog.setMessage("사진정보에 접근하는 것을 동의하시겠습니까?");
                alertDialog.setButton(Dialog.BUTTON_POSITIVE, "예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 사진정보 접근에 동의한 것으로 한다.
                        txtRequestPermission.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                        mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "1");

                        loadCategory();
                    }
                });
                alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // 사진정보에 접근을 동의하지 않은 것으로 한다.
                        mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "");
                        txtRequestPermission.setVisibility(View.VISIBLE);
                        swipeRefresh.setVisibility(View.GONE);
                    }
                });
                alertDialog.show();
            } else {
                loadCategory();
            }
        }
    }

    // 카테고리를 로드한다.
    private void loadCategory() {

        Log.i(TAG, "loadCategory");
        DebugLog.d("test_travel loadCategory()<--");

        isRefresh = false;

        if(!database.isOpen()) database.open();

        database.createTravelTable();

        Cursor cursor = database.getTravelCategoryData();

        mCategoryArrayList = new ArrayList<>();

        loading();

        if(cursor == null || cursor.getCount() == 0) {
            DebugLog.d("test_travel loadCategory cursor is null or count==0");
            if(cursor != null) cursor.close();

            if(isComplete) {
                txtNodata.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
                loadingEnd();
                return;
            }

            txtNodata.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);

            completeAsyncTaskCount = 0;

            // 현재 리스트를 Clear 시킨다.
            adapter.clearItems();

            Date date = null;
            Date previousDate = null;

            AsyncTaskMaxCount = 11;
            Log.i(TAG, "AsyncTaskMaxCount:"+AsyncTaskMaxCount);

            // 1년 단위로 나누어 AsyncTask를 실행한다.
            for (int i=0;i<AsyncTaskMaxCount;i++){
                if(date == null) {
                    date = new Date();
                } else {
                    date = previousDate;
                }
                previousDate = getPreviousYear(date);

                DebugLog.d("test_travel in for loop startDate: "+previousDate.toString());
                DebugLog.d("test_travel in for loop endDate  : "+date.toString());
                Long longBeforeDate = previousDate.getTime();
                Long longNowDate = date.getTime();
                Long[] arr = {longBeforeDate, longNowDate};

                getCategotyTask = new GetCategotyTask();
                getCategotyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
            }
        } else {
            DebugLog.d("test_travel loadCategory cursor is not null && count>0");
            isLoadDB = true;

            cursor.moveToFirst();

            do {
                String filePath = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_PATH));
                String country_name = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_COUNTRY_NAME));
                String country_code = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_COUNTRY_CODE));
                String start_date = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_STARTDATE));
                String end_date = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_ENDDATE));
                String category_num = cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_CATEGORY_NUM));
                int photo_count = cursor.getInt(cursor.getColumnIndex(TravelCategoryData.FIELD_PHOTO_COUNT));

                DaoCategory daoCategory = new DaoCategory();
                daoCategory.setFilepath1(filePath);
                daoCategory.setTitle(country_name);
                daoCategory.setCountryCode(country_code);
                daoCategory.setStartDate(start_date);
                daoCategory.setEndDate(end_date);
                daoCategory.setCategoryNum(category_num);
                daoCategory.setCount(photo_count);

                mCategoryArrayList.add(daoCategory);

            } while(cursor.moveToNext());

            cursor.close();

            if(mCategoryArrayList != null && mCategoryArrayList.size() > 0) {
                loadData();

                String uploadedTime = mPrefs.getPreferenceStringValue("CATEGORY_UPLOADED_DATETIME");

                Log.i(TAG, "uploadedTime:"+uploadedTime);

                if(uploadedTime.length() == 0) {
                    UploadCategoryInfoTask uploadCategoryInfoTask = new UploadCategoryInfoTask();
                    uploadCategoryInfoTask.execute();
                }
            }

            loadingEnd();
        }
    }

    // 이미 DataBase를 로딩한 경우 새로고침을 했으면 이 메서드를 호출한다.
    // SharedPreference에 저장된 loaded_date를 기준으로 최신 사진을 조회한다.
    private void refresh() {

        isComplete = false;

        if(completeAsyncTaskCount != -1 && completeAsyncTaskCount != AsyncTaskMaxCount) {
            Toast.makeText(mContext, "이미지를 불러오는 중에는 해당 기능을 이용할 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(adapter.getAllItems() == null || adapter.getAllItems().size() == 0) {
            checkPermission();
            return;
        }

        if(!database.isOpen()) database.open();

        database.createTravelTable();

        loading();

        String origin_date = mPrefs.getPreferenceStringValue("CATEGORY_LOADED_DATE");

        Log.i(TAG, "origin_date:"+origin_date);

        // 이미 DB에 로딩한 기록이 없으면 return
        if(origin_date.length() == 0) return;

        completeAsyncTaskCount = 0;
        AsyncTaskMaxCount = 1;

        isRefresh = true;

        Date date = null;
        Date previousDate = null;

        for (int i=0;i<AsyncTaskMaxCount;i++){
            if(date == null) {
                date = new Date();
            } else {
                date = previousDate;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

            try {
                previousDate = simpleDateFormat.parse(origin_date);
            } catch (ParseException e) {
                Log.e(TAG, "error:"+e.getLocalizedMessage());

                previousDate = getPreviousYear(date);
            }

            Long longBeforeDate = previousDate.getTime();
            Long longNowDate = date.getTime();
            Long[] arr = {longBeforeDate, longNowDate};

            getCategotyTask = new GetCategotyTask();
            getCategotyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
        }
    }

    private View setTabViewTravel(LayoutInflater inflater) {
        View v = null;
        v = inflater.inflate(R.layout.activity_trip, null);

        ImageButton imgBtnEvent = v.findViewById(R.id.imgBtnEvent);
        imgBtnEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/74ho6KJFmp0"));
                startActivity(i);
            }
        });

        Button btnRegister = v.findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String id = mPrefs.getPreferenceStringValue("user_id");

                Intent i = new Intent(mContext, WebClient.class);
                String url = "http://203.0.113.1:4001/user/?name=" + id;
                i.putExtra("url", url);
                i.putExtra("title", "여행의 발자취");
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        txtRequestPermission = v.findViewById(R.id.txtRequestPermission);
        txtNodata = v.findViewById(R.id.txtNodata);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        recyclerView = v.findViewById(R.id.listTrip);

        RecyclerDecoration spaceDecoration = new RecyclerDecoration(20);
        recyclerView.addItemDecoration(spaceDecoration);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new RecyclerAdapter(mContext, this);
        recyclerView.setAdapter(adapter);
        adapter.setLinearLayoutManager(linearLayoutManager);
        adapter.setRecyclerView(recyclerView);

        // init
        txtNodata.setVisibility(View.GONE);

        // 사진 정보 접근 권한에 동의하지 않았을 때
        if(mPrefs.getPreferenceStringValue("PHOTO_ACCESS_AGREE").length() == 0) {
            txtRequestPermission.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        } else {
            txtRequestPermission.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }

        txtRequestPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPrefs.getPreferenceStringValue("PHOTO_ACCESS_AGREE").length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle("알림");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("사진정보에 접근하는 것을 동의하시겠습니까?");
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // 사진정보 접근에 동의한 것으로 한다.
                            txtRequestPermission.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "1");

                            loadCategory();
                        }
                    });
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // 사진정보에 접근을 동의하지 않은 것으로 한다.
                            mPrefs.setPreferenceStringValue("PHOTO_ACCESS_AGREE", "");
                            txtRequestPermission.setVisibility(View.VISIBLE);
                            swipeRefresh.setVisibility(View.GONE);
                        }
                    });
                    alertDialog.show();
                } else {
                    loadCategory();
                }
            }
        });

        return v;
    }

    private ArrayList<DaoCategory> getCategory(String start_date, String end_date) {
        DebugLog.d("test_travel getCategory()<--");

        ArrayList<DaoCategory> resultDaoCategory = null;

        Uri MediaUri;
        ArrayList<String> arrFilePath = new ArrayList<>();
        MediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] proj = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
        };
        Date endDate = new Date();
        ArrayList<DaoTrip> photoArrayList;
        int ii = 1;
        while (true) {
            if(ii == 1) {
                endDate = new Date();
            }

            long startTime = System.currentTimeMillis();
            Log.i(TAG, "##### "+ii+" start #####");
            Log.i(TAG, "cursor start time:"+startTime);

            Date previousDate = getPreviousYear(endDate);

            Log.i(TAG, "startDate:"+previousDate.toString());

            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(MediaUri, proj, MediaStore.Images.Media.DATE_TAKEN + ">? and " + MediaStore.Images.Media.DATE_TAKEN + "<=?", new String[]{previousDate.getTime() + "", endDate.getTime() + ""}, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            int imageIdColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int createdDateColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            while (cursor.moveToNext()) {
                String imageId = cursor.getString(imageIdColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                String createdDate = cursor.getString(createdDateColumnIndex);
                if (!TextUtils.isEmpty(imageId)) {
                    arrFilePath.add(imageId);
                }
            }
            Log.i(TAG, "cursor count:"+cursor.getCount());

            long endTime = System.currentTimeMillis();

            Log.i(TAG, "cursor end time:"+endTime);

            Log.i(TAG, "cursor loading duration:"+(endTime-startTime)/1000);

            Log.i(TAG, "##### "+ii+" end #####");

            cursor.close();

            photoArrayList = new ArrayList<>();

            for(String filepath : arrFilePath) {
                if(filepath == null || filepath.trim().length() == 0) continue;
                DaoTrip daoTrip = getPhotoMetaData(filepath);

                if(daoTrip != null && !daoTrip.isKorea()) {
                    Log.i(TAG, "daoTravelPhoto getCountryCode:" + daoTrip.getCountryCode());
                    photoArrayList.add(daoTrip);
                }
            }

            int size = photoArrayList.size();

            Log.i(TAG, "photoArrayList size:"+size);

            ii++;

            if(ii == AsyncTaskMaxCount) break;

            // 더 읽기에서 이어서 조회할 수 있도록 조회한 시작 날짜를 저장한다.
            startDate = previousDate;

            if(size != 0) break;

            endDate = previousDate;
        }

        ArrayList<DaoCategory> in_DaoCategory = new ArrayList<>();
        String strCategoryNum = "";
        String tempLocationCountryState = "";

        int size = photoArrayList.size();

        for(int i=0; i<size; i++) {
            DaoTrip daoCountry = photoArrayList.get(i);
            // 카테고리별로 나누기

            DaoCategory daoCategory = new DaoCategory();

            if(daoCountry.getLocation_country_state().equals(tempLocationCountryState)) {
                DaoCategory beforeDaoCategory = in_DaoCategory.get(in_DaoCategory.size()-1);
                daoCategory.setCountryCode(beforeDaoCategory.getCountryCode());
                daoCategory.setCategoryNum(beforeDaoCategory.getCategoryNum());
                daoCategory.setTitle(tempLocationCountryState);
                daoCategory.setFilepath1(beforeDaoCategory.getFilepath1()+"######"+daoCountry.getFilepath());
                daoCategory.setStartDate(beforeDaoCategory.getStartDate());
                daoCategory.setEndDate(daoCountry.getDate());
                in_DaoCategory.set(in_DaoCategory.size()-1, daoCategory);
            } else {
                strCategoryNum = userID + "_" +  daoCountry.getCountryCode() + "_" + daoCountry.getDate();
                tempLocationCountryState = daoCountry.getLocation_country_state();
                daoCategory.setTitle(tempLocationCountryState);
                daoCategory.setCountryCode(daoCountry.getCountryCode());
                daoCategory.setFilepath1(daoCountry.getFilepath());
                daoCategory.setStartDate(daoCountry.getDate());
                daoCategory.setEndDate(daoCountry.getDate());
                daoCategory.setCategoryNum(strCategoryNum);
                in_DaoCategory.add(daoCategory);
            }

            // 스탭저장하기
            try {
                TravelStepData data = new TravelStepData();
                data.setPath(daoCountry.getFilepath());
                data.setUri_path(daoCountry.getFilepath());
                data.setAddress(daoCountry.getAddress());
                data.setCountry_name(daoCountry.getLocation_country());
                data.setCountry_code(daoCountry.getCountryCode());
                data.setLatitude(daoCountry.getLatitude());
                data.setLongitude(daoCountry.getLongitude());
                data.setOrigin_date(daoCountry.getDatetime());
                data.setSimple_date(daoCountry.getDate());
                data.setCategory_num(strCategoryNum);

                Log.i(TAG, "daoTrip country:" + daoCountry.getLocation_country());
                Log.i(TAG, "daoTrip path:" + daoCountry.getFilepath());
                Log.i(TAG, "daoTrip Category_num:" + strCategoryNum);

                database.insertTravelStep(data);

            } catch(SQLException e) {
                Log.e(TAG, "error:"+e.getLocalizedMessage());
            }
        }

        resultDaoCategory = in_DaoCategory;

        return resultDaoCategory;
    }

    // 더보기로 이미지를 읽을 때 저장된 startDate를 기준으로 1년씩 이전 날짜를 조회한다. DATE_TAKEN을 사용한다.
    private ArrayList<DaoCategory> getCategoryMore() {
        ArrayList<DaoCategory> resultDaoCategory = null;

        Uri MediaUri;
        ArrayList<String> arrFilePath = new ArrayList<>();
        MediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] proj = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
        };

        ArrayList<DaoTrip> photoArrayList = new ArrayList<>();
        ArrayList<DaoCategory> in_DaoCategory = new ArrayList<>();
        String strCategoryNum = "";
        String tempLocationCountryState = "";

        Date nextEndDate = startDate;
        int ii = 1;
        int size = 0;
        do {
            if(ii == 1) {
                nextEndDate = startDate;
            }

            Date startDate2 = getPreviousYear(nextEndDate);

            Log.i(TAG, "startDate2:"+startDate2.toString());

            // 2009년 12월 이전으로는 조회하지 않는다.
            if(startDate2.getTime() < 1260434900000F) break;

            long startTime = System.currentTimeMillis();
            Log.i(TAG, "##### "+ii+" more start #####");
            Log.i(TAG, "cursor start time:"+startTime);

            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(MediaUri, proj, MediaStore.Images.Media.DATE_TAKEN + ">? and " + MediaStore.Images.Media.DATE_TAKEN + "<=?", new String[]{startDate + "", nextEndDate + ""}, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
            int imageIdColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int createdDateColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
            while (cursor.moveToNext()) {
                String imageId = cursor.getString(imageIdColumnIndex);
                String displayName = cursor.getString(displayNameColumnIndex);
                String createdDate = cursor.getString(createdDateColumnIndex);
                if (!TextUtils.isEmpty(imageId)) {
                    arrFilePath.add(imageId);
                }
            }
            Log.i(TAG, "cursor count:"+cursor.getCount());

            long endTime = System.currentTimeMillis();

            Log.i(TAG, "cursor end time:"+endTime);

            Log.i(TAG, "cursor loading duration:"+(endTime-startTime)/1000);

            Log.i(TAG, "##### "+ii+" more end #####");

            cursor.close();

            photoArrayList = new ArrayList<>();
            for(String filepath : arrFilePath) {
                if(filepath == null || filepath.trim().length() == 0) continue;
                DaoTrip daoTrip = getPhotoMetaData(filepath);
                if(daoTrip == null) continue;
                if(daoTrip == null) continue;
                Log.i(TAG, "daoTravelPhoto getCountryCode:" + daoTrip.getCountryCode());
                photoArrayList.add(daoTrip);
            }

            size = photoArrayList.size();

            Log.i(TAG, "photoArrayList size:"+size);

            ii++;

            if(ii == AsyncTaskMaxCount) break;

            startDate = nextEndDate = startDate2;
        } while (size == 0);

        size = photoArrayList.size();

        for(int i=0; i<size; i++) {
            DaoTrip daoCountry = photoArrayList.get(i);
            // 카테고리별로 나누기

            DaoCategory daoCategory = new DaoCategory();

            if(daoCountry.getLocation_country_state().equals(tempLocationCountryState)) {
                DaoCategory beforeDaoCategory = in_DaoCategory.get(in_DaoCategory.size()-1);
                daoCategory.setCountryCode(beforeDaoCategory.getCountryCode());
                daoCategory.setCategoryNum(beforeDaoCategory.getCategoryNum());
                daoCategory.setTitle(tempLocationCountryState);
                daoCategory.setCountryCode(beforeDaoCategory.getCountryCode());
                daoCategory.setFilepath1(beforeDaoCategory.getFilepath1()+"######"+daoCountry.getFilepath());
                daoCategory.setStartDate(beforeDaoCategory.getStartDate());
                daoCategory.setEndDate(daoCountry.getDate());
                in_DaoCategory.set(in_DaoCategory.size()-1, daoCategory);
            } else {
                strCategoryNum = userID + "_" +  daoCountry.getCountryCode() + "_" + daoCountry.getDate();
                tempLocationCountryState = daoCountry.getLocation_country_state();
                daoCategory.setTitle(tempLocationCountryState);
                daoCategory.setCountryCode(daoCountry.getCountryCode());
                daoCategory.setFilepath1(daoCountry.getFilepath());
                daoCategory.setStartDate(daoCountry.getDate());
                daoCategory.setEndDate(daoCountry.getDate());
                daoCategory.setCategoryNum(strCategoryNum);
                in_DaoCategory.add(daoCategory);
            }

            // 스탭저장하기
            try {
                TravelStepData data = new TravelStepData();
                data.setPath(daoCountry.getFilepath());
                data.setUri_path(daoCountry.getFilepath());
                data.setAddress(daoCountry.getAddress());
                data.setCountry_name(daoCountry.getLocation_country());
                data.setCountry_code(daoCountry.getCountryCode());
                data.setLatitude(daoCountry.getLatitude());
                data.setLongitude(daoCountry.getLongitude());
                data.setOrigin_date(daoCountry.getDatetime());
                data.setSimple_date(daoCountry.getDate());
                data.setCategory_num(strCategoryNum);

                Log.i(TAG, "daoTrip country:" + daoCountry.getLocation_country());
                Log.i(TAG, "daoTrip path:" + daoCountry.getFilepath());
                Log.i(TAG, "daoTrip uripath:" + getStringUriFromPath(daoCountry.getFilepath()));

                database.insertTravelStep(data);

            } catch(SQLException e) {
                Log.e(TAG, "error:"+e.getLocalizedMessage());
            }
        }

        resultDaoCategory = in_DaoCategory;

        return resultDaoCategory;
    }

    private ArrayList<DaoCategory> getCategoryNew(long start_date, long end_date) {
        DebugLog.d("test_travel getCategoryNew()<-------------------------------------------------");

        ArrayList<DaoCategory> resultDaoCategory = null;

        Uri MediaUri;
        ArrayList<String> arrFilePath = new ArrayList<>();

        MediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] proj = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
        };

        Date startDate = new Date(start_date);
        Date endDate = new Date(end_date);

        Log.i(TAG, "startDate:" + startDate);
        Log.i(TAG, "endDate:" + endDate);

        ContentResolver contentResolver = mContext.getContentResolver();

        Cursor cursor = contentResolver.query(MediaUri, proj, MediaStore.Images.Media.DATE_TAKEN + ">? and " + MediaStore.Images.Media.DATE_TAKEN + "<=?", new String[]{start_date + "", end_date + ""}, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        DebugLog.d("test_travel getCategoryNew cursor size: "+cursor.getCount());

        int imageIdColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
        int displayNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        while (cursor.moveToNext()) {

            String imagePath = cursor.getString(imageIdColumnIndex);
            String dateTaken = cursor.getString(dateIndex);
            String displayName = cursor.getString(displayNameColumnIndex);
            String storagePath = cursor.getString(dataColumnIndex);

            DebugLog.d("test_travel imagePath  : "+imagePath);
            DebugLog.d("test_travel displayName: "+dateTaken);
            DebugLog.d("test_travel storagePath: "+storagePath);

            if (!TextUtils.isEmpty(imagePath)) {
                arrFilePath.add(imagePath);
            }
        }

        cursor.close();

        DebugLog.d("test_travel =================================");
        DebugLog.d("test_travel result size: "+arrFilePath.size());

        for (String tempUri: arrFilePath) {
            DebugLog.d("test_travel tempUri: "+tempUri);
        }

        ArrayList<DaoCategory> in_DaoCategory = new ArrayList<>();
        String strCategoryNum = "";
        String tempLocationCountryState = "";

        boolean isKoreaBefore = false;

        for(int i=0, size=arrFilePath.size(); i<size; i++) {

            String filepath = arrFilePath.get(i);

            if(getCategotyTask.isCancelled()) {
                DebugLog.d("test_travel ---- STOP TASK CANCELED ----");
                break;
            } else {
                DebugLog.d("test_travel ---- ALIVE ----");
            }

            DaoTrip daoTrip = getPhotoMetaData(filepath);

            if(daoTrip != null) {
                Log.i(TAG, "daoTravelPhoto getCountryCode:" + daoTrip.getCountryCode());
                Log.i(TAG, "daoTravelPhoto getFilepath:" + daoTrip.getFilepath());

                DebugLog.d("test_travel daoTravelPhoto getCountryCode: " + daoTrip.getCountryCode());
                DebugLog.d("test_travel daoTravelPhoto getFilePath   : " + daoTrip.getFilepath());

            } else {
                DebugLog.d("test_travel ---- STOP DAO TRIP IS NULL ----");
                continue;
            }

            // 우리나라 것은 거르기
            if(daoTrip.isKorea()) {
                DebugLog.d("test_travel COND.0 true ==== ");
                isKoreaBefore = true;
                continue;
            }

            DebugLog.d("test_travel COND.0 false ==== ");

            if(isRefresh && i == 0) {
                DaoCategory daoCategory = adapter.getAllItems().get(0);
                // DB에 읽어들인 마지막 사진정보 = 새롭게 읽어들인 첫번째 사진정보 일 때
                if(daoTrip.getLocation_country_state().equals(daoCategory.getTitle())) {
                    tempLocationCountryState = daoCategory.getTitle();
                }
            }

            // 카테고리별로 나누기
            DaoCategory daoCategory = new DaoCategory();

            if(daoTrip.getLocation_country_state().equals(tempLocationCountryState) && !isKoreaBefore) {
                DebugLog.d("test_travel COND.1 ==== ");

                if(isRefresh && i == 0) {
                    DaoCategory beforeDaoCategory = adapter.getAllItems().get(0);

                    strCategoryNum = beforeDaoCategory.getCategoryNum();
                    daoCategory.setCountryCode(beforeDaoCategory.getCountryCode());
                    daoCategory.setCategoryNum(beforeDaoCategory.getCategoryNum());
                    daoCategory.setTitle(tempLocationCountryState);
                    daoCategory.setFilepath1(beforeDaoCategory.getFilepath1()+"######"+daoTrip.getFilepath());
                    daoCategory.setStartDate(beforeDaoCategory.getStartDate());
                    daoCategory.setEndDate(daoTrip.getDate());
                    daoCategory.setCount(beforeDaoCategory.getCount()+1);

                    in_DaoCategory.add(daoCategory);
                } else {
                    DaoCategory beforeDaoCategory = in_DaoCategory.get(in_DaoCategory.size() - 1);
                    daoCategory.setCountryCode(beforeDaoCategory.getCountryCode());
                    daoCategory.setCategoryNum(beforeDaoCategory.getCategoryNum());
                    daoCategory.setTitle(tempLocationCountryState);
                    daoCategory.setFilepath1(beforeDaoCategory.getFilepath1() + "######" + daoTrip.getFilepath());
                    daoCategory.setStartDate(beforeDaoCategory.getStartDate());
                    daoCategory.setEndDate(daoTrip.getDate());
                    daoCategory.setCount(beforeDaoCategory.getCount()+1);

                    in_DaoCategory.set(in_DaoCategory.size() - 1, daoCategory);
                }
            } else {
                DebugLog.d("test_travel COND.2 ==== ");

                // 내가 다녀온 것이기 때문에 국가+방문일자로 카테고리를 설정한다.
                strCategoryNum = userID + "_" +  daoTrip.getCountryCode() + "_" + daoTrip.getCategoryDate();
                tempLocationCountryState = daoTrip.getLocation_country_state();
                daoCategory.setTitle(tempLocationCountryState);
                daoCategory.setCountryCode(daoTrip.getCountryCode());
                daoCategory.setFilepath1(daoTrip.getFilepath());
                daoCategory.setStartDate(daoTrip.getDate());
                daoCategory.setEndDate(daoTrip.getDate());
                daoCategory.setCategoryNum(strCategoryNum);
                daoCategory.setCount(1);
                in_DaoCategory.add(daoCategory);
                isKoreaBefore = false;
            }

            // 스탭저장하기
            try {
                DebugLog.d("test_travel COND.3 create Step Data ==== ");

                TravelStepData data = new TravelStepData();
                DebugLog.d("test_travel COND.3-1 create Step Data ==== ");
                data.setPath(daoTrip.getFilepath());
                DebugLog.d("test_travel COND.3-2 create Step Data ==== ");
                data.setUri_path(daoTrip.getFilepath());
                DebugLog.d("test_travel COND.3-3 create Step Data ==== ");
                data.setAddress(daoTrip.getAddress());
                DebugLog.d("test_travel COND.3-4 create Step Data ==== ");
                data.setCountry_name(daoTrip.getLocation_country());
                DebugLog.d("test_travel COND.3-5 create Step Data ==== ");
                data.setCountry_code(daoTrip.getCountryCode());
                DebugLog.d("test_travel COND.3-6 create Step Data ==== ");
                data.setLatitude(daoTrip.getLatitude());
                DebugLog.d("test_travel COND.3-7 create Step Data ==== ");
                data.setLongitude(daoTrip.getLongitude());
                DebugLog.d("test_travel COND.3-8 create Step Data ==== ");
                data.setOrigin_date(daoTrip.getDatetime());
                DebugLog.d("test_travel COND.3-9 create Step Data ==== ");
                data.setSimple_date(daoTrip.getDate());
                DebugLog.d("test_travel COND.3-10 create Step Data ==== ");
                data.setCategory_num(strCategoryNum);

                DebugLog.d("test_travel daoTrip country: "+ daoTrip.getLocation_country());
                DebugLog.d("test_travel daoTrip path   : "+ daoTrip.getFilepath());
                DebugLog.d("test_travel daoTrip catNum : "+ strCategoryNum);

                // 저장 직전에 AsyncTask가 취소되었는지 다시 확인한다.
                if(getCategotyTask.isCancelled()) {
                    break;
                }

                long returnVal = database.insertTravelStep(data);
                DebugLog.d("test_travel insertTravelStep result: "+returnVal);


                if(returnVal != -1) {
                    // 하나씩 리스트 뷰에 추가하기
                    adapter.addItemOnly(daoCategory);

                    if(daoCategory.getCount() >= 3) {
                        if(daoCategory.getCount() == 3 || daoCategory.getCount()%10 == 0) {
                            if(!getCategotyTask.isCancelled()) {
                                getActivity().runOnUiThread(getCategotyTask.changeUI);
                            }
                        }
                    }
                }

            } catch(Exception e) {
                Log.e(TAG, "error:"+e.getLocalizedMessage());
            }
        }

        DebugLog.d("test_travel category size: "+in_DaoCategory.size());

        if (getCategotyTask.isCancelled()) {
            resultDaoCategory = null;
        } else {
            resultDaoCategory = in_DaoCategory;
        }
        DebugLog.d("test_travel getCategoryNew()<-------------------------------------------------");

        return resultDaoCategory;
    }

    // photo uri로 부터 meta data를 가져온다.
    // '국내'는 저장하지 않는다.
    private DaoTrip getPhotoMetaData(String filePath) {
        DebugLog.d("test_travel travel_meta getPhotoMetaData()<-- path: "+filePath);

        DaoTrip item = null;

        String uri = "";

        try{

            Uri photoUri = null;

            ExifInterface exifInterface = null;

            if(android.os.Build.VERSION.SDK_INT > 28) {
                photoUri = MediaStore.setRequireOriginal(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePath));

                InputStream photoInputStream = getContext().getContentResolver().openInputStream(photoUri);

                DebugLog.d("test_travel travel_meta VERSION OVER Q photoUri: "+photoUri.toString());

                uri = photoUri.toString();

                if(photoInputStream != null) {
                    exifInterface = new ExifInterface(photoInputStream);
                    photoInputStream.close();
                }

            } else {
                exifInterface = new ExifInterface(filePath);
                uri = filePath;
            }

            if (exifInterface != null) { // 위치와 날짜 정보를 모두 들고 있는 EXIF
                DebugLog.d("test_travel travel_meta ---- ALIVE EXIF IS EXIST  ----");

                String lattitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String lattitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String longitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                String strDatetime  = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

                DebugLog.d("test_travel travel_meta --> uri           : "+uri);
                DebugLog.d("test_travel travel_meta --> latitude      : "+lattitudeStr);
                DebugLog.d("test_travel travel_meta --> latitude Ref  : "+lattitudeRef);
                DebugLog.d("test_travel travel_meta --> longitude     : "+longitudeStr);
                DebugLog.d("test_travel travel_meta --> longitude Ref : "+longitudeRef);
                DebugLog.d("test_travel travel_meta --> dateTime      : "+strDatetime);

                if ((lattitudeStr != null)
                        && (lattitudeRef != null)
                        && (longitudeStr != null)
                        && (longitudeRef != null)
                        && strDatetime != null) {

                    DebugLog.d("test_travel travel_meta ---- ALIVE CONDITION TRUE ---- ");

                    // gps 좌표를 decimal 수로 변환
                    double lattitude = convertRationalLatLonToDouble(lattitudeStr, lattitudeRef);
                    double longitude = convertRationalLatLonToDouble(longitudeStr, longitudeRef);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                    SimpleDateFormat sdfSimple = new SimpleDateFormat("yyyy.MM.dd");
                    sdfSimple.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                    SimpleDateFormat sdfSimple2 = new SimpleDateFormat("yyyyMMdd");
                    sdfSimple2.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                    if (!(lattitude < 33.11111111) && !(lattitude > 43.00972222) && !(longitude < 124.19583333) && !(longitude > 131.87222222)) {
                        // 국내일 때 국가코드 = 'KR'
                        DebugLog.d("test_travel travel_meta ---- STOP CONDITION KOREA FALSE ---- ");

                        item = new DaoTrip();
                        item.setKorea(true);
                        item.setFilepath(uri);
                        item.setCountryCode("KR");
                    } else {
                        DaoTrip addressItem = convertToAddress(lattitude, longitude);

                        if(addressItem != null && addressItem.getLocation_country() != null && addressItem.getAddress() != null) {
                            item = new DaoTrip();
                            item.setFilepath(uri);
                            item.setDatetime(exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                            item.setLatitude(addressItem.getLatitude());
                            item.setLongitude(addressItem.getLongitude());
                            item.setAddress(addressItem.getAddress());
                            item.setLocation_country(addressItem.getLocation_country());
                            item.setCountryCode(addressItem.getCountryCode());
                            item.setLocation_country_state(addressItem.getLocation_country());
                            item.setLocation_state(addressItem.getLocation_state());
                            item.setKorea(false);
                            try {
                                Date date = sdf.parse(exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                                item.setDate(sdfSimple.format(date));
                                item.setCategoryDate(sdfSimple2.format(date));
                            } catch(ParseException e) {
                                Log.e(TAG, "error:"+e.getLocalizedMessage());
                                DebugLog.e("test_travel travel_meta in condition error: "+e.getMessage());
                                item.setDate("");
                            }
                        }
                    }
                } else {
                    DebugLog.d("test_travel travel_meta ---- ALIVE CONDITION FALSE ---- ");
                }
            } else {
                DebugLog.d("test_travel travel_meta ---- STOP EXIF IS NOT EXIST ----");
            }
        } catch(Exception e) {
            DebugLog.e("test_travel travel_meta out condition error: "+e.getMessage());
            Log.e(TAG, "error:"+e.getMessage());
        }

        return item;
    }

    private DaoTrip getPhotoMetaDataBackup(String filePath) {

        DaoTrip item = null;

        try{
            ExifInterface exifInterface = new ExifInterface(filePath);

            String lattitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String lattitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitudeStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String strDatetime  = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);

            if ((lattitudeStr != null)
                    && (lattitudeRef != null)
                    && (longitudeStr != null)
                    && (longitudeRef != null)
                    && strDatetime != null) {

                // gps 좌표를 decimal 수로 변환
                double lattitude = convertRationalLatLonToDouble(lattitudeStr, lattitudeRef);
                double longitude = convertRationalLatLonToDouble(longitudeStr, longitudeRef);

                DaoTrip addressItem = convertToAddress(lattitude, longitude);

                if(addressItem == null || addressItem.getAddress() == null) {
                    return null;
                }

                item = new DaoTrip();
                item.setFilepath(filePath);
                item.setDatetime(exifInterface.getAttribute(ExifInterface.TAG_DATETIME));
                item.setLatitude(addressItem.getLatitude());
                item.setLongitude(addressItem.getLongitude());
                item.setAddress(addressItem.getAddress());
                item.setLocation_country(addressItem.getLocation_country());
                item.setLocation_state(addressItem.getLocation_state());

            }

        } catch(Exception e) {
        }

        return item;
    }

    private static double convertRationalLatLonToDouble(String rationalString, String ref) {
        try {
            String [] parts = rationalString.split(",", -1);

            String [] pair;
            pair = parts[0].split("/", -1);
            double degrees = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[1].split("/", -1);
            double minutes = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            pair = parts[2].split("/", -1);
            double seconds = Double.parseDouble(pair[0].trim())
                    / Double.parseDouble(pair[1].trim());

            double result = degrees + (minutes / 60) + (seconds / 3600);

            if ((ref.equals("S")) || (ref.equals("W"))) {
                return -result;
            } else if ((ref.equals("N")) || (ref.equals("E"))) {
                return result;
            } else {
                // Not valid
                throw new IllegalArgumentException();
            }

        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException();
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new IllegalArgumentException();
        }
    }

    private DaoTrip convertToAddress(double lattitude, double longitude) {
        List<Address> listAddress = null;

        Geocoder geocoder = new Geocoder(mContext, Locale.KOREA);

        try {
            listAddress = geocoder.getFromLocation(lattitude, longitude, 1);
        } catch (IOException e) {
            Log.e(TAG, "error:"+e.getMessage());
        }

        List<String> addressFragments = new ArrayList<>();
        if (listAddress != null && listAddress.size() > 0) {
            Address address = listAddress.get(0);

           for (int i=0;i<= address.getMaxAddressLineIndex();i++) {
               addressFragments.add(address.getAddressLine(i));
               Log.i(TAG, "address:"+address.getAddressLine(i));
            }

            // adminArea:시/도/광역시
            String addressLine = address.getAddressLine(0);
            String locationState = address.getAdminArea();
            String locationCountry = address.getCountryName();
            String countryCode = address.getCountryCode();

            DaoTrip item = new DaoTrip();
            item.setAddress(addressLine);
            item.setLocation_country(locationCountry);
            item.setLocation_state(locationState);
            item.setLatitude(lattitude);
            item.setLongitude(longitude);
            item.setCountryCode(countryCode);

            return item;
        }

        return null;
    }

    public class GetCategotyTask extends AsyncTask<Long, Integer, ArrayList<DaoCategory>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DaoCategory> doInBackground(Long... arr) {

            DebugLog.d("test_travel GetCategoryTask doInBackground()<--");

            long start_date = arr[0];
            long end_date = arr[1];

            ArrayList<DaoCategory> myCategory = getCategoryNew(start_date, end_date);

            if(myCategory != null && myCategory.size() > 0) {
                try {
                    TravelCategoryData item = new TravelCategoryData();

                    for (DaoCategory daoCategory:myCategory) {
                        item.setPath(daoCategory.getFilepath1());
                        item.setCountry_name(daoCategory.getTitle());
                        item.setStart_date(daoCategory.getStartDate());
                        item.setEnd_date(daoCategory.getEndDate());
                        item.setCategory_num(daoCategory.getCategoryNum());
                        item.setPath(daoCategory.getFilepath1());
                        item.setPhoto_count(daoCategory.getCount());
                        database.insertTravelCategory(item);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "error:"+e.getLocalizedMessage());
                }
            }

            return myCategory;
        }

        private Runnable changeUI = new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        };

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<DaoCategory> daoCategories) {
            super.onPostExecute(daoCategories);
            loadingEnd();
            completeAsyncTaskCount++;

            if(completeAsyncTaskCount == AsyncTaskMaxCount)
            {
                isComplete = true;
                loadCategory();

                // 모든 Task 작업을 다 마쳤을때 수행할 Process
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                String sDate = sdf.format(new Date(System.currentTimeMillis()));
                mPrefs.setPreferenceStringValue("CATEGORY_LOADED_DATE", sDate);

                if(isCancelled() || getActivity() == null || getActivity().isFinishing()) return;

                msgDialogComplete = new AlertDialog.Builder(mContext).create();
                msgDialogComplete.setTitle("알림");
                msgDialogComplete.setMessage("불러오기가 완료되었습니다.");
                msgDialogComplete.setButton(Dialog.BUTTON_POSITIVE, "닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                msgDialogComplete.show();

                // 업로드 처리
                UploadCategoryInfoTask uploadCategoryInfoTask = new UploadCategoryInfoTask();
                uploadCategoryInfoTask.execute();

                return;
            }

            if(daoCategories != null && daoCategories.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    class GetPhotoTask extends AsyncTask<Void, Integer, ArrayList<DaoCategory>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DaoCategory> doInBackground(Void... voids) {
            ArrayList<DaoCategory> myCategory = getCategory("2019-12-01 00:00:00", "2019-12-31 23:59:59");

            if(myCategory != null && myCategory.size() > 0) {
                try {
                    TravelCategoryData item = new TravelCategoryData();

                    for (DaoCategory daoCategory:myCategory) {
                        item.setPath(daoCategory.getFilepath1());
                        item.setCountry_name(daoCategory.getTitle());
                        item.setStart_date(daoCategory.getStartDate());
                        item.setEnd_date(daoCategory.getEndDate());
                        item.setCategory_num(daoCategory.getCategoryNum());
                        item.setPath(daoCategory.getFilepath1());
                        item.setPhoto_count(daoCategory.getFilepath1().split("######").length);
                        database.insertTravelCategory(item);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "error:"+e.getLocalizedMessage());
                }
            }

            return myCategory;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<DaoCategory> myCategory) {

            mCategoryArrayList = myCategory;

            loadData();

            super.onPostExecute(myCategory);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    class GetPhotoTaskMore extends AsyncTask<Void, Integer, ArrayList<DaoCategory>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DaoCategory> doInBackground(Void... voids) {
            Log.i(TAG, "GetPhotoTaskMore doInBackground");
            ArrayList<DaoCategory> myCategory = getCategoryMore();

            if(myCategory != null && myCategory.size() > 0) {
                try {
                    TravelCategoryData item = new TravelCategoryData();

                    for (DaoCategory daoCategory:myCategory) {
                        item.setPath(daoCategory.getFilepath1());
                        item.setCountry_name(daoCategory.getTitle());
                        item.setStart_date(daoCategory.getStartDate());
                        item.setEnd_date(daoCategory.getEndDate());
                        item.setCategory_num(daoCategory.getCategoryNum());
                        item.setPath(daoCategory.getFilepath1());
                        item.setPhoto_count(daoCategory.getFilepath1().split("######").length);
                        database.insertTravelCategory(item);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "error:"+e.getLocalizedMessage());
                }
            }

            return myCategory;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<DaoCategory> myCategory) {
            Log.i(TAG, "GetPhotoTaskMore onPostExecute:"+myCategory.size());
            if(myCategory != null && myCategory.size() > 0) {
                mCategoryArrayList.clear();
                adapter.setProgressMore(false);
                adapter.setMoreLoading(false);
                mCategoryArrayList = myCategory;
                adapter.addItemMore(mCategoryArrayList);

                // 더보기 한번 더 체크해보기
                int totalHeight = recyclerView.getHeight();

                // 결과에서 넘겨 받은 항목 체크
                View view = LayoutInflater.from(mContext).inflate(R.layout.trip_item, null, false);
                view.measure(0, 0);

                int height = view.getMeasuredHeight();

                Log.i(TAG, "height:"+height);
                Log.i(TAG, "totalHeight:"+totalHeight);

                if (totalHeight > 0 && height > 0) {
                    if (adapter.getItemCount() > 0 && totalHeight > height * adapter.getItemCount()) {
                        // 더보기 기능 실행 필요
                        adapter.setMoreLoading(true);
                        onLoadMore();
                    }
                }
            } else {
                adapter.setProgressMore(false);
                adapter.setMoreLoading(false);
            }

            super.onPostExecute(myCategory);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void loadData() {
        if(mCategoryArrayList != null) {
            adapter.addAll(mCategoryArrayList);
        }
    }

    public Date getPreviousYear(Date today) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.YEAR, -1);
        return cal.getTime();
    }

    private List<Integer> randomNumber(int size) {
        int r[] = new int[3];

        List<Integer> list = new ArrayList<>();

        Random rand = new Random();

        for(int i=0; i<=2; i++) { // size 중에서 중복 없이 3개의 random number 뽑기
            r[i] = rand.nextInt(size);
            for(int j=0; j<i; j++) {
                if(r[i] == r[j]) {
                    i--;  //중복이면 다시 생성
                }
            }
        }

        for(int i=0; i<3; i++) {
            list.add(r[i]);
        }

        return list;
    }

    @Override
    public void onRefresh() {

        Log.i(TAG, "completeAsyncTaskCount:"+completeAsyncTaskCount);

        if(completeAsyncTaskCount != -1 && completeAsyncTaskCount != AsyncTaskMaxCount) {
            Toast.makeText(mContext, "이미지를 불러오는 중에는 새로고침을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {
            // 새로고침을 눌렀을 때 이미지를 새롭게 불러와야 한다.
            refresh();
        }

        // 새로고침 아이콘 역할을 중지시킨다.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onLoadMore() {
    }

    public void loading(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("잠시만 기다려 주세요");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(getCategotyTask != null && !getCategotyTask.isCancelled()) {
                            getCategotyTask.cancel(true);
                        }
                    }
                });

                if(getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                progressDialog.show();
            }
        },0);
    }

    public void loadingEnd(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        },0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // 권한이 부여되었으면 사진을 읽는다.
                if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if(!database.isOpen()) database.open();
                    getPhotoTask = new GetPhotoTask();
                    getPhotoTask.execute();
                } else {
                    Toast.makeText(mContext, "사진을 불러 올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_PERMISSIONS_MORE:
                if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getPhotoTaskMore = new GetPhotoTaskMore();
                    getPhotoTaskMore.execute();
                } else {
                    Toast.makeText(mContext, "사진을 불러 올 수 없습니다.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public String getStringUriFromPath(String imagePath) {
        imagePath = Uri.parse(imagePath).getPath();
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[]{imagePath}, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        cursor.close();

        return uri.toString();
    }

    private void registerReceiver() {
        if(mReceiver != null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_MESSAGE);
        intentFilter.addAction(BROADCAST_LONG_MESSAGE);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(BROADCAST_MESSAGE)) {

                    isComplete = false;

                    //새로고침 처리
                    if(completeAsyncTaskCount != -1 && completeAsyncTaskCount != AsyncTaskMaxCount) {
                        Toast.makeText(mContext, "이미지를 불러오는 중에는 해당 기능을 이용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle("알림");
                    alertDialog.setMessage("처음부터 사진을 다시 불러오시겠습니까?");
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // 디비삭제
                            database.dropTravelData();
                            mPrefs.setPreferenceStringValue("CATEGORY_LOADED_DATE", "");
                            isLoadDB = false;
                            adapter.setInitPreviousTotalItemCount();
                            adapter.setMoreLoading(false);
                            checkPermission();
                        }
                    });
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else if (intent.getAction().equals(BROADCAST_LONG_MESSAGE)) {
                    // 오류 리포팅 전송

                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle("알림");
                    alertDialog.setMessage("여행의 발자취 오류 리포팅을 전송하시겠습니까?");
                    alertDialog.setButton(Dialog.BUTTON_POSITIVE, "예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            HttpMultiPart();
                        }
                    });
                    alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        };

        getActivity().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterReceiver() {
        if(mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    private void postCSV(Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {

                String result = null;
                File csvFile = new File("/data/data/com.quaririo.maaltalk/databases/com.dail070.database");

                if (csvFile.length() <= 0) return result;

                AppPrefs appPrefs = new AppPrefs(context);
                String id = appPrefs.getPreferenceStringValue("user_id");

                HttpClient client = new DefaultHttpClient();
                BasicHttpContext httpContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost("http://203.0.113.2/auth/push_record/send_mtt_record.php");

                try {
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                    List<NameValuePair> nameValuePairs = new ArrayList<>();

                    Log.i(TAG, "csv:"+csvFile.getAbsolutePath());

                    nameValuePairs.add(new BasicNameValuePair("name", id));
                    nameValuePairs.add(new BasicNameValuePair("qna", "test"));
                    nameValuePairs.add(new BasicNameValuePair("os_type", "ANDROID"));
                    nameValuePairs.add(new BasicNameValuePair("os_ver", android.os.Build.VERSION.SDK));
                    nameValuePairs.add(new BasicNameValuePair("app_ver", ServicePrefs.getLoginVersion()));
                    nameValuePairs.add(new BasicNameValuePair("device_model", ServicePrefs.getModel()));
                    multipartEntity.addPart("userfile", new FileBody(csvFile));

                    for (int index = 0; index < nameValuePairs.size(); index++) {
                        multipartEntity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue(), Charset.forName(HTTP.UTF_8)));
                    }

                    httpPost.setEntity(multipartEntity);

                    HttpResponse response = client.execute(httpPost, httpContext);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    int responseCode = response.getStatusLine().getStatusCode();
                    String line = "";
                    StringBuilder builder = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();

                    Log.d(TAG, "HTTPS POST EXEC : " + builder.toString());

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        result = builder.toString();
                    } else {
                        Log.e(TAG, "HTTPS POST STATUS : " + response.getStatusLine().toString());
                    }
                } catch (IOException io) {
                    Log.e(TAG, "error: " + io.getMessage(), io);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    if (result != null) {
                        JSONObject json = new JSONObject(result);

                        int code = json.getJSONObject("RESPONSE").getInt("RES_CODE");

                        if (code == 0) {
                            Toast.makeText(getActivity(), "전송 완료", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "전송 실패", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "JSON ERROR: " + e.getLocalizedMessage());
                }

                super.onPostExecute(result);
            }
        }.execute();
    }


    private void HttpMultiPart() {
        new AsyncTask<Void, Void, JSONObject>() {
            private int sendBytes = 0;
            private int total = 0;
            private int bytesAvailable;

            @Override
            protected void onPreExecute() {
                File csvFile = mContext.getDatabasePath("com.dail070.database");
                total = (int) (csvFile.length());
                super.onPreExecute();
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {

                JSONObject responseJsonObject = null;

                try {
                    File csvFile = mContext.getDatabasePath("com.dail070.database");
                    total = (int)(csvFile.length());

                    if (csvFile.length() > 0) {

                        URL url = new URL("http://203.0.113.2/auth/push_record/send_mtt_record.php");
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8;boundary=" + "^-----^");
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setUseCaches(false);
                        httpURLConnection.setConnectTimeout(15000);

                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

                        // NAME value
                        String id = mPrefs.getPreferenceStringValue("user_id");

                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"name\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append(id).append("\r\n");
                        writer.flush();

                        Log.i(TAG, "name:"+id);

                        // ARGUMENT qna = "test"
                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"qna\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append("test").append("\r\n");
                        writer.flush();

                        // ARGUMENT os_type = "ANDROID"
                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"os_type\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append("ANDROID").append("\r\n");
                        writer.flush();

                        Log.i(TAG, "os_type:ANDROID");

                        // ARGUMENT os_ver = value
                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"os_ver\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append(android.os.Build.VERSION.SDK).append("\r\n");
                        writer.flush();

                        Log.i(TAG, "os_ver:"+android.os.Build.VERSION.SDK);

                        // ARGUMENT app_ver = value
                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"app_ver\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append(ServicePrefs.getLoginVersion()).append("\r\n");
                        writer.flush();

                        Log.i(TAG, "app_ver:"+ServicePrefs.getLoginVersion());

                        // ARGUMENT device_model = value
                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"device_model\"").append("\r\n");
                        writer.append("Content-Type: text/plain; charset=" + HTTP.UTF_8).append("\r\n");
                        writer.append("\r\n");
                        writer.append(ServicePrefs.getModel()).append("\r\n");
                        writer.flush();

                        Log.i(TAG, "device_model:"+ServicePrefs.getModel());

                        writer.append("--" + "^-----^").append("\r\n");
                        writer.append("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + csvFile.getName() + "\"").append("\r\n");
                        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(csvFile.getName())).append("\r\n");
                        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
                        writer.append("\r\n");
                        writer.flush();

                        Log.i(TAG, "photo:"+csvFile.getAbsolutePath());

                        int bufferSize = Math.min(total, 4096);
                        FileInputStream fileInputStream = new FileInputStream(csvFile);
                        byte[] buffer = new byte[bufferSize];

                        int bytesRead = -1;

                        Log.i(TAG, "total:"+total);

                        while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                            sendBytes += bytesRead;

                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                        fileInputStream.close();

                        writer.append("\r\n");
                        writer.flush();

                        writer.append("--" + "^-----^" + "--").append("\r\n");
                        writer.close();

                        int responseCode = httpURLConnection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                            StringBuffer stringBuffer = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                stringBuffer.append(line);
                            }
                            reader.close();

                            JSONObject jsonObject = null;

                            try {
                                jsonObject = new JSONObject(stringBuffer.toString());
                                Log.i(TAG, "result:"+stringBuffer.toString());
                                return jsonObject;
                            } catch(JSONException e) {
                                Log.e(TAG, "error:"+e.getLocalizedMessage());
                            }
                        } else {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getErrorStream()));
                            StringBuffer stringBuffer = new StringBuffer();
                            String line = "";
                            while ((line = reader.readLine()) != null) {
                                stringBuffer.append(line);
                            }
                            reader.close();

                            Log.i(TAG, "responseCode not ok result:"+stringBuffer.toString());
                            return new JSONObject(stringBuffer.toString());
                        }
                    }
                } catch (ConnectException cne) {
                    Log.e(TAG, "ConnectException:"+cne.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return responseJsonObject;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);

                try {
                    int code = result.getJSONObject("RESPONSE").getInt("RES_CODE");

                    if (code == 0) {
                        if(getActivity() == null || getActivity().isFinishing()) return;
                        Toast.makeText(getActivity(), "전송 완료", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), "전송 실패", Toast.LENGTH_SHORT).show();
                    }
                    Log.e(TAG, "JSON ERROR: " + e.getLocalizedMessage());
                }
            }
        }.execute();
    }

    public class UploadCategoryInfoTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground");
            JSONObject jsonObject = null;
            try {
                JSONArray jsonArray = new JSONArray();

                ArrayList<DaoCategory> arrayList = adapter.getAllItems();

                for (DaoCategory daoCategory:arrayList) {
                    String country = daoCategory.getTitle();
                    String date = daoCategory.getStartDate().equals(daoCategory.getEndDate()) ? daoCategory.getStartDate() : daoCategory.getStartDate() + "~" + daoCategory.getEndDate();

                    JSONObject innerObject = new JSONObject();
                    innerObject.put("country", country);
                    innerObject.put("visit_dt", date);

                    jsonArray.put(innerObject);
                }
                jsonObject = new JSONObject();
                jsonObject.put("param1", jsonArray);

                Log.i(TAG, "category convert json:"+jsonObject.toString());
            } catch(Exception e) {
                Log.e(TAG, "error:"+e.getLocalizedMessage());
                jsonObject = null;
            }

            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Log.i(TAG, "onPostExecute");
            Log.i(TAG, "category convert json:"+json);

            if(json != null) {
                if(getCategotyTask != null && getCategotyTask.isCancelled()) return;

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("http://203.0.113.1:4001")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                RetrofitExService serv = retrofit.create(RetrofitExService.class);

                Call<ResponseBody> call = serv.putData(userID, json.toString());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        Log.d(TAG, "onResponse:"+response.toString());
                        if (response.isSuccessful()) {
                            Log.d(TAG, "response code : "+response.code());

                            // 클릭로그 올리기
                            postClickLogData("Accessphoto");

                            if(response.code() == 200) {
                                mPrefs.setPreferenceStringValue("CATEGORY_UPLOADED_DATETIME", ""+System.currentTimeMillis());
                            }
                        } else {
                            Log.d(TAG, "response code : "+response.code());
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        Log.d(TAG, "onFailure");
                    }
                });
            }

            super.onPostExecute(json);
        }
    }
}
