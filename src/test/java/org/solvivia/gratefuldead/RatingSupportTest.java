/*
 * Robolectric tests of the rating prompt, sharing, the feedback, donate and store links, and
 * announcements. A local ApiServer runs for the whole class, and Device.online makes the network
 * look validated before each test. Each test launches HomeActivity, then checks the intents it
 * starts and the SharedPreferences values it writes. Started intents are drained into seen and
 * removed once matched, so one intent satisfies only one expectation. Preference keys are read by
 * their literal names, so renaming a key in the app breaks these tests.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.Prefs;
import app.rating.RatingPreferences;
import app.rating.ReviewDialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.home.MessageActivity;
import org.solvivia.gratefuldead.stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RatingSupportTest {
    /**
     * One day in milliseconds, used to place stored times a few seconds inside or outside a time
     * window.
     */
    private static final long DAY = 86400000L;
    /**
     * Started once before the class and stopped after it; the announcement tests expect their
     * texts from what the app fetches while it runs.
     */
    private static ApiServer server;

    @BeforeClass public static void startServer() { server = ApiServer.start(); }

    @AfterClass public static void stopServer() { server.stop(); }

    /**
     * Intents already drained from the application but not yet matched; a new test instance starts
     * with an empty list.
     */
    private final List<Intent> seen = new ArrayList<>();

    /** The app asks for a validated internet connection, which Robolectric does not report by default. */
    @Before public void connect() {
        // Runs before every test, since each one launches HomeActivity.
        Device.online();
    }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The same SharedPreferences the app reads through Prefs, so the tests can seed and inspect
     * its keys directly.
     */
    private static SharedPreferences prefs() { return Prefs.instance.preferences(app()); }

    private static void waitFor(BooleanSupplier done) {
        assertTrue(Device.idleUntil(done));
    }

    /** Waits for a started activity matching the test and takes it from those seen. */
    private Intent started(Predicate<Intent> match) throws InterruptedException {
        waitFor(() -> {
            // getNextStartedActivity consumes each intent, so every one is kept in seen; an intent
            // that a later call is waiting for can still be found.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) seen.add(i);
            return seen.stream().anyMatch(match);
        });
        // The first match is removed from seen, so waiting twice for the same kind of intent needs
        // two starts.
        Intent found = seen.stream().filter(match).findFirst().get();
        seen.remove(found);
        return found;
    }

    private Intent startedAction(String action) throws InterruptedException {
        return started(i -> action.equals(i.getAction()));
    }

    private Intent startedMessage(String text) throws InterruptedException {
        // Matches any intent aimed at a component that carries the given text extra; the
        // announcement tests use it to spot MessageActivity starts.
        return started(i -> i.getComponent() != null && text.equals(i.getStringExtra("text")));
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static ReviewDialogFragment dialog(HomeActivity a) {
        // Looks the dialog up by its tag; null means it is not showing or has been dismissed.
        return (ReviewDialogFragment) a.getSupportFragmentManager().findFragmentByTag("ReviewDialogFragment");
    }

    private static void drawer(HomeActivity a, int item) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void ratingPromptShowsAfterThreeTracksOnceTheListLoadsAndLaterPostpones() throws Exception {
        // Three completed tracks are enough when no shown or remind-later time is stored, as
        // ratingRules also checks.
        for (int i = 0; i < 3; i++) RatingPreferences.instance.incrementTracksCompleted(app());
        HomeActivity a = home();
        // The dialog appears only after the home list loads, so the test waits for both the
        // fragment and its view.
        waitFor(() -> dialog(a) != null && dialog(a).getView() != null);
        RecyclerView stars = dialog(a).getView().findViewById(R.id.review_stars);
        assertEquals(5, stars.getAdapter().getItemCount());

        dialog(a).getView().findViewById(R.id.review_later).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(a));
        // Choosing later stores a positive time under the remind-later key, which then keeps
        // shouldShowRating false.
        assertTrue(prefs().getLong("KEY_REMIND_ME_LATER_MILLIS", -1) > 0);
        assertFalse(RatingPreferences.instance.shouldShowRating(a));
    }

    @Test
    public void ratingRules() throws Exception {
        RatingPreferences r = RatingPreferences.instance;
        // Nothing recorded: only the count decides.
        for (int i = 0; i < 2; i++) r.incrementTracksCompleted(app());
        assertFalse(r.shouldShowRating(app()));
        r.incrementTracksCompleted(app());
        assertTrue(r.shouldShowRating(app()));
        // Five days since the later of "shown" and "remind later".
        long now = System.currentTimeMillis();
        // Last shown five days and 5 s ago, which is past the window, so the prompt is due.
        prefs().edit().putLong("KEY_RATING_FRAGMENT_LAST_SHOWN_MILLIS", now - 5 * DAY - 5000).commit();
        assertTrue(r.shouldShowRating(app()));
        // Remind-later is 5 s inside the window; the later of the two times counts, so the prompt
        // is not due.
        prefs().edit().putLong("KEY_REMIND_ME_LATER_MILLIS", now - 5 * DAY + 5000).commit();
        assertFalse(r.shouldShowRating(app()));
        // With remind-later moved back to six days ago, both times are past five days again.
        prefs().edit().putLong("KEY_REMIND_ME_LATER_MILLIS", now - 6 * DAY).commit();
        assertTrue(r.shouldShowRating(app()));

        // A star choice is kept and stops all prompts; 3 stars opens feedback, 4 the store.
        HomeActivity a = home();
        // One run per star value: 3 stars expects a mailto SENDTO for feedback, and 4 stars
        // expects a market VIEW for the store.
        int[] starsAndActions = {3, 4};
        for (int stars : starsAndActions) {
            ReviewDialogFragment.show(a);
            waitFor(() -> dialog(a) != null && dialog(a).getView() != null);
            RecyclerView row = dialog(a).getView().findViewById(R.id.review_stars);
            // Position stars - 1 is that star's row, which must be laid out before it can be
            // clicked.
            waitFor(() -> row.findViewHolderForAdapterPosition(stars - 1) != null);
            row.findViewHolderForAdapterPosition(stars - 1).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(dialog(a));
            assertEquals(stars, prefs().getInt("KEY_CURRENT_RATING", 0));
            // startedAction removes the match from seen, so the second pass cannot reuse the first
            // pass's intent.
            Intent i = startedAction(stars < 4 ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW);
            assertEquals(stars < 4 ? "mailto" : "market", i.getData().getScheme());
        }
        // Even with a fresh count of three and old times, a stored rating keeps the prompt off.
        for (int i = 0; i < 3; i++) r.incrementTracksCompleted(app());
        prefs().edit().putLong("KEY_RATING_FRAGMENT_LAST_SHOWN_MILLIS", now - 6 * DAY)
                .putLong("KEY_REMIND_ME_LATER_MILLIS", -1).commit();
        assertFalse(r.shouldShowRating(app()));
    }

    @Test
    public void shareFromDrawerAndToolbarCarryTheSameText() throws Exception {
        HomeActivity a = home();
        drawer(a, R.id.item_share);
        // The drawer's share goes through a chooser; the actual ACTION_SEND intent is its
        // EXTRA_INTENT.
        Intent chooser = startedAction(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The message text must end with the app's store page link.
        assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=org.solvivia.gratefuldead"));

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The toolbar menu is inflated after activity setup, so the test waits for the share item.
        waitFor(() -> toolbar.getMenu().findItem(R.id.menu_share) != null);
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // ShareActionProvider hands its intent to the (package-private) ActivityChooserModel.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        // Reflection opens the package-private get and getIntent. The model is looked up under
        // share_history.xml, the default history file name of ShareActionProvider.
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, a, "share_history.xml"));
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // text and subject extras are compared separately.
        assertTrue(send.filterEquals(shared));
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(send.getStringExtra(Intent.EXTRA_SUBJECT), shared.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackDonateAndRateInStoreStartTheirIntents() throws Exception {
        HomeActivity a = home();
        // Each drawer item starts its own intent, and startedAction consumes it, so the two
        // ACTION_VIEW checks each need a separate start.
        drawer(a, R.id.item_feedback);
        assertEquals("mailto:feedback@example.com", startedAction(Intent.ACTION_SENDTO).getDataString());
        drawer(a, R.id.item_donate);
        assertEquals("https://www.example.com/donate", startedAction(Intent.ACTION_VIEW).getDataString());
        drawer(a, R.id.item_play_store);
        assertEquals("market", startedAction(Intent.ACTION_VIEW).getData().getScheme());
    }

    @Test
    public void announcementsOpenMessageActivityFromFetchedConfigAndMessage() throws Exception {
        // Launching home fetches both announcement sources; only the started intents matter, so
        // the activity is not kept.
        home();
        // (a) from the fetched remote config, (b) from the fetched message JSON.
        startedMessage("Twelve new soundboard recordings are up this week - enjoy the show!");
        Intent b = startedMessage("New: browse concerts by year from the side menu.");
        // The message's call-to-action text travels as the cta_text extra.
        assertEquals("Show me", b.getStringExtra("cta_text"));

        // The intent built from the message is reused to start MessageActivity directly, so the
        // screen's text and button can be checked.
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class, b).setup().get();
        assertEquals("New: browse concerts by year from the side menu.",
                ((TextView) m.findViewById(R.id.msg_text)).getText().toString());
        Button button = m.findViewById(R.id.btn_close);
        assertEquals("Got it", button.getText().toString()); // label from remote config
        button.performClick(); // no announcement_cta_url published: closes
        assertTrue(m.isFinishing());
    }

    @Test
    public void messageIsFetchedAtMostOncePerDay() throws Exception {
        long now = System.currentTimeMillis();
        // Last fetch 5 s short of a day ago: this launch must not fetch, so the stored time stays
        // as written.
        prefs().edit().putLong("KEY_MESSAGE_LAST_FETCH_MS", now - DAY + 5000).commit();
        home();
        assertEquals(now - DAY + 5000, prefs().getLong("KEY_MESSAGE_LAST_FETCH_MS", 0));
        // Last fetch just over a day ago: this launch fetches, stores the current time and starts
        // the message activity.
        prefs().edit().putLong("KEY_MESSAGE_LAST_FETCH_MS", now - DAY - 5000).commit();
        home();
        assertTrue(prefs().getLong("KEY_MESSAGE_LAST_FETCH_MS", 0) >= now);
        startedMessage("New: browse concerts by year from the side menu.");
    }

    @Test
    public void blankOrNullAnnouncementsAreSuppressedAndTheButtonOpensTheConfiguredLink() throws Exception {
        int port;
        // Binding port 0 yields a free port number; the socket is closed again so the second
        // ApiServer can take that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The literal text null and a blank string must each be suppressed.
        String[] messages = {"null", "   "};
        for (String message : messages) {
            File data = File.createTempFile("catalogue", ".tsv");
            // Tab-separated rows: config rows give remote config keys, including the announcement
            // text, its link and the message URL on the new port. The message row has a blank
            // text.
            Files.write(data.toPath(), ("config\tapi_host\thttp://127.0.0.1:8765\nconfig\tshow_announcement\ttrue\n"
                    + "config\tannouncement_message\t" + message + "\n"
                    + "config\tannouncement_cta_url\thttps://example.org/more\n"
                    + "config\tannouncement_url\thttp://127.0.0.1:" + port + "/api/gd/message\n"
                    + "message\t \tShow me\thttps://example.org/gd\n").getBytes("UTF-8"));
            // These properties select the catalogue and the remote config URL; the finally block
            // clears them so the other tests keep their defaults.
            System.setProperty("api.catalogue", data.getPath());
            System.setProperty("remoteconfig.url", "http://127.0.0.1:" + port + "/remote_config");
            ApiServer other = ApiServer.start(port);
            try {
                // Values active from an earlier launch give the message URL, as after an app restart.
                Task<Boolean> earlier = FirebaseRemoteConfig.getInstance().fetchAndActivate();
                waitFor(earlier::isComplete);
                // Removing the last fetch time lets this launch fetch the message despite the
                // once-a-day limit.
                prefs().edit().remove("KEY_MESSAGE_LAST_FETCH_MS").commit();
                HomeActivity a = home();
                // There is no condition to wait on for something that must not happen, so the
                // looper is run for about a second (50 rounds of 20 ms) before checking.
                for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
                // Confirms the active value really is the blank or null text, so a missing
                // MessageActivity start shows suppression and not a failed fetch.
                assertEquals(message, FirebaseRemoteConfig.getInstance().getString("announcement_message"));
                for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                    assertFalse(i.toString(), i.getComponent() != null
                            && i.getComponent().getClassName().equals(MessageActivity.class.getName()));
                }
            } finally {
                other.stop();
                System.clearProperty("api.catalogue");
                System.clearProperty("remoteconfig.url");
            }
        }
        // The last activated config still holds the cta URL, so the close button must open that
        // link and leave the activity running.
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app(), "hello")).setup().get();
        m.findViewById(R.id.btn_close).performClick();
        assertEquals("https://example.org/more", startedAction(Intent.ACTION_VIEW).getDataString());
        assertFalse(m.isFinishing());
    }
}
