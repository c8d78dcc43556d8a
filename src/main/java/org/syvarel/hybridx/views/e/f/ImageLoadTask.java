package org.syvarel.hybridx.views.e.f;

import android.content.Context;

import org.syvarel.hybridx.views.e.d.FoldersCallback;

/** Loads images from the media store into folders. */
public class ImageLoadTask extends MediaLoader {
    public ImageLoadTask(Context context, FoldersCallback callback) {
        super(context, callback, true, false);
    }
}
