package org.syvarel.hybridx.views.e.g;

import java.util.ArrayList;
import java.util.List;

import org.syvarel.hybridx.views.d.c.MediaItem;

/** Hands the list to page through from the picker to the preview (the same list instance). */
public class MediaHolder {
    private static final MediaHolder INSTANCE = new MediaHolder();

    private List<MediaItem> items = new ArrayList<>();

    public static MediaHolder getInstance() { return INSTANCE; }

    public List<MediaItem> getItems() { return items; }

    public void setItems(List<MediaItem> items) { this.items = items; }
}
