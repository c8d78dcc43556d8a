/*
 * Declares the callbacks a host receives from a page: fullscreen, back and named events, plus
 * top-bar changes to visibility, menu, colors, foreground style, title, and title option or tab
 * lists with a selected index.
 */
package org.syvarel.hybridx;

import org.json.JSONArray;

public interface HybridFragment$Listener {

    // PageEvent

    void onPageSetFullScreen(boolean fullScreen);

    void onPageBack();

    void onPageEvent(String eventName, String eventData);

    // TopBarEvent

    void onTopBarHide(boolean animated);

    void onTopBarShow(boolean animated);

    void onTopBarMenuInvalidate();

    void onTopBarSetBackgroundColor(String backgroundColor);

    void onTopBarSetForegroundStyle(String foregroundStyle);

    void onTopBarSetTitle(String title, String subTitle);

    void onTopBarSetTitleOptions(JSONArray titles, int selectedIndex);

    void onTopBarSetTitleTabs(JSONArray titles, int selectedIndex);
}
