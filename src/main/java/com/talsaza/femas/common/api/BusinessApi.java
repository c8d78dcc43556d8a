/*
 * Declares the Retrofit endpoints that FmFundRequest.createApi turns into a working client. Most
 * methods post to "{module}/service/key/..." paths resolved against the client's base URL. The
 * @Url methods instead take a full URL that replaces the base URL. The Gson converter that
 * createApi installs turns each response into the declared bean type.
 */
package com.talsaza.femas.common.api;

import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmCertificateData;
import com.talsaza.femas.common.bean.FmContentData;
import com.talsaza.femas.common.bean.FmHotUpdateResponse;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.bean.UploadBean;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BusinessApi {

    /**
     * The module argument fills the first path segment, so one client base URL can reach several
     * modules.
     */
    @POST("{module}/service/key/versionManagerService/get")
    Call<FmHotUpdateResponse> getHotUpdateLibVersion(@Path("module") String module);

    @GET
    Call<LinkConfig> getLinkConfig(@Url String url);

    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);

    @FormUrlEncoded
    @POST("{module}/service/key/sslCertificateManagerService/getCertificate")
    Call<FmCertificateData> getSSLCertificate(@Path("module") String module, @Field("version") int version);

    @POST("{module}/service/key/eventService/getEventPics")
    Call<FmAD> getEventPics(@Path("module") String module);

    /**
     * This calls the same endpoint as the overload below, with the module fixed to "department".
     */
    @POST("department/service/key/advertisementService/getAll")
    Call<FmAD> getAllAdvertisement();

    @POST("{module}/service/key/advertisementService/getAll")
    Call<FmAD> getAllAdvertisement(@Path("module") String module);

    @FormUrlEncoded
    @POST("{module}/service/key/contentSystemService/getContentData")
    Call<FmContentData> getContentData(@Path("module") String module, @Field("id") String edition);

    @GET
    Call<HashMap<String, Object>> getData(@Url String url);

    @FormUrlEncoded
    @POST("{path}")
    Call<HashMap<String, Object>> postData(@Path(value = "path", encoded = true) String path, @FieldMap HashMap<String, Object> map);

    @POST
    Call<UploadBean.Response> upload(@Url String url, @Body RequestBody body);

    @POST
    Call<UploadBean.SimpleResponse> simpleUpload(@Url String url, @Body RequestBody body);

}
