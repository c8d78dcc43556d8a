/*
 * Bridge plugin that records microphone audio and uploads it. Key 1001 checks permissions, stops
 * any recording in progress and starts a new AAC recording in an MPEG-4 file under the app's
 * external cache. Key 1002 stops recording and, when asked, uploads the last recorded file as a
 * multipart form and returns the server's reply as JSON. recorder and recordPath carry state from
 * start to stop and upload, and destroy stops a recording still running.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import app.socket.StringRes;

import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmFileRequestBody;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.FundCallBackRegistry;
import com.talsaza.femas.common.util.FmFileUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmStringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import retrofit2.Call;

public class AudioPlugin implements INativePlugin {
    /**
     * All three must be granted before recording starts.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private MediaRecorder recorder;
    private String recordPath;

    @Override
    public void execute(PluginContext context, String key, String parameter) {
        switch (key) {
            case "1001":
                if (FmPermissionHelper.hasPermissions(context.getActivity(), PERMISSIONS)) {
                    stopRecording();
                    startRecording(context);
                } else {
                    // Permissions are requested, but failure is reported at once; the page has to
                    // call 1001 again after they are granted.
                    FmPermissionHelper.requestForcePermissions(context.getActivity(),
                            PERMISSIONS, context.getActivity().getString(StringRes.permission_tip),
                            null);
                    context.callback(false, "暂无权限");
                }
                break;
            case "1002":
                stopRecording();
                JSONObject jsonObject = FmGsonUtil.fromJson(parameter);
                // isUpload defaults to false, and then the call ends with no callback at all.
                boolean isUpload = jsonObject.optBoolean("isUpload", false);
                String uploadUrl = jsonObject.optString("uploadUrl", "");
                if (!isUpload) {
                    return;
                }
                if (FmStringUtil.isNullOrEmpty(uploadUrl)) {
                    context.callback(false, "上传地址为空");
                    return;
                }
                // recordPath is set only after a start that succeeded, so this uploads the latest
                // such recording.
                uploadRecording(context, uploadUrl, recordPath);
                break;
            default:
                break;

        }
    }

    private void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // No audio was captured yet, so the output file is no valid recording.
            new File(recordPath).delete();
        }
        // Released and nulled even when stop threw, so later calls return at the null check.
        recorder.release();
        recorder = null;
        Log.d("AudioPlugin", "stopRecording: 结束录音");
    }

    private void uploadFiles(final Context context, final String baseUrl,
                             final List<UploadBean.FileItem> fileItemList,
                             final FmFundCallBack.FmSimpleUploadFilesListener uploadListener) {
        FmFundRequest.TimeoutInterceptor timeoutInterceptor =
                new FmFundRequest.TimeoutInterceptor(300, 300, 300);
        BusinessApi api = FmFundRequest.createApi(baseUrl, BusinessApi.class, timeoutInterceptor);
        // A null api reports failure to the listener and sends nothing.
        if (api == null) {
            uploadListener.onFailure(new NullPointerException());
            return;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Items whose file cannot be resolved, or with no name from the bean or the file, are
        // skipped. If all are skipped, build() below throws IllegalStateException, because OkHttp
        // needs at least one part.
        for (int i = 0; i < fileItemList.size(); i++) {
            UploadBean.FileItem bean = fileItemList.get(i);
            File file = FmFileUtil.getFileFromUrl(context, bean.getFilePath());
            if (file == null) {
                continue;
            }
            String name = bean.getFileName();
            if (FmStringUtil.isNullOrEmpty(name)) {
                name = file.getName();
            }
            if (FmStringUtil.isNullOrEmpty(name)) {
                continue;
            }
            String contentType = FmFileUtil.getMimeType(file.getPath());
            if (FmStringUtil.isNullOrEmpty(contentType)) {
                String fileType = bean.getFileType();
                if ("image".equalsIgnoreCase(fileType)) {
                    contentType = "image/*";
                } else if ("video".equalsIgnoreCase(fileType)) {
                    contentType = "video/*";
                } else {
                    contentType = "file/*";
                }
            }
            RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);
            // Every part uses the form field name file.
            builder.addFormDataPart("file", name, fileBody);
        }
        MultipartBody body = builder.build();
        // FmFileRequestBody reports bytes written as the body is sent, and these become progress
        // callbacks.
        Call<UploadBean.SimpleResponse> request = api.simpleUpload(baseUrl,
                new FmFileRequestBody(body, (bytesWritten, contentLength) ->
                        notifyProgress(uploadListener, bytesWritten, contentLength)));
        FmFundCallBack<UploadBean.SimpleResponse> callBack = new FmFundCallBack<UploadBean.SimpleResponse>() {
            @Override
            public void beforeRequest() {
                // The callback stays in FundCallBackRegistry from beforeRequest until onResponse.
                FundCallBackRegistry.addCallBack(this);
            }

            @Override
            public void onSuccess(Call<UploadBean.SimpleResponse> call, UploadBean.SimpleResponse response) {
                uploadListener.onFinished(response);
            }

            @Override
            public void onFailure(Call<UploadBean.SimpleResponse> call, Throwable t) {
                uploadListener.onFailure(t);
            }

            @Override
            public void onResponse() {
                FundCallBackRegistry.removeCallBack(this);
            }
        };
        FmFundRequest.enqueue(request, callBack);
    }

    private static void notifyProgress(FmFundCallBack.FmSimpleUploadFilesListener uploadListener, long writeBytes, long totalBytes) {
        // Percent of bytes sent, truncated: 512 of 2048 gives 25. With totalBytes 0, the float
        // division gives NaN or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        float percent = (writeBytes * 1.0f / totalBytes) * 100;
        uploadListener.onProgress((int)percent, writeBytes, totalBytes);
    }

    /**
     * Deletes the contents of dir depth-first. Children go before their folder because File.delete
     * fails on a non-empty directory, and dir itself is kept.
     */
    private void deleteFiles(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        deleteFiles(file);
                        file.delete();
                    }
                }
            }
        }
    }

    private void startRecording(final PluginContext context) {
        try {
            Activity activity = context.getActivity();
            String dir = activity.getExternalCacheDir().getAbsolutePath() + File.separator + "femas_audio";
            // Each recording is named voice_ followed by the current time in milliseconds and
            // .m4a.
            String filePath = dir + File.separator + "voice_" + System.currentTimeMillis() + ".m4a";
            File file = new File(filePath);
            if (!file.exists()) {
                boolean success = file.mkdirs();
                if (!success) {
                    context.callback(false, "文件存储失败");
                    return;
                }
            }
            deleteFiles(new File(dir));
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder, output file,
            // prepare, then start; a step out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(filePath);
            recorder.prepare();
            recorder.start();
            recordPath = filePath;
            context.callback(true, "开始录音");
            Log.d("AudioPlugin", "startRecording: 开始录音");
        } catch (Exception e) {
            // Any failure, including a missing external cache dir, releases the half-built
            // recorder and reports failure.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            context.callback(false, "录音失败");
            Log.d("AudioPlugin", "startRecording: 录音失败");
        }
    }

    private void uploadRecording(final PluginContext context, String url, String filePath) {
        final List<UploadBean.FileItem> fileItemList = new ArrayList<>();
        UploadBean.FileItem fileItem = new UploadBean.FileItem();
        fileItem.setFilePath(filePath);
        fileItem.setFileType("m4a");
        fileItemList.add(fileItem);
        // Only the outcome reaches the page: the reply as JSON text on success and a fixed message
        // on failure; progress is ignored.
        uploadFiles(context.getActivity(), url, fileItemList, new FmFundCallBack.FmSimpleUploadFilesListener() {
            @Override
            public void onFinished(UploadBean.SimpleResponse response) {
                String json = FmGsonUtil.toJson(response);
                context.callback(true, json);
                Log.d("AudioPlugin", "onFinished: "+json);
            }

            @Override
            public void onFailure(Throwable t) {
                context.callback(false, "上传失败，请稍后再试");
            }

            @Override
            public void onProgress(int progress, long uploadedBytes, long fileLength) {

            }
        });
    }

    @Override
    public void destroy() {
        // Stops and releases a running recorder; the file is not uploaded.
        stopRecording();
    }
}
