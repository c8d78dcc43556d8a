package com.talsaza.femas.common.interfaces;

import com.talsaza.femas.common.bean.UploadBean;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * 资金管理异步请求回调
 *
 * @param <T> The generic parameter.
 */
public interface FmFundCallBack<T> {

    /**
     * Before request.
     */
    default void beforeRequest() {
        FundCallBackRegistry.addCallBack(this);
    }

    /**
     * On success.
     *
     * @param call The call.
     * @param data The data.
     */
    void onSuccess(Call<T> call, T data);

    /**
     * On failure.
     *
     * @param call The call.
     * @param t    The t.
     */
    void onFailure(Call<T> call, Throwable t);

    /**
     * On response.
     */
    default void onResponse() {
        FundCallBackRegistry.removeCallBack(this);
    }

    /**
     * 下载回调监听器
     */
    interface FmDownloadListener {
        /**
         * On success.
         *
         * @param body The response body.
         */
        void onSuccess(ResponseBody body);

        /**
         * On failure.
         *
         * @param e The e.
         */
        void onFailure(Throwable e);
    }

    /**
     * 文件下载监听器
     */
    interface FmDownloadFileListener {
        /**
         * On finished.
         */
        void onFinished(String filePath);

        /**
         * On failure.
         *
         * @param e The e.
         */
        void onFailure(Throwable e);

        /**
         * On progress.
         *
         * @param progress 进度
         * @param current  当前下载的字节数
         * @param total    总共需要下载的字节数
         */
        void onProgress(int progress, long current, long total);
    }

    /**
     * 文件上传监听器
     */
    interface FmUploadFilesListener {
        /**
         * On finished.
         */
        void onFinished(UploadBean.Response response);

        /**
         * On failure.
         *
         * @param e The e.
         */
        void onFailure(Throwable e);

        /**
         * On progress.
         *
         * @param progress 进度
         * @param current  当前上传的字节数
         * @param total    总共需要上传的字节数
         */
        void onProgress(int progress, long current, long total);
    }

    /**
     * Same progress and failure callbacks as FmUploadFilesListener, but completion delivers
     * UploadBean.SimpleResponse instead of UploadBean.Response.
     */
    interface FmSimpleUploadFilesListener {
        /**
         * On finished.
         */
        void onFinished(UploadBean.SimpleResponse response);

        /**
         * On failure.
         *
         * @param e The e.
         */
        void onFailure(Throwable e);

        /**
         * On progress.
         *
         * @param progress 进度
         * @param current  当前上传的字节数
         * @param total    总共需要上传的字节数
         */
        void onProgress(int progress, long current, long total);
    }
}
