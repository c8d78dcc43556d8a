/*
 * Hands each ImageView and Uri pair to Glide and remembers the view in a weak set, so that cancel
 * can clear the request still tied to every remembered view. A view that is collected elsewhere
 * drops out of the set without any call.
 */
package org.syvarel.hybridx.views.media.engine;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Loads the picker's thumbnails and previews with Glide; cancel() stops what is still loading. */
public class ImageEngine {
    private final Context context;
    /**
     * Weak keys keep the set from holding views alive; a view loaded twice is held only once.
     */
    private final Set<ImageView> views = Collections.newSetFromMap(new WeakHashMap<>());

    public ImageEngine(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void load(ImageView view, Uri uri) {
        views.add(view);
        Glide.with(view).load(uri).into(view);
    }

    public void cancel() {
        for (ImageView view : views) {
            // Requests are cleared through the application context kept at construction, not
            // through the view's own context.
            Glide.with(context).clear(view);
        }
        views.clear();
    }
}
