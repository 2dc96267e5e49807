/*
 * A year together with its number of albums, compared and hashed by both values.
 */
package app.model;

public final class Year {
    private final int value;
    private final int numAlbums;

    public Year(int value, int numAlbums) {
        this.value = value;
        this.numAlbums = numAlbums;
    }

    public final int getAlbumCount() {
        return numAlbums;
    }

    public final int getYearValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Year) {
                Year other = (Year) o;
                if (value == other.value && numAlbums == other.numAlbums) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, Year(1977, 30) gives 1977 * 31 + 30 = 61317.
        return value * 31 + numAlbums;
    }

    @Override
    public String toString() {
        return "Year(value=" + value + ", numAlbums=" + numAlbums + ")";
    }
}
