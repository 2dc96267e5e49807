/*
 * Immutable value for one stored track row: row id, track id, audio URL, duration text, title,
 * album id, album title and timestamp. The four strings are checked non-null when it is built.
 * equals, hashCode and toString cover all eight fields.
 */
package org.solvivia.gratefuldead.db;

public final class TrackEntity {
    /**
     * Written to the id_ column; a value of 0 is stored as NULL by the DAO insert.
     */
    private final long rowId;

    private final int id;

    private final String audioUrl;

    private final String duration;

    private final String title;

    private final int albumId;

    private final String albumTitle;

    /**
     * Only rows with a value above 0 come back from the DAO reads.
     */
    private final long timestamp;

    /**
     * Each of the four string checks throws before any field is assigned, so no instance ever
     * holds a null string.
     */
    public TrackEntity(long rowId, int id, String audioUrl, String duration, String title, int albumId, String albumTitle, long timestamp) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(audioUrl, "audioUrl");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(duration, "duration");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(title, "title");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(albumTitle, "albumTitle");
        this.rowId = rowId;
        this.id = id;
        this.audioUrl = audioUrl;
        this.duration = duration;
        this.title = title;
        this.albumId = albumId;
        this.albumTitle = albumTitle;
        this.timestamp = timestamp;
    }
    
    // Bit 0 of the mask selects the default row id of 0.
    public TrackEntity(long rowId, int id, String audioUrl, String duration, String title, int albumId, String albumTitle, long timestamp, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Example: a mask of 1 gives a row id of 0 whatever was passed in; a mask of 0 keeps the
        // given row id. The marker argument is never read.
        this(((mask & 0x1) != 0) ? 0L : rowId, id, audioUrl, duration, title, albumId, albumTitle, timestamp);
    }
    
    public final int getAlbumId() {
        return this.albumId;
    }
    
    public final String getAlbumTitle() {
        return this.albumTitle;
    }
    
    public final String getAudioUrl() {
        return this.audioUrl;
    }
    
    public final String getDuration() {
        return this.duration;
    }
    
    public final int getId() {
        return this.id;
    }
    
    public final long getRowId() {
        return this.rowId;
    }
    
    public final long getTimestamp() {
        return this.timestamp;
    }
    
    public final String getTitle() {
        return this.title;
    }
    
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TrackEntity) {
            final TrackEntity trackEntity = (TrackEntity)o;
            // Intrinsics.areEqual accepts nulls on either side; the numbers are compared with ==.
            if (this.rowId == trackEntity.rowId && this.id == trackEntity.id && kotlin.jvm.internal.Intrinsics.areEqual(this.audioUrl, trackEntity.audioUrl) && kotlin.jvm.internal.Intrinsics.areEqual(this.duration, trackEntity.duration) && kotlin.jvm.internal.Intrinsics.areEqual(this.title, trackEntity.title) && this.albumId == trackEntity.albumId && kotlin.jvm.internal.Intrinsics.areEqual(this.albumTitle, trackEntity.albumTitle) && this.timestamp == trackEntity.timestamp) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals with multiplier 31, so equal instances hash
        // alike. A null string adds 0.
        int hashCode = Long.hashCode(this.rowId);
        final int id = this.id;
        final String audioUrl = this.audioUrl;
        int n = 0;
        int hashCode2;
        if (audioUrl != null) {
            hashCode2 = audioUrl.hashCode();
        }
        else {
            hashCode2 = 0;
        }
        final String duration = this.duration;
        int hashCode3;
        if (duration != null) {
            hashCode3 = duration.hashCode();
        }
        else {
            hashCode3 = 0;
        }
        final String title = this.title;
        int hashCode4;
        if (title != null) {
            hashCode4 = title.hashCode();
        }
        else {
            hashCode4 = 0;
        }
        final int albumId = this.albumId;
        final String albumTitle = this.albumTitle;
        if (albumTitle != null) {
            n = albumTitle.hashCode();
        }
        return ((((((hashCode * 31 + id) * 31 + hashCode2) * 31 + hashCode3) * 31 + hashCode4) * 31 + albumId) * 31 + n) * 31 + Long.hashCode(this.timestamp);
    }
    
    @Override
    public String toString() {
        // The row id is printed under the label id_, its column name.
        return "TrackEntity(id_=" + this.rowId + ", id=" + this.id + ", audioUrl=" + this.audioUrl + ", duration=" + this.duration + ", title=" + this.title + ", albumId=" + this.albumId + ", albumTitle=" + this.albumTitle + ", timestamp=" + this.timestamp + ")";
    }
}
