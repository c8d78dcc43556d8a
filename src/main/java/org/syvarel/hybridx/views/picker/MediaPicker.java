/*
 * Holds fluent options for the media picker: getInstance returns a new object on each call, and
 * each setter changes one option and returns the same object. start copies the options into the
 * shared PickerConfig instance and then launches MediaPickActivity for a result with an intent
 * that carries no extras. The options therefore travel only through PickerConfig, and a later
 * start overwrites them.
 */
package org.syvarel.hybridx.views.picker;

import android.app.Activity;
import android.content.Intent;

import org.syvarel.hybridx.views.e.e.PickerConfig;
import org.syvarel.hybridx.views.media.engine.ImageEngine;
import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivity;

/**
 * Starts MediaPickActivity for a result: the chosen Uris come back as the ArrayList extra
 * "selected-media-uris".
 */
public class MediaPicker {
    /**
     * Defaults are images on, videos off, at most 9 items, no camera, no engine and not editable.
     */
    private boolean imageEnabled = true;
    private boolean videoEnabled;
    private int maxCount = 9;
    private boolean showCamera;
    private ImageEngine imageEngine;
    private boolean editable;

    public static MediaPicker getInstance() { return new MediaPicker(); }

    public MediaPicker setImageEnabled(boolean enabled) { imageEnabled = enabled; return this; }

    public MediaPicker setVideoEnabled(boolean enabled) { videoEnabled = enabled; return this; }

    public MediaPicker setMaxCount(int count) { maxCount = count; return this; }

    public MediaPicker setShowCamera(boolean show) { showCamera = show; return this; }

    public MediaPicker setImageEngine(ImageEngine engine) { imageEngine = engine; return this; }

    public MediaPicker setEditable(boolean edit) { editable = edit; return this; }

    public void start(Activity activity, int requestCode) {
        // The config is filled before the launch, so the settings are in place by the time the
        // activity starts.
        PickerConfig.getInstance().set(imageEnabled, videoEnabled, maxCount, editable, imageEngine);
        activity.startActivityForResult(new Intent(activity, MediaPickActivity.class), requestCode);
    }
}
