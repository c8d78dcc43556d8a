package org.syvarel.hybridx.views.d.c;

import java.util.ArrayList;
import java.util.List;

/** A media folder (bucket) and its items; the picker's first folder holds all items. */
public class FolderItem {
    private final String name;
    private final List<MediaItem> items = new ArrayList<>();

    public FolderItem(String name) { this.name = name; }

    public String getName() { return name; }

    public List<MediaItem> getItems() { return items; }
}
