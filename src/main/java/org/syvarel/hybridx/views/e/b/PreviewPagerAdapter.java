/*
 * Feeds a ViewPager with one page per item of the shared list. instantiateItem inflates the page,
 * loads the image through the configured ImageEngine, shows the play button only on videos, and
 * adds the page to the container itself, returning it as the page's key. destroyItem removes that
 * view again, and isViewFromObject matches by identity.
 */
package org.syvarel.hybridx.views.e.b;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.views.d.c.MediaItem;
import org.syvarel.hybridx.views.e.e.PickerConfig;

/** The preview's pages: the image (tap toggles the bars) and, on videos, a play button. */
public class PreviewPagerAdapter extends PagerAdapter {
    public interface Listener {
        void onMediaTap(View view, int position);

        void onVideoClick(View view, int position);
    }

    private final Activity activity;
    private final List<MediaItem> items;
    private Listener listener;

    public PreviewPagerAdapter(Activity activity, List<MediaItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated unattached and then added by hand, because PagerAdapter expects the adapter
        // itself to add its pages.
        View page = LayoutInflater.from(activity).inflate(LayoutIds.mediaPreviewPage, container, false);
        MediaItem item = items.get(position);
        ImageView image = page.findViewById(IdRes.previewImage);
        PickerConfig.getInstance().getLoader().load(image, item.getUri());
        image.setOnClickListener(v -> {
            // The position is captured when the page is made, and getItemPosition's full rebuild
            // keeps it current after a list change.
            if (listener != null) listener.onMediaTap(v, position);
        });
        View play = page.findViewById(IdRes.previewPlay);
        play.setVisibility(item.getMediaType() == MediaItem.MediaType.VIDEO ? View.VISIBLE : View.GONE);
        play.setOnClickListener(v -> {
            if (listener != null) listener.onVideoClick(v, position);
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the page view itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt after a cropped copy is inserted. */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and recreate every page on notifyDataSetChanged,
        // not only the changed ones.
        return POSITION_NONE;
    }
}
