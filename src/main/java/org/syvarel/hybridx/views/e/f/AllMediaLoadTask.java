package org.syvarel.hybridx.views.e.f;

import android.content.Context;

import org.syvarel.hybridx.views.e.d.FoldersCallback;

/** Loads images and videos from the media store into folders. */
public class AllMediaLoadTask extends MediaLoader {
    public AllMediaLoadTask(Context context, FoldersCallback callback) {
        super(context, callback, true, true);
    }
}
