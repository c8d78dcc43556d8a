package org.syvarel.hybridx;

import com.beijinqihuo.android.R;

/** hybridx's resource holder: each constant names the app resource behind it. */
public final class StyleRes {
    public static final int folderPopupAnimation = R.style.MediaFolderPopupAnimation;
}
