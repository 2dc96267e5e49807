/*
 * Runs AlbumDao and TrackDao against the real Room database under Robolectric, reusing
 * HistoryTest's db, bg and await helpers; each test starts from empty tables. The track test
 * checks that upsert keeps one row per track id, and that deleting with a time of 0 leaves the row
 * in place. The album test checks that favourites are de-duplicated, that removal goes by album id
 * and that saving replaces the recommended rows.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.solvivia.gratefuldead.HistoryTest.await;
import static org.solvivia.gratefuldead.HistoryTest.bg;
import static org.solvivia.gratefuldead.HistoryTest.db;
import static org.solvivia.gratefuldead.HistoryTest.track;

import androidx.lifecycle.LiveData;

import app.model.Album;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.solvivia.gratefuldead.db.AlbumDao;
import org.solvivia.gratefuldead.db.AlbumEntity;
import org.solvivia.gratefuldead.db.TrackDao;
import org.solvivia.gratefuldead.db.TrackEntity;

/** The Room rules that history and favourites rest on, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    private static Album album(int id, String date) {
        // Every album gets year 1972 and uses the date as both date and displayDate; only the id
        // and the date vary.
        return new Album(id, "slug" + id, "Album " + id, 1972, date, date, 10, "Venue", "Place", 3, Collections.emptyList());
    }

    private static List<Integer> ids(List<AlbumEntity> rows) {
        List<Integer> ids = new ArrayList<>();
        for (AlbumEntity row : rows) {
            ids.add(row.getAlbumId());
        }
        return ids;
    }

    @Before
    public void clearDatabase() {
        // clearAllTables asserts that it is off the main thread, hence bg.
        bg(() -> db().clearAllTables());
    }

    @Test
    public void playingATrackAgainReplacesItsRowAndRemovalSkipsRowsWithoutATime() {
        TrackDao dao = db().trackDao();
        bg(() -> {
            dao.upsert(track(7, 1001, 100));
            dao.upsert(track(8, 1001, 150));
            // Track 7 again, now from album 1005 at time 200, replaces its earlier row instead of
            // adding one, which leaves 2 rows.
            dao.upsert(track(7, 1005, 200));
            List<TrackEntity> rows = dao.getAllSnapshot();
            assertEquals(2, rows.size());
            TrackEntity replaced = rows.get(0);
            assertEquals(7, replaced.getId());
            assertEquals(1005, replaced.getAlbumId());

            // Same row id and track id but timestamp 0: the row survives, so this delete does
            // nothing.
            dao.deleteTrack(new TrackEntity(replaced.getRowId(), 7, "a", "d", "t", 1005, "at", 0));
            assertNotNull(dao.getById(7));
            dao.deleteTrack(replaced);
            // Only track 8's row remains, equal to the row read from the earlier snapshot.
            assertEquals(Arrays.asList(rows.get(1)), dao.getAllSnapshot());
        });
    }

    @Test
    public void favouritesAreAddedOnceAndRemovedByAlbumIdAndRecommendedRowsAreReplaced() {
        AlbumDao dao = db().albumDao();
        bg(() -> {
            dao.addFavored(album(1001, "1972-01-01"));
            // The duplicate add of 1001 is ignored by addFavored's lookup.
            dao.addFavored(album(1001, "1972-01-01"));
            dao.addFavored(album(1002, "1972-01-02"));
            dao.saveRecommended(Arrays.asList(album(1005, "1973-01-01"), album(1006, "1973-01-02")));
            // The second save drops 1005 and 1006. Album 1002 also becomes recommended and still
            // stays favoured, as a separate row.
            dao.saveRecommended(Arrays.asList(album(1009, "1974-01-02"), album(1002, "1974-01-01")));
            dao.removeFavored(1001);
            // 1003 was never favoured, so this call does nothing.
            dao.removeFavored(1003);
            assertEquals(Arrays.asList(1002), ids(dao.getFavoredList()));
        });
        LiveData<List<AlbumEntity>> recommended = dao.getRecommended();
        recommended.observeForever(rows -> { });
        // getRecommended is LiveData, so it is observed on the main thread after bg has finished.
        await(() -> recommended.getValue() != null);
        // The expected order, 1002 then 1009, reverses the order of insertion and follows the
        // dates, 1974-01-01 before 1974-01-02.
        assertEquals(Arrays.asList(1002, 1009), ids(recommended.getValue()));
    }
}
