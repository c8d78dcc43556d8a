/*
 * Builds the intent that opens CropImageActivity and wraps the reply it sends back. fromUri puts
 * the source into a new Builder, the setters add extras and return the same Builder for chaining,
 * and start binds the intent to CropImageActivity and launches it for a result. getResult later
 * turns the returned intent's data Uri into a CropResult.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts CropImageActivity: fromUri(source)...setCropSize(w, h).start(activity, requestCode);
 * the result is read back with getResult(data).
 */
public final class CropImageHelper {
    static final String EXTRA_SOURCE = "crop-source";
    static final String EXTRA_WIDTH = "crop-width";
    static final String EXTRA_HEIGHT = "crop-height";
    /**
     * The guidelines and shape extras carry the enum constant names as strings; the crop screen
     * shown here reads only the source, width and height extras.
     */
    static final String EXTRA_GUIDELINES = "crop-guidelines";
    static final String EXTRA_SHAPE = "crop-shape";

    private CropImageHelper() {
    }

    public static Builder fromUri(Uri source) {
        return new Builder(source);
    }

    /** Null when the crop screen gave back no data (cancelled). */
    public static CropImageView.CropResult getResult(Intent data) {
        // A non-null intent from the 204 failure path still yields a result, and its Uri is the
        // source, so callers must check the result code as well.
        return data == null ? null : new CropImageView.CropResult(data.getData());
    }

    public static final class Builder {
        /**
         * Each Builder holds one intent that the setters fill as they run; calling start again
         * relaunches with that same intent.
         */
        private final Intent intent = new Intent();

        Builder(Uri source) {
            intent.putExtra(EXTRA_SOURCE, source);
        }

        public Builder setGuidelines(CropImageView.Guidelines guidelines) {
            // Passing a null enum throws NullPointerException at name().
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public Builder setCropShape(CropImageView.CropShape shape) {
            intent.putExtra(EXTRA_SHAPE, shape.name());
            return this;
        }

        public Builder setCropSize(int width, int height) {
            // Both sizes go in together, so the activity never sees one size without the other.
            intent.putExtra(EXTRA_WIDTH, width).putExtra(EXTRA_HEIGHT, height);
            return this;
        }

        public void start(Activity activity, int requestCode) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
