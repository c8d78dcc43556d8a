/*
 * Writes one debug log line per listener callback, each tagged "HybridFragment" and naming the
 * callback followed by its arguments. No method reads its listener argument and nothing is stored
 * between calls, so they can be called in any order without setup.
 */
package org.syvarel.hybridx;

import android.util.Log;

import org.json.JSONArray;

/**
 * 記錄 HybridFragment.Listener 各回呼的日誌。
 */
public final class HybridListenerLogger {

  public static void logPageBack(HybridView.Listener listener) {
    Log.d("HybridFragment", "Listener.onPageBack()");
  }

  /**
   * String concatenation turns a null name or data into the text "null" rather than failing.
   */
  public static void logPageEvent(
      HybridView.Listener listener, String name, String data) {
    Log.d("HybridFragment", "Listener.onPageEvent() name=" + name + " data=" + data);
  }

  public static void logPageSetFullScreen(HybridView.Listener listener, boolean isFullScreen) {
    Log.d("HybridFragment", "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
  }

  public static void logTopBarHide(HybridView.Listener listener, boolean animate) {
    Log.d("HybridFragment", "Listener.onTopBarHide() animate=" + animate);
  }

  public static void logTopBarMenuInvalidate(HybridView.Listener listener) {
    Log.d("HybridFragment", "Listener.onTopBarMenuInvalidate()");
  }

  public static void logTopBarSetBackgroundColor(HybridView.Listener listener, String color) {
    Log.d("HybridFragment", "Listener.onTopBarSetBackgroundColor() color=" + color);
  }

  public static void logTopBarSetForegroundStyle(HybridView.Listener listener, String style) {
    Log.d("HybridFragment", "Listener.onTopBarSetForegroundStyle() style=" + style);
  }

  /**
   * A title of "Home" with a null subtitle logs "title=Home subTitle=null".
   */
  public static void logTopBarSetTitle(HybridView.Listener listener, String title, String subTitle) {
    Log.d("HybridFragment", "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
  }

  public static void logTopBarSetTitleOptions(
      HybridView.Listener listener, JSONArray optionTitles, int defaultIndex) {
    // Unlike the string arguments, optionTitles is dereferenced through toString(), so a null
    // array throws NullPointerException instead of logging.
    Log.d("HybridFragment", "Listener.onTopBarSetTitleOptions() optionTitles="
        + optionTitles.toString() + " index=" + defaultIndex);
  }

  public static void logTopBarSetTitleTabs(HybridView.Listener listener, JSONArray titleTabs, int defaultTabIndex) {
    // As with the title options, a null titleTabs array throws here rather than logging.
    Log.d("HybridFragment", "Listener.onTopBarSetTitleTabs() titleTabs="
        + titleTabs.toString() + " index=" + defaultTabIndex);
  }

  public static void logTopBarShow(HybridView.Listener listener, boolean animate) {
    Log.d("HybridFragment", "Listener.onTopBarShow() animate=" + animate);
  }
}
