/*
 * Drives HomeActivity under Robolectric against the ApiServer stub and checks what the browse
 * screens show. This covers the home list and its save to Room, shuffle and view-more, most
 * popular, the years list and one year's albums, an album's tracks, and the toasts for offline,
 * server-down and bad-body cases. Tests call start, then read the current fragment's view through
 * the nav host. row and waitRow lay a RecyclerView out and return its i-th row as text. The stub
 * runs for the whole class, and tests that stop it or redirect the API host restore it in finally
 * blocks.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.solvivia.gratefuldead.db.AlbumEntity;
import org.solvivia.gratefuldead.db.AppDatabase;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.stubs.ApiServer;

/** The browse jobs through HomeActivity: home, most popular, by year, play screen, errors. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private static ApiServer server;
    /**
     * Set by start, or directly by a test; screen, row and drawer all read it.
     */
    private HomeActivity activity;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private NavController start() {
        // online must come before the activity is built; the offline test shows that without it
        // the activity shows the network error toast.
        Device.online();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    private View screen() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        // A null fragment means no destination is shown yet; screen then returns null, and row
        // treats that as not ready.
        return shown == null ? null : shown.getView();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Row i of the shown list as "title | subtitle", or null. */
    private String row(int listId, int i) {
        View screen = screen();
        RecyclerView list = screen == null ? null : screen.findViewById(listId);
        // Returns null until the list exists, has an adapter and has laid out more than i rows, so
        // that waitRow can poll it.
        if (list == null || list.getAdapter() == null || Device.layOut(list) <= i) return null;
        View row = list.getChildAt(i);
        // Track rows give only the title. Other lists give "title | subtitle", for example "1972 |
        // 4 Recordings".
        return text(row, R.id.title) + (listId == R.id.tracks_recyclerview ? "" : " | " + text(row, R.id.subtitle));
    }

    private String waitRow(int listId, int i) {
        // Fails the test if the row has not appeared within Device.idleUntil's limit of about 10
        // s.
        assertTrue("row " + i + " shown", Device.idleUntil(() -> row(listId, i) != null));
        return row(listId, i);
    }

    /**
     * Fires the drawer menu item as a tap would, without opening the drawer.
     */
    private void drawer(int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void homeListsTheRecommendedAlbumsSavesThemAndOffersShuffleAndViewMore() {
        NavController nav = start();
        assertEquals("March 14, 1972 - Live at Harbor Lights Pavilion on 1972-03-14 | 3 Tracks,  Portland, ME,  4.8K Views",
                waitRow(R.id.recyclerview, 0));
        // Row 3 is read without waiting, because the four home rows arrive together once row 0 is
        // shown.
        assertTrue(row(R.id.recyclerview, 3).startsWith("July 21, 1974"));
        assertEquals("Welcome back! Here are today's picks from the vault.", text(screen(), R.id.welcome_message));

        LiveData<List<AlbumEntity>> saved = AppDatabase.getDatabase(activity).albumDao().getRecommended();
        saved.observeForever(rows -> { });
        // Confirms that loading home also saved the four recommended albums to Room.
        assertTrue("saved to Room", Device.idleUntil(() -> saved.getValue() != null && saved.getValue().size() == 4));

        screen().findViewById(R.id.header_shuffle).performClick();
        // A condition that is already true runs the main looper once, which lets the navigation
        // settle.
        Device.idleUntil(() -> true);
        assertEquals(R.id.play_fragment, nav.getCurrentDestination().getId());
        // -1 is the random-album id that PlaybackUtils passes for shuffle; the play screen then
        // loads some album and shows its title.
        assertEquals(-1, nav.getCurrentBackStackEntry().getArguments().getInt("EXTRA_ALBUM_ID"));
        assertTrue("random album shown", Device.idleUntil(() -> text(screen(), R.id.title).startsWith("Live at")));

        // Returns to home, because view_more is on the home screen.
        nav.popBackStack();
        Device.idleUntil(() -> true);
        screen().findViewById(R.id.view_more).performClick();
        // No idling comes before this check, so the view-more navigation is complete once the
        // click returns.
        assertEquals(R.id.years_fragment, nav.getCurrentDestination().getId());
    }

    @Test
    public void mostPopularListsAlbumsByViews() {
        start();
        drawer(R.id.item_most_popular);
        // The stub's most popular list puts the May 1977 album first and the June 1973 one second.
        assertTrue(waitRow(R.id.recyclerview, 0).startsWith("May 3, 1977"));
        assertTrue(row(R.id.recyclerview, 1).startsWith("June 30, 1973"));
        assertEquals("Most Popular Concerts", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
    }

    @Test
    public void viewByYearListsYearsAndOpensTheTappedYear() {
        NavController nav = start();
        drawer(R.id.item_view_by_year);
        assertEquals("1972 | 4 Recordings", waitRow(R.id.recyclerview, 0));
        assertEquals("1973 | 3 Recordings", row(R.id.recyclerview, 1));

        ((RecyclerView) screen().findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        Device.idleUntil(() -> true);
        // The tapped year reaches the collection screen through playCollection as BY_YEAR with
        // 1973.
        Bundle args = nav.getCurrentBackStackEntry().getArguments();
        assertEquals(1973, args.getInt("EXTRA_YEAR"));
        assertEquals("BY_YEAR", args.getString("EXTRA_MOST_POPULAR"));
        assertTrue(waitRow(R.id.recyclerview, 2).startsWith("October"));
        // 1973 has 3 recordings, so row 3 stays null once rows 0 to 2 are laid out.
        assertEquals(null, row(R.id.recyclerview, 3));
        assertEquals("1973 - Live Concerts", text(activity.getWindow().getDecorView(), R.id.toolbar_title));
    }

    @Test
    public void tappingAnAlbumShowsItsTitleSubtitleAndTracks() {
        NavController nav = start();
        waitRow(R.id.recyclerview, 0);
        ((RecyclerView) screen().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        Device.idleUntil(() -> true);
        // Tapping home row 0 passes that album's id, 1001, to the play screen.
        assertEquals(1001, nav.getCurrentBackStackEntry().getArguments().getInt("EXTRA_ALBUM_ID"));
        // Album 1001 has three tracks; waitRow returns track titles only.
        assertEquals("Lantern Road", waitRow(R.id.tracks_recyclerview, 0));
        assertEquals("River Song Jam", row(R.id.tracks_recyclerview, 2));
        assertEquals("Live at Harbor Lights Pavilion on 1972-03-14", text(screen(), R.id.title));
        assertEquals("March 14, 1972,  Portland, ME,  4.8K Views", text(screen(), R.id.subtitle));
    }

    @Test
    public void offlineOrServerDownShowsTheMessagesWithoutCrashing() {
        // No Device.online here, so no validated network is seen and the activity shows
        // network_error.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Device.idleUntil(() -> true);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

        // With the stub stopped, every request fails. Shuffle still navigates to the play screen,
        // which then shows data_failure.
        server.stop();
        try {
            NavController nav = start();
            Device.idleUntil(() -> true);
            ShadowToast.reset();
            screen().findViewById(R.id.header_shuffle).performClick();
            assertTrue(Device.idleUntil(() -> activity.getString(R.string.data_failure).equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(R.id.play_fragment, nav.getCurrentDestination().getId());
        } finally {
            // Restarts the stub so that the remaining tests and stopServer find it running.
            server = ApiServer.start();
        }
    }

    /** Fetches the remote config from that server: at "self" it names itself api_host, elsewhere {}. */
    private static void useApiHost(HttpServer config, String host) {
        System.setProperty("remoteconfig.url", "http://127.0.0.1:" + config.getAddress().getPort() + "/" + host);
        com.google.android.gms.tasks.Task<Boolean> fetch = FirebaseRemoteConfig.getInstance().fetchAndActivate();
        Device.idleUntil(fetch::isComplete);
    }

    @Test
    public void aBodyWithoutTheExpectedKeyShowsTheDataFailureMessage() throws Exception {
        // Port 0 lets the OS pick a free port, which the handler and useApiHost read back from
        // getAddress.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // "/self" answers with a config that names this same server as api_host. Every other
            // path, API calls included, answers {}, which lacks every expected key.
            byte[] body = (path.equals("/self") ? "{\"api_host\":\"http://127.0.0.1:" + other.getAddress().getPort() + "\"}"
                    : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        try {
            useApiHost(other, "self");
            start();
            String failure = activity.getString(R.string.data_failure);
            // Each screen is first shown, then reloaded after the toasts are reset (by the drawer
            // item again, or by shuffle on home), so the toast checked comes from that reload.
            for (int item : new int[] {R.id.item_most_popular, R.id.item_view_by_year, R.id.item_home}) {
                drawer(item);
                Device.idleUntil(() -> true);
                ShadowToast.reset();
                if (item == R.id.item_home) screen().findViewById(R.id.header_shuffle).performClick();
                else drawer(item);
                assertTrue("after " + item, Device.idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast())));
            }
        } finally {
            // Fetches the {} config so that this server stops being api_host before it goes away.
            useApiHost(other, "");
            System.clearProperty("remoteconfig.url");
            // stop(0) closes the server without waiting for open exchanges.
            other.stop(0);
        }
    }
}
