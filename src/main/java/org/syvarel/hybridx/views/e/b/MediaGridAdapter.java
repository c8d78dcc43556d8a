/*
 * Binds the picker's item list to grid cells. Each cell loads its thumbnail through the configured
 * ImageEngine, shows a video's duration, and shows a check mark taken from SelectionManager unless
 * the picker is single-select. Taps go to OnItemActionListener with the holder's current adapter
 * position. The list is held by reference, so a change to it needs a notify call before the grid
 * shows it.
 */
package org.syvarel.hybridx.views.e.b;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.syvarel.hybridx.DrawableRes;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.views.d.c.MediaItem;
import org.syvarel.hybridx.views.e.e.PickerConfig;
import org.syvarel.hybridx.views.e.e.SelectionManager;

/** The picker's grid: a thumbnail (opens it) and a check mark (selects it) per item. */
public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.Holder> {
    public interface OnItemActionListener {
        /** The check mark was tapped. */
        void onItemClick(View view, int position);

        /** The thumbnail was tapped. */
        void onMediaItemClick(View view, int position);
    }

    private final Context context;
    private final List<MediaItem> items;
    private OnItemActionListener listener;

    public MediaGridAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /** Null for a position outside the list (e.g. RecyclerView.NO_POSITION). */
    public MediaItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.mediaGridItem, parent, false);
        // Each cell is a quarter of the parent's width tall, for example 270px in a 1080px-wide
        // grid. The width is read when the holder is created, so a later resize does not change
        // existing cells.
        view.getLayoutParams().height = parent.getWidth() / 4;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        MediaItem item = items.get(position);
        // The loader comes from PickerConfig.set; binding before that call has no engine to load
        // with.
        PickerConfig.getInstance().getLoader().load(holder.thumb, item.getUri());
        boolean video = item.getMediaType() == MediaItem.MediaType.VIDEO;
        holder.duration.setVisibility(video ? View.VISIBLE : View.GONE);
        // Durations are in milliseconds, and dividing by 1000 gives seconds for formatElapsedTime,
        // so 75000 becomes "01:15".
        holder.duration.setText(DateUtils.formatElapsedTime(item.getDuration() / 1000));
        // single-select picks through crop or preview, so there is no check mark
        holder.check.setVisibility(PickerConfig.getInstance().isSingleSelect() ? View.GONE : View.VISIBLE);
        // Selection is looked up by Uri, so the mark stays right for a reloaded item with the same
        // Uri.
        holder.check.setImageResource(SelectionManager.getInstance().isSelected(item) ? DrawableRes.checked : DrawableRes.unchecked);
    }

    public class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView check;
        final TextView duration;

        Holder(View view) {
            super(view);
            thumb = view.findViewById(IdRes.mediaThumb);
            check = view.findViewById(IdRes.mediaCheck);
            duration = view.findViewById(IdRes.mediaDuration);
            thumb.setOnClickListener(v -> {
                // Uses getAdapterPosition rather than a captured position, so taps after inserts
                // or removals report the current index; it can be NO_POSITION.
                if (listener != null) listener.onMediaItemClick(v, getAdapterPosition());
            });
            check.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(v, getAdapterPosition());
            });
        }
    }
}
