/*
 * Static debug-logging helpers, one per HybridView.Listener callback. Each writes a single Log.d
 * line under HybridView.TAG that names the callback and lists its arguments after the listener.
 * None of them returns a value or changes any state.
 */
package org.syvarel.hybridx;

import android.util.Log;

import org.json.JSONArray;

public final class ListenerLogger {
    public static void logTopBarSetTitle(HybridView.Listener listener, String title, String subTitle) {
        // String concatenation writes null title or subTitle as the text "null", so this call does
        // not throw on null arguments.
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
    }

    public static void logTopBarSetTitleOptions(HybridView.Listener listener, JSONArray optionTitles, int index) {
        // The JSONArray is rendered with toString as compact JSON text. Because toString is called
        // explicitly, a null optionTitles throws NullPointerException here instead of printing
        // "null" as the plain concatenations do.
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitleOptions() optionTitles=" + optionTitles.toString() + " index=" + index);
    }

    public static void logTopBarSetTitleTabs(HybridView.Listener listener, JSONArray titleTabs, int index) {
        // Same handling as the options variant: titleTabs is rendered as compact JSON, and a null
        // array throws.
        Log.d(HybridView.TAG, "Listener.onTopBarSetTitleTabs() titleTabs=" + titleTabs.toString() + " index=" + index);
    }

    public static void logTopBarHide(HybridView.Listener listener, boolean animate) {
        Log.d(HybridView.TAG, "Listener.onTopBarHide() animate=" + animate);
    }

    public static void logTopBarShow(HybridView.Listener listener, boolean animate) {
        Log.d(HybridView.TAG, "Listener.onTopBarShow() animate=" + animate);
    }

    public static void logTopBarSetBackgroundColor(HybridView.Listener listener, String color) {
        Log.d(HybridView.TAG, "Listener.onTopBarSetBackgroundColor() color=" + color);
    }

    public static void logTopBarSetForegroundStyle(HybridView.Listener listener, String style) {
        Log.d(HybridView.TAG, "Listener.onTopBarSetForegroundStyle() style=" + style);
    }

    public static void logTopBarMenuInvalidate(HybridView.Listener listener) {
        Log.d(HybridView.TAG, "Listener.onTopBarMenuInvalidate()");
    }

    public static void logPageSetFullScreen(HybridView.Listener listener, boolean isFullScreen) {
        Log.d(HybridView.TAG, "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
    }

    public static void logPageEvent(HybridView.Listener listener, String name, String data) {
        Log.d(HybridView.TAG, "Listener.onPageEvent() name=" + name + " data=" + data);
    }

    public static void logPageBack(HybridView.Listener listener) {
        Log.d(HybridView.TAG, "Listener.onPageBack()");
    }
}
