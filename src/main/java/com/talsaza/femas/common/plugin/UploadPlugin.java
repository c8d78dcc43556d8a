/*
 * Uploads the files named in a JSON request and reports the outcome to the web layer. The data is
 * parsed into an UploadBean and checked for a target URL and a non-empty file list. Storage
 * permissions are then requested, and only inside the permission helper's callBack does
 * FmFundRequest.uploadFiles run. That upload reports progress, the server response or failure
 * through context.callback. The action code is not read, so every call is handled as an upload.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.util.Log;

import app.socket.CommonStrings;

import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmStringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class UploadPlugin implements INativePlugin {

    private static final String TAG = "UploadPlugin";

    @Override
    public void execute(PluginContext context, String action, String data) {
        Log.d(TAG, "execute: " + data);
        // Unparseable data that yields null gets the same error message as a request with missing
        // fields.
        UploadBean bean = FmGsonUtil.fromJson(data, UploadBean.class);
        if (bean == null) {
            context.callback(false, "参数错误或不完整");
            return;
        }

        String uploadUrl = bean.getUploadUrl();
        // uploadUrl takes precedence. url is used only when uploadUrl is null or empty.
        String url = FmStringUtil.isNullOrEmpty(uploadUrl) ? bean.getUrl() : uploadUrl;
        List<UploadBean.FileItem> fileList = bean.getFileList();
        if (FmStringUtil.isNullOrEmpty(url) || fileList == null || fileList.size() == 0) {
            context.callback(false, "参数错误或不完整");
            return;
        }
        // A single map is reused for every progress event, so each callback sends the latest sizes
        // as JSON, such as {"curSize":512,"totalSize":2048}. The percentage itself is not
        // included.
        Map<String, Object> map = new HashMap<>();
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The upload starts only when callBack runs. This method sends no callback of its own on
        // any other path.
        FmPermissionHelper.requestForcePermissions(context.getActivity(), permissions, context.getActivity().getString(CommonStrings.storagePermissionTip), new FmPermissionHelper.OnPermissionListener() {
            @Override
            public void callBack() {
                FmFundRequest.uploadFiles(context.getActivity(), url, fileList, new FmFundCallBack.FmUploadFilesListener() {
                    @Override
                    public void onFailure(Throwable e) {
                        context.callback(false, "上传失败，请稍后再试");
                    }

                    @Override
                    public void onFinished(UploadBean.Response response) {
                        String data = FmGsonUtil.toJson(response);
                        // Progress and completion both report success. The web side tells the
                        // final response apart from progress by the shape of its payload, the
                        // response object versus the size map.
                        context.callback(true, data);
                        Log.d(TAG, "onFinished: " + data);
                    }

                    @Override
                    public void onProgress(int progress, long curSize, long totalSize) {
                        map.put("curSize", curSize);
                        map.put("totalSize", totalSize);
                        context.callback(true, FmGsonUtil.toJson(map));
                    }
                });
            }
        });
    }

    @Override
    public void destroy() {
        Log.d(TAG, "destory.");
    }
}
