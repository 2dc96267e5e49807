/*
 * Checks three rules of the remote loaders under Robolectric against the local ApiServer stub.
 * Recommended albums come from Room while the stored fetch time is under a day old, and from the
 * network when it is stale or the table is empty. The loaders' memory cache keeps only successful
 * responses. RecommendedRefreshPolicy applies a one-day limit. The await helpers observe a
 * LiveData and pump the main looper until a condition holds. DAO writes go through inBackground,
 * off the main thread.
 */
package app.remote;

import static app.remote.ResourceState.ERROR;
import static app.remote.ResourceState.PENDING;
import static app.remote.ResourceState.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import app.model.Album;
import app.prefs.Prefs;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solvivia.gratefuldead.Device;
import org.solvivia.gratefuldead.db.AlbumDao;
import org.solvivia.gratefuldead.db.AlbumEntity;
import org.solvivia.gratefuldead.db.AppDatabase;
import org.solvivia.gratefuldead.db.RecommendedRefreshPolicy;
import org.solvivia.gratefuldead.stubs.ApiServer;

/** The loaders' memory cache, the recommended albums' Room branches and the one-day refresh rule. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    /**
     * The test assumes nothing listens on loopback port 9, so a request there fails; any value
     * loaded from it must have come from Room or memory.
     */
    private static final String API = "http://127.0.0.1:8765", NOTHING_LISTENS = "http://127.0.0.1:9/x";
    /**
     * The preference key under which the policy stores its last fetch time; the tests write it
     * directly to make the data fresh or stale.
     */
    private static final String KEY = "KEY_RECOMMENDED_MILLIS";
    private static ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final RecommendedRefreshPolicy policy = RecommendedRefreshPolicy.instance;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static <T> T await(LiveData<T> data, java.util.function.Predicate<T> done) {
        // The empty observer keeps the LiveData active, so it starts its load and delivers values.
        data.observeForever(value -> { });
        assertTrue(Device.idleUntil(() -> data.getValue() != null && done.test(data.getValue())));
        return data.getValue();
    }

    private static <T> Resource<T> await(LiveData<Resource<T>> data) {
        // Waits until the resource leaves PENDING, that is, until it is SUCCESS or ERROR.
        return await(data, r -> r.getState() != PENDING);
    }

    private static void inBackground(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        // join makes the write finish before the test reads or loads anything.
        thread.join();
    }

    @Test
    public void recommendedAreServedFromRoomWhileFreshAndFetchedWhenStaleOrEmpty() throws Exception {
        AlbumDao dao = AppDatabase.getDatabase(app).albumDao();
        CollectionFetcher fetcher = new CollectionFetcher(app, 10);
        Album stored = new Album(1, "s", "Stored", 1972, "d", "dd", 5, "v", "l", 0, Collections.emptyList());
        // stored becomes the only recommended album, and marking the fetch now makes it fresh.
        inBackground(() -> dao.saveRecommended(Collections.singletonList(stored)));
        policy.markRecommendedFetched(app);
        // Fresh rows come back without a request: nothing answers at the URL.
        assertEquals("Stored", await(fetcher.load(NOTHING_LISTENS, true)).getValue().get(0).getTitle());

        // A fetch time of 0 is far more than a day old, so the loader goes to NOTHING_LISTENS
        // instead of Room and reports ERROR.
        Prefs.instance.preferences(app).edit().putLong(KEY, 0).commit();
        assertEquals(ERROR, await(fetcher.load(NOTHING_LISTENS, true)).getState());

        // An empty table with a fresh time still forces a network fetch; the stub answers with 4
        // albums.
        inBackground(dao::deleteRecommended);
        policy.markRecommendedFetched(app);
        assertEquals(4, await(fetcher.load(API + "/api/gd/recommend_for_today", true)).getValue().size());
        LiveData<List<AlbumEntity>> saved = dao.getRecommended();
        // Waits until the 4 fetched albums have been saved to Room.
        await(saved, rows -> rows.size() == 4);
    }

    @Test
    public void memoryCacheKeepsOnlySuccessfulParses() throws Exception {
        CollectionFetcher albums = new CollectionFetcher(app, 10);
        String popular = API + "/api/gd/most_popular", noKey = API + "/api/gd/message";
        assertEquals(SUCCESS, await(albums.load(popular, false)).getState());
        // No await here: a repeat load of the same URL already holds SUCCESS, so it came from
        // memory.
        assertEquals(SUCCESS, albums.load(popular, false).getValue().getState());
        // The message endpoint lacks the expected key, so the parse fails and gives ERROR.
        assertEquals(ERROR, await(albums.load(noKey, false)).getState());
        // The failure was not cached, so the repeat load starts again at PENDING.
        assertEquals(PENDING, albums.load(noKey, false).getValue().getState());

        AlbumFetcher album = new AlbumFetcher(app, app, 10);
        String url = API + "/api/gd/album/1001";
        Album first = await(album.loadData(url, true)).getValue();
        assertEquals(3, first.getNumTracks());
        assertEquals(first, album.loadData(url, true).getValue().getValue());
        // The same URL with false does not reuse the cached album; it starts a fresh PENDING load.
        assertEquals(PENDING, album.loadData(url, false).getValue().getState());
        assertEquals(ERROR, await(album.loadData(noKey, true)).getState());
        assertEquals(PENDING, album.loadData(noKey, true).getValue().getState());
        // An album lacking a field is a failed parse, reported as ERROR, not an exception.
        assertNull(album.parseResponse(new JSONObject("{\"album\":{\"fixed_id\":1,\"tracks\":[]}}")));
    }

    @Test
    public void recommendedTurnStaleOneDayAfterTheLastFetch() {
        SharedPreferences prefs = Prefs.instance.preferences(app);
        prefs.edit().remove(KEY).commit();
        // With no stored time at all, the recommended albums count as stale.
        assertTrue(policy.isRecommendedStale(app));
        policy.markRecommendedFetched(app);
        assertFalse(policy.isRecommendedStale(app));
        // day is 86,400,000 ms. A time 60,000 ms short of a day ago is still fresh, while one
        // exactly a day before the fetch is stale, so an age of a day or more is stale.
        long fetched = prefs.getLong(KEY, 0), day = 86400000L;
        prefs.edit().putLong(KEY, fetched - day + 60000).commit();
        assertFalse(policy.isRecommendedStale(app));
        prefs.edit().putLong(KEY, fetched - day).commit();
        assertTrue(policy.isRecommendedStale(app));
    }
}
