/*
 * Holds the picker's settings in one process-wide instance. set replaces all five values it takes
 * at once, and the screens read them through the getters.
 */
package org.syvarel.hybridx.views.e.e;

import org.syvarel.hybridx.views.media.engine.ImageEngine;

/** What MediaPicker asked for; read by the picker and preview screens. */
public class PickerConfig {
    private static final PickerConfig INSTANCE = new PickerConfig();

    private String title;
    private boolean imagesEnabled = true;
    private boolean videosEnabled;
    /**
     * Defaults to 9, like SelectionManager's limit; the two are separate fields and stay equal
     * only if both are set together.
     */
    private int maxCount = 9;
    private boolean cropEnabled;
    private ImageEngine loader;

    public static PickerConfig getInstance() { return INSTANCE; }

    public void set(boolean imagesEnabled, boolean videosEnabled, int maxCount, boolean cropEnabled, ImageEngine loader) {
        this.imagesEnabled = imagesEnabled;
        this.videosEnabled = videosEnabled;
        this.maxCount = maxCount;
        this.cropEnabled = cropEnabled;
        this.loader = loader;
    }

    public String getTitle() { return title; }

    public boolean isImagesEnabled() { return imagesEnabled; }

    public boolean isVideosEnabled() { return videosEnabled; }

    public int getMaxCount() { return maxCount; }

    /**
     * Only a count of exactly 1 is single-select, and the grid then hides its check marks.
     */
    public boolean isSingleSelect() { return maxCount == 1; }

    public boolean isCropEnabled() { return cropEnabled; }

    public ImageEngine getLoader() { return loader; }
}
