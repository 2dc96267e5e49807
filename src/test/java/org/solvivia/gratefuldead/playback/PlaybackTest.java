/*
 * Robolectric tests of PlayService and the play screen with a real ExoPlayer. The host gets a
 * validated network and a raw PCM decoder, and a local ApiServer answers the app's requests during
 * the class. Playback is driven through list taps, notification actions and start intents.
 * PlayService's companion holds the current album and the player shared by the service and the
 * screens, so the album is cleared before each test and the service destroyed after it.
 * Robolectric only records service starts, so createStartedService and deliverStarts hand them to
 * the service.
 */
package org.solvivia.gratefuldead.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.solvivia.gratefuldead.Device;
import org.solvivia.gratefuldead.R;
import org.solvivia.gratefuldead.db.AppDatabase;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.stubs.ApiServer;

import app.model.Album;
import app.model.Track;
import app.navigation.PlaybackUtils;
import app.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static ApiServer api;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once the service is created; destroyService ends it after each test, and a test that
     * destroys it itself sets it back to null.
     */
    private ServiceController<PlayService> service;

    @BeforeClass public static void startApi() { api = ApiServer.start(); }
    @AfterClass public static void stopApi() { api.stop(); }

    /** The host: a validated network, and the platform's raw PCM decoder that ExoPlayer plays WAV through. */
    @Before
    public void setUpHost() {
        Device.online();
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build());
        // The fake decoder copies each input buffer to the output unchanged, which is all PCM
        // needs; 20000 is given as both buffer sizes.
        ShadowMediaCodec.addDecoder("OMX.google.raw.decoder", new ShadowMediaCodec.CodecConfig(20000, 20000, (in, out) -> out.put(in)));
    }

    @Before
    public void clearCurrentAlbum() {
        // The current album outlives a test in PlayService's companion, so it is cleared before
        // each one.
        PlayService.Companion.getCurrentAlbumLiveData().setValue(null);
    }

    @After
    public void destroyService() {
        if (service != null) service.destroy();
    }

    /** Runs the main looper task by task, as Android would, and creates the service once it is started. */
    private void createStartedService() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Up to 500 rounds. Each round takes a pending start if there is one, otherwise runs one
        // queued task, or sleeps 20 ms while player threads work. The service is created with
        // start id 1 as soon as its start intent appears.
        for (int i = 0; i < 500 && service == null; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) service = Robolectric.buildService(PlayService.class, started).create().startCommand(0, 1);
            else if (looper.isIdle()) Thread.sleep(20);
            else looper.runOneTask();
        }
        assertNotNull(service);
    }

    /** Delivers service starts (e.g. from the notification's actions) to the running service. */
    private void deliverStarts() {
        // Each pending start goes to the same running service with start id 2, then queued
        // main-thread work is run.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(i).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls; with stepMs the clock moves on too. Media time passes only then, and fast: the host's
     * AudioTrack plays whatever is written at once.
     */
    private static void waitFor(int stepMs, BooleanSupplier condition) throws InterruptedException {
        // Up to 600 polls, each sleeping 10 ms for background threads. With stepMs 0, idleFor runs
        // only due tasks and does not move the clock. The final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static SimpleExoPlayer player() { return PlayService.Companion.getPlayer(); }

    private ActivityController<HomeActivity> openPlayScreen(int albumId) throws InterruptedException {
        ActivityController<HomeActivity> activity = Robolectric.buildActivity(HomeActivity.class).setup();
        PlaybackUtils.playAlbum(activity.get().findViewById(R.id.nav_host_fragment), albumId, true);
        createStartedService();
        // Steps of 10 ms let the player's clock advance until it reports playing.
        waitFor(10, () -> player().isPlaying());
        return activity;
    }

    private static int openedAlbum(HomeActivity activity) {
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.play_fragment, nav.getCurrentDestination().getId());
        return nav.getCurrentBackStackEntry().getArguments().getInt("EXTRA_ALBUM_ID");
    }

    private List<Integer> historyIds() {
        // Reads the history off the main thread; the AtomicReference carries the list back to the
        // test thread after join.
        AtomicReference<List<Integer>> ids = new AtomicReference<>();
        Thread t = new Thread(() -> {
            List<Integer> list = new ArrayList<>();
            AppDatabase.getDatabase(app).trackDao().getAllSnapshot().forEach(e -> list.add(e.getId()));
            ids.set(list);
        });
        t.start();
        try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
        return ids.get();
    }

    @Test
    public void playScreenPlaysTheAlbumTapsSeekPauseResumeAndNowPlayingReturns() throws Exception {
        HomeActivity activity = openPlayScreen(1008).get();
        // Album 1008 is expected to load as four media items.
        assertEquals(4, player().getMediaItemCount());
        RecyclerView list = activity.findViewById(R.id.tracks_recyclerview);
        // The row at the player's current index must show the animated sound drawable as its
        // playing marker.
        ImageView playing = list.getChildAt(player().getCurrentWindowIndex()).findViewById(R.id.ic_pause);
        assertEquals(View.VISIBLE, playing.getVisibility());
        assertEquals(R.drawable.sound_animated, shadowOf(playing.getDrawable()).getCreatedFromResId());

        // The count before the taps shows that jumping to a track does not count as completing
        // one.
        int completed = Prefs.instance.preferences(app).getInt("KEY_NUM_TRACKS_COMPLETED", 0);
        View second = list.getChildAt(1);
        // The first tap on another row jumps to it and plays; further taps on the same row toggle
        // pause and resume.
        second.performClick();
        assertEquals(1, player().getCurrentWindowIndex());
        assertTrue(player().getPlayWhenReady());
        second.performClick();
        assertFalse(player().getPlayWhenReady());
        second.performClick();
        assertTrue(player().getPlayWhenReady());
        // Both the first track and the tapped one must be in the history once they have started.
        waitFor(0, () -> historyIds().containsAll(List.of(10081, 10082)));
        assertEquals(completed, Prefs.instance.preferences(app).getInt("KEY_NUM_TRACKS_COMPLETED", 0));
        // Media time runs until track 2 ends and the player moves on; only then does the completed
        // count rise.
        waitFor(10, () -> player().getCurrentWindowIndex() != 1);
        assertTrue(Prefs.instance.preferences(app).getInt("KEY_NUM_TRACKS_COMPLETED", 0) > completed);

        // Pause, go up to the collection: the now-playing button and drawer item lead back to album 1008.
        player().setPlayWhenReady(false);
        // Going up leaves the play screen while the album stays current, which brings up the
        // now-playing button and drawer item.
        activity.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.item_play_now).isVisible());
        View nowPlaying = activity.findViewById(R.id.floating_button);
        assertEquals(View.VISIBLE, nowPlaying.getVisibility());
        nowPlaying.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1008, openedAlbum(activity));
        // Going up again tests the drawer route back to the same album.
        activity.onSupportNavigateUp();
        drawer.getMenu().performIdentifierAction(R.id.item_play_now, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1008, openedAlbum(activity));
    }

    @Test
    public void notificationShowsTheTrackItsActionsDriveTheServiceAndItsTapOpensTheAlbum() throws Exception {
        ActivityController<HomeActivity> home = openPlayScreen(1012);
        HomeActivity activity = home.get();
        // Starting playback must request audio focus with the service's listener object and hold
        // exactly one Wi-Fi lock.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertSame(PlayService.AudioFocusListener.INSTANCE, shadowOf(audio).getLastAudioFocusRequest().listener);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(12580);
        Album album = PlayService.Companion.getCurrentAlbumLiveData().getValue();
        assertEquals(PlayService.Companion.getCurrentTrack().getTitle(), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(album.getTitle(), shown.extras.getString(Notification.EXTRA_TEXT));
        String[] actions = new String[3];
        // Index 1 is used below as the play/pause toggle and index 2 as next, so the order
        // matters.
        for (int i = 0; i < 3; i++) actions[i] = shadowOf(shown.actions[i].actionIntent).getSavedIntent().getAction();
        assertArrayEquals(new String[] {"PREVIOUS", "PAUSE", "NEXT"}, actions);

        // Sending the PendingIntent only records a service start; deliverStarts passes it on to
        // the running service.
        shown.actions[1].actionIntent.send();
        deliverStarts();
        waitFor(0, () -> !player().isPlaying());
        Notification updated = shadowOf(notifications).getNotification(12580);
        // Once playback is paused, the reposted notification's middle action becomes PLAY.
        assertEquals("PLAY", shadowOf(updated.actions[1].actionIntent).getSavedIntent().getAction());
        // Next wraps past the last track, e.g. with four tracks index 3 goes to 0, hence the
        // modulo.
        int next = (player().getCurrentWindowIndex() + 1) % album.getTracks().size();
        updated.actions[2].actionIntent.send();
        deliverStarts();
        assertEquals(next, player().getCurrentWindowIndex());
        updated = shadowOf(notifications).getNotification(12580);
        assertEquals(album.getTracks().get(next).getTitle(), updated.extras.getString(Notification.EXTRA_TITLE));
        // Pausing the player directly checks that the notification follows the player's state, not
        // only its own actions.
        player().setPlayWhenReady(false);
        waitFor(0, () -> !player().isPlaying());
        updated = shadowOf(notifications).getNotification(12580);
        updated.actions[1].actionIntent.send();
        deliverStarts();
        assertTrue(player().getPlayWhenReady());

        // Tapping the notification while another screen is on top opens this album's play screen.
        activity.onSupportNavigateUp();
        PendingIntent tap = updated.contentIntent;
        Intent opened = shadowOf(tap).getSavedIntent();
        assertTrue(shadowOf(tap).isActivity());
        // newIntent delivers the tap's saved intent to the running activity, as a tap would with
        // the app open.
        home.newIntent(opened);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1012, openedAlbum(activity));

        // Removing the task must stop the service. Destroying it must release the lock, abandon
        // focus with the same listener and clear the shared player. service is then nulled so
        // destroyService does not run a second time.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertSame(PlayService.AudioFocusListener.INSTANCE, shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertNull(PlayService.Companion.getPlayer());
    }

    /**
     * Track ids are id * 10 + n, e.g. album(2003, 3) has tracks 20031 to 20033 titled T1 to T3.
     */
    private static Album album(int id, int tracks) {
        List<Track> list = new ArrayList<>();
        for (int n = 1; n <= tracks; n++) list.add(new Track(id * 10 + n, "http://127.0.0.1:8765/audio/" + (id * 10 + n) + ".wav", "T" + n, "1:00", id));
        return new Album(id, "s", "A" + id, 1972, "d", "d", 0, "v", "l", tracks, list);
    }

    private void action(String action) {
        // Each action reaches the service built in the test as a start command with start id 3.
        service.withIntent(new Intent(action)).startCommand(0, 3);
    }

    @Test
    public void actionsNeedAnAlbumAndPreviousAndNextStopAtTheEdgesOrWrap() {
        service = Robolectric.buildService(PlayService.class).create();
        // With no current album, PLAY leaves the player paused.
        action("PLAY");
        assertFalse(player().getPlayWhenReady());

        PlayService.Companion.getCurrentAlbumLiveData().setValue(album(2003, 3));
        PlayService.Companion.playAlbum(0, false);
        action("PLAY");
        assertTrue(player().getPlayWhenReady());
        action("PAUSE");
        assertFalse(player().getPlayWhenReady());
        // PREVIOUS on the first track stays at 0.
        action("PREVIOUS");
        assertEquals(0, player().getCurrentWindowIndex());
        action("NEXT");
        assertEquals(1, player().getCurrentWindowIndex());
        action("NEXT");
        action("NEXT");
        // NEXT from the last of three tracks, index 2, wraps to 0.
        assertEquals(0, player().getCurrentWindowIndex());
        action("NEXT");
        action("PREVIOUS");
        // From index 1, PREVIOUS goes back to 0.
        assertEquals(0, player().getCurrentWindowIndex());
        action("PAUSE");
        // An unknown action changes neither the position nor the play state.
        action("SOMETHING");
        assertEquals(0, player().getCurrentWindowIndex());
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void currentTrackIsNullPastTheAlbumsTracks() {
        service = Robolectric.buildService(PlayService.class).create();
        PlayService.Companion.getCurrentAlbumLiveData().setValue(album(2004, 4));
        PlayService.Companion.playAlbum(2, false);
        // Index 2 of four tracks is the third, T3.
        assertEquals("T3", PlayService.Companion.getCurrentTrack().getTitle());
        PlayService.Companion.playAlbum(3, false);
        PlayService.Companion.getCurrentAlbumLiveData().setValue(album(2001, 3));
        // Index 3 is past the three tracks of the new album, so there is no current track.
        assertNull(PlayService.Companion.getCurrentTrack());
    }

    @Test
    public void homeActivityOpensOnlyThePlayScreenItsIntentNames() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Intents naming the history screen, or the play screen with album -1, must both leave the
        // collection screen showing.
        home.newIntent(HomeActivity.Companion.createIntent(app, R.id.history_fragment, 1005, false));
        home.newIntent(HomeActivity.Companion.createIntent(app, R.id.play_fragment, -1, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.collection_fragment,
                Navigation.findNavController(home.get(), R.id.nav_host_fragment).getCurrentDestination().getId());
        // A launch intent that names the play screen with a real album id opens it on that album.
        HomeActivity started = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.Companion.createIntent(app, R.id.play_fragment, 1005, false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1005, openedAlbum(started));

    }
}
