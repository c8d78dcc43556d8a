package org.syvarel.hybridx.views.imagecropper;

import android.net.Uri;

/** The crop screen's options and its result. */
public final class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) { this.uri = uri; }

        /** The cropped JPEG (or, after error code 204, the source). */
        public Uri getUri() { return uri; }
    }

    private CropImageView() {
    }
}
