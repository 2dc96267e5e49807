/*
 * One playable track with its audio URL, display duration and the id of its album. toEntity copies
 * it into a TrackEntity together with the owning album's id and title and a caller-supplied
 * timestamp. Equality and hashing cover all five fields.
 */
package app.model;

import org.solvivia.gratefuldead.db.TrackEntity;

public final class Track {
    private final int id;
    private final String audioUrl;
    private final String title;
    private final String duration;
    /**
     * AlbumFetcher sets this from the album's fixed_id, not from a track field.
     */
    private final int albumId;

    public Track(int id, String audioUrl, String title, String duration, int albumId) {
        this.id = id;
        this.audioUrl = audioUrl;
        this.title = title;
        this.duration = duration;
        this.albumId = albumId;
    }

    public final String getAudioUrl() {
        return audioUrl;
    }

    public final String getDuration() {
        return duration;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Takes the album id and title from the album argument rather than from albumId, so the caller
     * must pass the owning album. TrackEntity receives duration before title, the reverse of this
     * constructor.
     */
    public final TrackEntity toEntity(Album album, long timeStamp) {
        return new TrackEntity(0L, id, audioUrl, duration, title, album.getFixedId(), album.getTitle(), timeStamp, 1, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Track) {
                Track other = (Track) o;
                if (id == other.id && java.util.Objects.equals(audioUrl, other.audioUrl)
                        && java.util.Objects.equals(title, other.title)
                        && java.util.Objects.equals(duration, other.duration) && albumId == other.albumId) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds id, the three strings (0 for null) and albumId with multiplier 31, matching the
        // fields compared in equals.
        int result = id * 31;
        result = (result + (audioUrl != null ? audioUrl.hashCode() : 0)) * 31;
        result = (result + (title != null ? title.hashCode() : 0)) * 31;
        return (result + (duration != null ? duration.hashCode() : 0)) * 31 + albumId;
    }

    @Override
    public String toString() {
        return "Track(id=" + id + ", audioUrl=" + audioUrl + ", title=" + title + ", duration=" + duration
                + ", albumId=" + albumId + ")";
    }
}
