package com.quaririo.utils;

import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The travel server's API (the base URL is given by the caller's Retrofit builder): click logs
 * and the upload of a user's travel categories (shown on the server's user page, user/?name=).
 */
public interface RetrofitExService {

    /** Logs a click: form fields param1 (user id), param2 (what was clicked), param3 (platform). */
    @FormUrlEncoded
    @POST("log")
    Call<ResponseBody> postClickLogData(@FieldMap HashMap<String, Object> param);

    /** Stores the user's travel categories, a JSON object {"param1": [{country, visit_dt}...]}. */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @PUT("user/{name}")
    Call<ResponseBody> putData(@Path("name") String userId, @Body String json);
}
