package org.syvarel.hybridx.views.e.d;

import java.util.List;

import org.syvarel.hybridx.views.d.c.FolderItem;

/** Called by the load tasks with the folders found (the first one holds every item). */
public interface FoldersCallback {
    void onFoldersLoaded(List<FolderItem> result);
}
