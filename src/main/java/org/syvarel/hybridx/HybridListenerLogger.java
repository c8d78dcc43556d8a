package org.syvarel.hybridx;

import android.util.Log;

import org.json.JSONArray;

/**
 * 記錄 HybridFragment.Listener 各回呼的日誌。
 */
public final class HybridListenerLogger {

  public static void logPageBack(HybridFragment.Listener listener) {
    Log.d("HybridFragment", "Listener.onPageBack()");
  }

  public static void logPageEvent(
      HybridFragment.Listener listener, String name, String data) {
    Log.d("HybridFragment", "Listener.onPageEvent() name=" + name + " data=" + data);
  }

  public static void logPageSetFullScreen(HybridFragment.Listener listener, boolean isFullScreen) {
    Log.d("HybridFragment", "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
  }

  public static void logTopBarHide(HybridFragment.Listener listener, boolean animate) {
    Log.d("HybridFragment", "Listener.onTopBarHide() animate=" + animate);
  }

  public static void logTopBarMenuInvalidate(HybridFragment.Listener listener) {
    Log.d("HybridFragment", "Listener.onTopBarMenuInvalidate()");
  }

  public static void logTopBarSetBackgroundColor(HybridFragment.Listener listener, String color) {
    Log.d("HybridFragment", "Listener.onTopBarSetBackgroundColor() color=" + color);
  }

  public static void logTopBarSetForegroundStyle(HybridFragment.Listener listener, String style) {
    Log.d("HybridFragment", "Listener.onTopBarSetForegroundStyle() style=" + style);
  }

  public static void logTopBarSetTitle(HybridFragment.Listener listener, String title, String subTitle) {
    Log.d("HybridFragment", "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
  }

  public static void logTopBarSetTitleOptions(
      HybridFragment.Listener listener, JSONArray optionTitles, int defaultIndex) {
    Log.d("HybridFragment", "Listener.onTopBarSetTitleOptions() optionTitles="
        + optionTitles.toString() + " index=" + defaultIndex);
  }

  public static void logTopBarSetTitleTabs(HybridFragment.Listener listener, JSONArray titleTabs, int defaultTabIndex) {
    Log.d("HybridFragment", "Listener.onTopBarSetTitleTabs() titleTabs="
        + titleTabs.toString() + " index=" + defaultTabIndex);
  }

  public static void logTopBarShow(HybridFragment.Listener listener, boolean animate) {
    Log.d("HybridFragment", "Listener.onTopBarShow() animate=" + animate);
  }
}
