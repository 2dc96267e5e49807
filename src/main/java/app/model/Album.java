/*
 * Immutable album model, built either from parsed JSON with its tracks or from a stored
 * AlbumEntity through the nested factory, which leaves the track list empty. toEntity turns it
 * back into an AlbumEntity with caller-supplied scores. Value equality covers every field,
 * including the track list.
 */
package app.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.solvivia.gratefuldead.db.AlbumEntity;

public final class Album {
    /**
     * The only shown route from an AlbumEntity back to an Album.
     */
    public static final AlbumFactory factory = new AlbumFactory(null);
    private final int id;
    private final String slug;
    private final String title;
    private final int year;
    private final String date;
    private final String displayDate;
    private final int views;
    private final String venue;
    private final String location;
    /**
     * Kept separately from tracks, because albums rebuilt from entities keep the stored count
     * while their track list is empty; don't derive it from tracks.size().
     */
    private final int numTracks;
    private final List<Track> tracks;

    public Album(int id, String slug, String title, int year, String date, String displayDate, int views,
                 String venue, String location, int numTracks, List<Track> tracks) {
        this.id = id;
        this.slug = slug;
        this.title = title;
        this.year = year;
        this.date = date;
        this.displayDate = displayDate;
        this.views = views;
        this.venue = venue;
        this.location = location;
        this.numTracks = numTracks;
        this.tracks = tracks;
    }

    // Uses an empty track list when bit 0x400 of the mask is set.
    public Album(int id, String slug, String title, int year, String date, String displayDate, int views,
                 String venue, String location, int numTracks, List<Track> tracks, int mask,
                 DefaultConstructorMarker marker) {
        this(id, slug, title, year, date, displayDate, views, venue, location, numTracks,
                (mask & 0x400) != 0 ? Collections.<Track>emptyList() : tracks);
    }

    // Uses 0 for each score whose bit is set in the mask.
    public static AlbumEntity toEntity$default(Album album, int recommendedScore, int favoriteScore, int mask, Object marker) {
        return album.toEntity((mask & 1) != 0 ? 0 : recommendedScore, (mask & 2) != 0 ? 0 : favoriteScore);
    }

    public final String getDisplayDate() {
        return displayDate;
    }

    /**
     * Returns an Integer below 1000 and a String otherwise, so callers must handle both types. For
     * example, 999 gives 999, 1500 gives "1.5K" and 2345678 gives "2.3M". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public final Object formatViews() {
        int views = this.views;
        Object formatted;
        if (views < 1000.0F) {
            formatted = views;
        } else if (views >= 1E06F) {
            formatted = String.format("%.1fM", views / 1E06F);
        } else {
            formatted = String.format("%.1fK", views / 1000.0F);
        }
        return formatted;
    }

    /**
     * Returns id, which Track.toEntity stores as the track's album id.
     */
    public final int getFixedId() {
        return id;
    }

    public final String getLocation() {
        return location;
    }

    public final int getNumTracks() {
        return numTracks;
    }

    /**
     * Compares all eleven fields, so an album rebuilt from an entity (empty tracks) is not equal
     * to the same album fetched with its tracks.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Album) {
                Album other = (Album) o;
                if (id == other.id && Objects.equals(slug, other.slug) && Objects.equals(title, other.title)
                        && year == other.year && Objects.equals(date, other.date)
                        && Objects.equals(displayDate, other.displayDate) && views == other.views
                        && Objects.equals(venue, other.venue) && Objects.equals(location, other.location)
                        && numTracks == other.numTracks && Objects.equals(tracks, other.tracks)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final String getTitle() {
        return title;
    }

    public final List<Track> getTracks() {
        return tracks;
    }

    /**
     * AlbumEntity takes venue and location before views and numTracks, unlike this class's
     * constructor order, so keep the argument positions aligned when either signature changes.
     */
    public final AlbumEntity toEntity(int recommendedScore, int favoriteScore) {
        return new AlbumEntity(0L, id, slug, title, year, date, displayDate, venue, location, views, numTracks,
                recommendedScore, favoriteScore, 1, null);
    }

    /**
     * Uses the same fields as equals, folded with multiplier 31, and a null field contributes 0,
     * which keeps equal albums at equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = id * 31;
        result = (result + (slug != null ? slug.hashCode() : 0)) * 31;
        result = ((result + (title != null ? title.hashCode() : 0)) * 31 + year) * 31;
        result = (result + (date != null ? date.hashCode() : 0)) * 31;
        result = ((result + (displayDate != null ? displayDate.hashCode() : 0)) * 31 + views) * 31;
        result = (result + (venue != null ? venue.hashCode() : 0)) * 31;
        result = ((result + (location != null ? location.hashCode() : 0)) * 31 + numTracks) * 31;
        return result + (tracks != null ? tracks.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Album(id=" + id + ", slug=" + slug + ", title=" + title + ", year=" + year + ", date=" + date
                + ", displayDate=" + displayDate + ", views=" + views + ", venue=" + venue + ", location="
                + location + ", numTracks=" + numTracks + ", tracks=" + tracks + ")";
    }

    public static final class AlbumFactory {
        private AlbumFactory() {}

        public AlbumFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final Album fromEntity(AlbumEntity entity) {
            // Mask 1024 is bit 0x400, so the null passed for tracks is replaced by an empty list;
            // the entity supplies no tracks.
            return new Album(entity.getAlbumId(), entity.getSlug(), entity.getTitle(), entity.getYear(),
                    entity.getDate(), entity.getDisplayDate(), entity.getViews(), entity.getVenue(),
                    entity.getLocation(), entity.getNumTracks(), null, 1024, null);
        }
    }
}
