/*
 * Declares the album queries over one table whose rows are flagged either recommended or favoured.
 * The compound operations live in AlbumDaoDefaults as static methods that take the DAO as $this,
 * so they work only through the abstract queries. The recommended set is replaced as a whole.
 * Favoured rows are kept to one per album id and trimmed once the list reaches 200. The tests run
 * the blocking calls, those returning a List or a single entity, on a background thread, and
 * observe the LiveData ones.
 */
package org.solvivia.gratefuldead.db;

import androidx.lifecycle.LiveData;

import app.model.Album;

import java.util.List;

public interface AlbumDao {

    LiveData<List<AlbumEntity>> getRecommended();

    LiveData<List<AlbumEntity>> getFavored();

    List<AlbumEntity> getFavoredList();

    LiveData<AlbumEntity> observeFavoredAlbum(int albumId);

    AlbumEntity getFavoredAlbum(int albumId);

    void insert(AlbumEntity albumEntity);

    void insertAll(List<AlbumEntity> albumEntities);

    void delete(AlbumEntity albumEntity);

    void deleteRecommended();

    /**
     * trimFavored passes a favored row's id_ here.
     */
    void deleteFavoredBefore(long rowId);

    void trimFavored();

    void saveRecommended(List<Album> albums);

    void removeFavored(int albumId);

    void addFavored(Album album);

    public final class AlbumDaoDefaults {

        // Once 200 favored albums are stored, deletes those older than the list's last entry.
        public static void trimFavored(AlbumDao $this) {
            List<AlbumEntity> list = $this.getFavoredList();

            if (list.size() >= 200) {
                // last cannot meet an empty list here, because the size check guarantees at least
                // 200 entries. With exactly 200 favoured rows, the row id of the 200th is passed.
                $this.deleteFavoredBefore(kotlin.collections.CollectionsKt.last(list).getRowId());
            }
        }

        // Replaces the stored recommended albums with the given ones.
        public static void saveRecommended(AlbumDao $this, List<Album> albums) {
            // The delete runs first, so the given list becomes the whole recommended set, and an
            // empty list leaves none. In DaoRulesTest the second save drops 1005 and 1006.
            $this.deleteRecommended();
            List<AlbumEntity> entities = new java.util.ArrayList<>();
            for (Album album : albums) {
                // These flags differ from addFavored's toEntity(0, 1). That is why the same album
                // can sit in the table as a recommended row and as a favoured row at once.
                entities.add(album.toEntity(1, 0));
            }
            $this.insertAll(entities);
        }

        public static void removeFavored(AlbumDao $this, int albumId) {
            AlbumEntity found = $this.getFavoredAlbum(albumId);

            // An album id that is not favoured finds null and is ignored, as removeFavored(1003)
            // in DaoRulesTest shows.
            if (found != null) {
                $this.delete(found);
            }
        }

        // An album already favored is not stored twice.
        public static void addFavored(AlbumDao $this, Album album) {
            // The lookup keys on getFixedId, the same album id that removeFavored passes to
            // getFavoredAlbum.
            if ($this.getFavoredAlbum(album.getFixedId()) == null) {
                $this.insert(album.toEntity(0, 1));
            }
        }
    }
}
