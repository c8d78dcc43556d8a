package org.syvarel.hybridx.views.e.f;

import android.content.Context;

import org.syvarel.hybridx.views.e.d.FoldersCallback;

/** Loads videos from the media store into folders. */
public class VideoLoadTask extends MediaLoader {
    public VideoLoadTask(Context context, FoldersCallback callback) {
        super(context, callback, false, true);
    }
}
