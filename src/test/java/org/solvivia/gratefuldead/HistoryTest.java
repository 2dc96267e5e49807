/*
 * Robolectric tests of the play history. Rows are seeded into the Room database on a background
 * thread. The tests then drive the home screen to the history list, its popup menu and the play
 * service, and read the results back from the database off the main thread. clearDatabase runs
 * before each test, so every test starts from empty tables. The helpers wrap the thread hand-off,
 * looper idling and view lookup that each step needs.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import app.model.Album;
import app.model.Track;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.solvivia.gratefuldead.db.AlbumEntity;
import org.solvivia.gratefuldead.db.AppDatabase;
import org.solvivia.gratefuldead.db.TrackDao;
import org.solvivia.gratefuldead.db.TrackEntity;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.playback.PlayService;

/** J8: a track that starts playing is stored, listed newest first, removed or opened from its menu, trimmed on stop. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Asks AppDatabase for the database of the Robolectric application context; the tests use this
     * one call for both seeding and checking.
     */
    static AppDatabase db() {
        return AppDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    /** Room refuses queries on the main thread; a failure in the thread fails the test. */
    static void bg(Runnable r) {
        // A one-slot array lets the handler lambda pass the thread's exception back, because a
        // lambda may only capture effectively final locals.
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(r);
        // Without this handler, an assertion failing inside r would only end the worker thread,
        // and the test would still pass.
        t.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        t.start();
        try {
            // join makes bg synchronous, so the caller sees the writes or checks done in r before
            // it goes on.
            t.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The failure is rethrown on the test thread, wrapped so that JUnit reports the original
        // cause.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /**
     * Idles the device until the condition holds and fails the test if Device.idleUntil gives up;
     * the time limit is set there.
     */
    static void await(BooleanSupplier condition) {
        assertTrue(Device.idleUntil(condition));
    }

    static TrackEntity track(int id, int albumId, long time) {
        // Text fields are derived from the ids, e.g. track(10011, 1001, 1000) is "Song 10011" on
        // "Album 1001" with timestamp 1000. The leading 0 is passed as it stands.
        return new TrackEntity(0, id, "/audio/" + id + ".wav", "1:00", "Song " + id, albumId, "Album " + albumId, time);
    }

    static void clickMenuItem(int itemId) {
        // Takes the most recently shown popup, so it must follow the click that opened the menu.
        // Idling afterwards lets the item's delete or navigation post its results.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the screen the nav host shows (activity.findViewById may find another screen's list). */
    static RecyclerView shownList(HomeActivity activity) {
        // Idle first so that a pending navigation has finished and the primary navigation fragment
        // is the screen just opened.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(R.id.recyclerview);
    }

    @Before
    public void clearDatabase() {
        // Runs through bg because Room rejects this call on the main thread; each test then starts
        // with no history and no favourites.
        bg(() -> db().clearAllTables());
    }

    @Test
    public void historyListsPlayedTracksNewestFirstAndItsMenuRemovesOrOpensTheAlbum() {
        TrackDao dao = db().trackDao();
        // Two plays on albums 1001 and 1005; the second has the later time, 2000, so it must be
        // listed first.
        bg(() -> {
            dao.upsert(track(10011, 1001, 1000));
            dao.upsert(track(10051, 1005, 2000));
        });
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.item_history, 0);
        RecyclerView list = shownList(activity);
        // The list loads asynchronously, so the test waits until the adapter exists and holds both
        // rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Robolectric does no layout by itself; measuring and laying out the list creates the view
        // holders for positions 0 and 1.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals("Song 10051", first.getText().toString());

        // Position 1 holds the older track, 10011; clicking the row opens its popup menu.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        clickMenuItem(R.id.item_remove);
        await(() -> list.getAdapter().getItemCount() == 1);
        // Removing the track from the menu must also delete its database row, which is checked off
        // the main thread.
        bg(() -> assertNull(dao.getById(10011)));

        // Lay out again after the adapter changed, so that position 0, now track 10051, has a
        // current view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        clickMenuItem(R.id.item_go_to_album);
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.play_fragment, nav.getCurrentDestination().getId());
        // The play screen receives the remaining track's album, 1005, as its argument.
        assertEquals(1005, nav.getCurrentBackStackEntry().getArguments().getInt("EXTRA_ALBUM_ID"));
    }

    @Test
    public void aTrackThatStartsPlayingIsStoredWithItsAlbumAndTime() {
        // Taken before playback starts, so the stored timestamp can be bounded from below.
        long start = System.currentTimeMillis();
        ServiceController<PlayService> service = Robolectric.buildService(PlayService.class).create();
        PlayService.Companion.getCurrentAlbumLiveData().setValue(new Album(1001, "s", "Album 1001", 1972, "d", "d", 1, "v", "l", 2,
                Arrays.asList(new Track(10011, "http://127.0.0.1:1/1.wav", "A", "1:00", 1001), new Track(10012, "http://127.0.0.1:1/2.wav", "B", "1:00", 1001))));
        // Index 1 selects the second track, 10012, which is the row expected in the history.
        PlayService.Companion.playAlbum(1, false);
        TrackEntity[] stored = new TrackEntity[1];
        // History is written asynchronously; each poll reads the row on a background thread until
        // it appears.
        await(() -> {
            bg(() -> stored[0] = db().trackDao().getById(10012));
            return stored[0] != null;
        });
        assertEquals("Album 1001", stored[0].getAlbumTitle());
        assertTrue(stored[0].getTimestamp() >= start);
        service.destroy();
        // The current album is shared through PlayService's companion, so it is cleared to keep it
        // from leaking into later tests.
        PlayService.Companion.getCurrentAlbumLiveData().setValue(null);
    }

    @Test
    public void stoppingTheAppTrimsHistoryAndFavouritesTo200() {
        bg(() -> {
            // Seeds 201 plays with times 1 to 201 and 201 favoured albums with ids 1 to 201. That
            // is one over the 200 limit, so only id 1, the oldest, should go.
            for (int i = 1; i <= 201; i++) {
                db().trackDao().upsert(track(i, 1001, i));
                db().albumDao().insert(new AlbumEntity(0, i, "s", "t", 1972, "d", "d", "v", "l", 0, 3, 0, 1));
            }
        });
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Stopping the activity is what triggers the trim.
        controller.pause().stop();
        boolean[] trimmed = new boolean[2];
        await(() -> {
            bg(() -> {
                // trimmed[0] means id 1 is gone from both tables; trimmed[1] means id 2 survives
                // in both, showing that no more than one entry was cut.
                trimmed[0] = db().trackDao().getById(1) == null && db().albumDao().getFavoredAlbum(1) == null;
                trimmed[1] = db().trackDao().getById(2) != null && db().albumDao().getFavoredAlbum(2) != null;
            });
            return trimmed[0];
        });
        assertTrue(trimmed[1]);
    }
}
