/*
 * Holds one immutable row of the AlbumEntity table, with a field for each of its 13 columns in the
 * order the DAO binds and reads them. The recommended and favored flags are kept as ints rather
 * than booleans, and DAO queries treat the value 1 as set. A second constructor lets a caller
 * leave the row id to the database by setting bit 0 of a mask.
 */
package org.solvivia.gratefuldead.db;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AlbumEntity {

    /**
     * Maps to the id_ column; 0 means no key yet, since the insert SQL turns it into NULL.
     */
    private final long rowId;

    /**
     * Maps to the id column, which the favored lookups match on; it is distinct from the row id.
     */
    private final int albumId;
    
    private final String slug;
    
    private final String title;
    
    private final int year;
    
    private final String date;

    private final String displayDate;

    private final String venue;
    
    private final String location;
    
    private final int views;

    private final int numTracks;
    
    /**
     * Stored in isRecommended; the DAO selects rows where it equals 1.
     */
    private final int recommended;
    
    /**
     * Stored in isFavored; the favored queries and deletes match the value 1.
     */
    private final int favored;

    public AlbumEntity(long rowId,
                       int albumId,
                       String slug,
                       String title,
                       int year,
                       String date,
                       String displayDate,
                       String venue,
                       String location,
                       int views,
                       int numTracks,
                       int recommended,
                       int favored) {
        this.rowId = rowId;
        this.albumId = albumId;
        this.slug = slug;
        this.title = title;
        this.year = year;
        this.date = date;
        this.displayDate = displayDate;
        this.venue = venue;
        this.location = location;
        this.views = views;
        this.numTracks = numTracks;
        this.recommended = recommended;
        this.favored = favored;
    }

    // Bit 0 of mask replaces rowId with 0 so the database assigns one.
    public AlbumEntity(long rowId,
                       int albumId,
                       String slug,
                       String title,
                       int year,
                       String date,
                       String displayDate,
                       String venue,
                       String location,
                       int views,
                       int numTracks,
                       int recommended,
                       int favored,
                       int mask,
                       DefaultConstructorMarker marker) {
        // Example: mask 1 with rowId 42 gives rowId 0; mask 2 has bit 0 clear, so rowId 42 is
        // kept. The marker is not read.
        this((mask & 1) != 0 ? 0L : rowId, albumId, slug, title, year, date, displayDate, venue, location, views, numTracks, recommended, favored);
    }

    public final String getDate() {
        return date;
    }

    public final String getDisplayDate() {
        return displayDate;
    }

    public final int getAlbumId() {
        return albumId;
    }

    public final long getRowId() {
        return rowId;
    }

    public final String getLocation() {
        return location;
    }

    public final int getNumTracks() {
        return numTracks;
    }

    public final String getSlug() {
        return slug;
    }

    public final String getTitle() {
        return title;
    }

    public final String getVenue() {
        return venue;
    }

    public final int getViews() {
        return views;
    }

    public final int getYear() {
        return year;
    }
    
    public final int getFavored() {
        return this.favored;
    }

    public final int getRecommended() {
        return this.recommended;
    }
}
