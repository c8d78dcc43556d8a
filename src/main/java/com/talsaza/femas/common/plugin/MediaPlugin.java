/*
 * Bridge plugin for sound and vibration: 1001 plays a media file, 1002 vibrates, 1003 does both,
 * and 1004 stops playback and vibration. The activity from the last call is kept so that stop and
 * destroy can cancel vibration on it.
 */
package com.talsaza.femas.common.plugin;

import android.content.Context;

import app.socket.DebugLog;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmMediaUtil;

import java.io.Serializable;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class MediaPlugin implements INativePlugin {
    private static final String TAG = "MediaPlugin";

    private Context context;

    @Override
    public void execute(PluginContext context, String key, String parameter) {
        DebugLog.debugLog(TAG, "execute: " + key + " / " + parameter);
        this.context = context.getActivity();
        // When the parameter does not parse to a MediaBean, the raw parameter is used as the url
        // or the time.
        MediaBean bean = FmGsonUtil.fromJson(parameter, MediaBean.class);
        switch (key) {
            case "1001":
                String url;
                if (bean != null) {
                    url = bean.video;
                } else {
                    url = parameter;
                }
                FmMediaUtil.playMediaFile(this.context, url);
                break;
            case "1002":
                try {
                    String time;
                    if (bean != null) {
                        time = bean.time;
                    } else {
                        time = parameter;
                    }
                    // A time that is not an integer makes parseInt throw; the exception is printed
                    // and no vibration starts.
                    FmMediaUtil.startVibrate(this.context, Integer.parseInt(time));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "1003":
                if (bean != null) {
                    url = bean.video;
                } else {
                    url = parameter;
                }
                FmMediaUtil.playMediaFileWithVibrate(this.context, url);
                break;
            case "1004":
                stopPlayback();
                break;
            default:
                break;
        }
    }

    /**
     * Field initializers give a default media path and time for objects built without those
     * fields.
     */
    static class MediaBean implements Serializable {
        String video = "femas/chengjiaohuibao_zx.mp3";
        String time = "1";
    }

    private void stopPlayback() {
        FmMediaUtil.cancelMediaPlay();
        if (context != null) {
            FmMediaUtil.cancelVibrate(context);
            // Dropped after cancelling, so a second stop skips cancelVibrate.
            context = null;
        }
    }

    @Override
    public void destroy() {
        stopPlayback();
    }
}
