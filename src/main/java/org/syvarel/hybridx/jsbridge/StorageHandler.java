/*
 * Serves synchronous storage requests from the web page and returns every result as a string. The
 * method name passed to dispatchSync selects either a file operation on the activity's private
 * files or a key-value operation on one SharedPreferences file. File names from the page go
 * through isInFilesDir before any FileUtil call. The three preference helpers share the same file
 * name and all refuse a blank key.
 */
package org.syvarel.hybridx.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.hybridx.utils.FileUtil;
import org.syvarel.hybridx.PageBridge;

import java.io.File;
import java.io.IOException;

public class StorageHandler extends BaseHandler {
    public StorageHandler(Activity activity, WebView webView, PageBridge.PageListener pageListener) {
        super(activity, webView, pageListener);
    }

    /**
     * No-op. Storage methods are served only through the synchronous dispatchSync path.
     */
    @Override
    public void dispatch(String methodName, JSONObject param) {

    }

    @Override
    public String dispatchSync(String methodName, JSONObject param) {
        // This is checked before the null test on param, so the page can list files without
        // sending any parameters.
        if ("files".equals(methodName)) {
            return listFiles();
        }

        // Every other method needs param; without it the caller gets null rather than "false".
        if (param == null) return null;

        if ("read".equals(methodName)) {
            // optString yields an empty string for a missing key. An empty name resolves to the
            // files directory itself, which isInFilesDir rejects.
            String fileName = param.optString("fileName");
            // A rejected name reads as null here, while the write methods below report it as
            // "false".
            if (!isInFilesDir(fileName)) return null;
            return FileUtil.readFile(activity, fileName);

        } else if ("save".equals(methodName)) {
            String fileName = param.optString("fileName");
            String text = param.optString("content");
            if (!isInFilesDir(fileName)) return "false";
            boolean ret = FileUtil.saveFile(activity, fileName, text);
            // Booleans travel back as the strings "true" and "false" because dispatchSync returns
            // text.
            return !ret ? "false" : "true";

        } else if ("append".equals(methodName)) {
            String fileName = param.optString("fileName");
            String text = param.optString("content");
            if (!isInFilesDir(fileName)) return "false";
            boolean ret = FileUtil.appendFile(activity, fileName, text);
            return !ret ? "false" : "true";

        } else if ("remove".equals(methodName)) {
            String fileName = param.optString("fileName");
            if (!isInFilesDir(fileName)) return "false";
            boolean ret = FileUtil.removeFile(activity, fileName);
            return !ret ? "false" : "true";

        } else if ("getItem".equals(methodName)) {
            String key = param.optString("key");
            // A missing key and a stored empty value both come back as "", so the page cannot tell
            // them apart.
            return getPreference(key);

        } else if ("setItem".equals(methodName)) {
            String key = param.optString("key");
            String value = param.optString("value");
            boolean ret = putPreference(key, value);
            return !ret ? "false" : "true";

        } else if ("removeItem".equals(methodName)) {
            String key = param.optString("key");
            boolean ret = removePreference(key);
            return !ret ? "false" : "true";
        }

        // Unknown method names also return null.
        return null;
    }

    private boolean isInFilesDir(String fileName) {
        if (activity == null || fileName == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links, so the check compares where the
            // name really ends up rather than how it is spelled.
            String base = activity.getFilesDir().getCanonicalPath();
            String target = new File(base, fileName).getCanonicalPath();
            // Appending the separator rejects the base itself and any sibling whose name merely
            // starts with the base. With base /data/app/files, "a.txt" gives /data/app/files/a.txt
            // and passes, while "../files2/x" gives /data/app/files2/x and fails.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            Log.e("StorageManager", Log.getStackTraceString(e));
            return false;
        }
    }

    private String listFiles() {
        if (activity != null) {
            // fileList returns the names of the app's private files. A missing activity or a JSON
            // error yields "[]", so the page always receives a parseable array.
            String[] files = activity.fileList();
            try {
                JSONArray array = new JSONArray(files);
                return array.toString();
            } catch (JSONException e) {
                Log.e("StorageManager", Log.getStackTraceString(e));
                return "[]";
            }
        }
        return "[]";
    }

    private String getPreference(String key) {
        // Null, empty and whitespace-only keys are refused; for a read that shows up as an empty
        // string.
        if (activity == null || key == null || key.trim().isEmpty()) {
            return "";
        }
        // All three helpers open the same private preference file, so an item set by setItem is
        // what getItem and removeItem see.
        SharedPreferences sp = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        String ret = sp.getString(key, "");
        return ret;
    }
    private boolean putPreference(String key, String value) {
        if (activity == null || key == null || key.trim().isEmpty() || value == null) {
            return false;
        }
        SharedPreferences sp = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so true
        // means the edit was queued, not that it reached storage.
        editor.apply();
        return true;
    }
    private boolean removePreference(String key) {
        if (activity == null || key == null || key.trim().isEmpty()) {
            return false;
        }
        SharedPreferences sp = activity.getSharedPreferences("hybridx_user_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
        return true;
    }
}
