package org.syvarel.hybridx.views.e.e;

import android.net.Uri;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.syvarel.hybridx.views.d.c.MediaItem;

/** The picker's shared selection, in the order picked, keyed by Uri so reloaded items still match. */
public class SelectionManager {
    private static final SelectionManager INSTANCE = new SelectionManager();

    private final Map<Uri, MediaItem> selected = new LinkedHashMap<>();
    private int limit = 9;

    public static SelectionManager getInstance() { return INSTANCE; }

    /** Toggles the item: a selected one is removed, another is added while under the limit. */
    public boolean select(MediaItem item) {
        if (selected.remove(item.getUri()) != null) {
            return true;
        }
        if (selected.size() >= limit) {
            return false;
        }
        selected.put(item.getUri(), item);
        return true;
    }

    public boolean isSelected(MediaItem item) { return selected.containsKey(item.getUri()); }

    public int getCount() { return selected.size(); }

    public int getLimit() { return limit; }

    public void setLimit(int limit) { this.limit = limit; }

    public Collection<MediaItem> getSelectedItems() { return selected.values(); }

    public Collection<Uri> getSelectedUris() { return selected.keySet(); }

    public void clear() { selected.clear(); }
}
