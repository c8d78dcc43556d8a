package org.syvarel.hybridx.views.e.e;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.d.c.MediaItem;

/** Items made while picking (cropped copies); the load tasks show them first in the all-media folder. */
public class MediaCache {
    private static final MediaCache INSTANCE = new MediaCache();

    private final List<MediaItem> items = new ArrayList<>();

    public static MediaCache getInstance() { return INSTANCE; }

    public List<MediaItem> getItems() { return items; }

    public void reset() { items.clear(); }
}
