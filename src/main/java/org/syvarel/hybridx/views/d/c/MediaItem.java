package org.syvarel.hybridx.views.d.c;

import android.net.Uri;

/** One image or video of the device's media store, as the picker shows it. */
public class MediaItem {
    public enum MediaType { IMAGE, VIDEO }

    private Uri uri;
    private long mediaId;
    private long dateTaken;
    private long duration;
    // A cropped copy is made without a type and is an image.
    private MediaType mediaType = MediaType.IMAGE;

    public Uri getUri() { return uri; }

    public void setUri(Uri uri) { this.uri = uri; }

    public long getMediaId() { return mediaId; }

    public void setMediaId(long mediaId) { this.mediaId = mediaId; }

    public long getDateTaken() { return dateTaken; }

    public void setDateTaken(long dateTaken) { this.dateTaken = dateTaken; }

    /** The time the date hint groups this item by (ms). */
    public long getDateGroup() { return dateTaken; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public MediaType getMediaType() { return mediaType; }

    public void setMediaType(MediaType mediaType) { this.mediaType = mediaType; }
}
