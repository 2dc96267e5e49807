/*
 * Runs audio playback in an Android lifecycle service and shares one ExoPlayer, the current album,
 * the audio focus flag and the foreground flag through companion-object statics. onCreate takes a
 * Wi-Fi lock and builds a paused player that repeats the whole list; onDestroy reverses that. UI
 * code sets the current album LiveData first and then calls playAlbum, which does nothing until
 * the service has created the player. Intents whose action is a PlaybackAction name pause, play or
 * step tracks. PlayerListener reacts to player events by refreshing the foreground notification,
 * taking audio focus, counting finished tracks and saving the current track on a background
 * coroutine.
 */
package org.solvivia.gratefuldead.playback

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsKt.logEvent
import app.model.Album
import app.model.Track
import app.rating.RatingPreferences
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.solvivia.gratefuldead.db.AppDatabase

class PlayService : LifecycleService() {

    companion object {
        /**
         * Lets requestAudioFocus skip repeat requests and lets abandonAudioFocus call the
         * AudioManager only after a granted request; AudioFocusListener also updates it.
         */
        private var hasAudioFocus = false
        /**
         * When true, the next onMediaItemTransition only clears it and skips both the database
         * write and the seek handling.
         */
        private var skipTransition = false
        private var currentAlbum = MutableLiveData<Album?>()
        /**
         * Volatile so that callers of isForegroundAllowed on other threads see the latest value
         * written by the listener or onDestroy.
         */
        @Volatile private var foregroundAllowed: Boolean = false

        private val playerLiveData = MutableLiveData<SimpleExoPlayer?>()
        /**
         * Null before onCreate and after onDestroy, so getCurrentTrack returns null and playAlbum
         * does nothing in those periods.
         */
        @Volatile private var player: SimpleExoPlayer? = null
        /**
         * Hands out the same LiveData under its read-only type, so callers can observe it but
         * cannot set values.
         */
        private val readOnlyPlayerLiveData: LiveData<SimpleExoPlayer?> = playerLiveData

        fun createIntent(context: Context) = Intent(context, PlayService::class.java)
        fun getCurrentAlbumLiveData(): MutableLiveData<Album?> = currentAlbum

        /**
         * Returns null when there is no album or player, or when currentWindowIndex is not below
         * the track count, so an index from an earlier, longer album never reads past the list.
         * With 5 tracks, currentWindowIndex of 5 gives null.
         */
        fun getCurrentTrack(): Track? {
            return getCurrentAlbumLiveData().value?.let { album ->
                getPlayer()?.let { player ->
                    if (album.tracks.count() <= player.currentWindowIndex)
                        null
                    else
                        album.tracks[player.currentWindowIndex]
                }
            }
        }

        fun getPlayer(): SimpleExoPlayer? = player

        fun getPlayerLiveData(): LiveData<SimpleExoPlayer?> = readOnlyPlayerLiveData

        fun isForegroundAllowed() = foregroundAllowed

        /**
         * Replaces the whole playlist with the current album's tracks, in album order, and starts
         * at startIndex from position 0.
         */
        fun playAlbum(startIndex: Int, playWhenReady: Boolean) {
            getCurrentAlbumLiveData().value?.let { album ->
                getPlayer()?.let { player ->
                    val mediaItems = album.tracks.map { MediaItem.fromUri(it.audioUrl) }
                    // The media items are set before seekTo so that startIndex refers to the new
                    // list and not the previous album's.
                    player.setMediaItems(mediaItems)
                    player.seekTo(startIndex, 0)
                    player.playWhenReady = playWhenReady
                    player.prepare()
                    // Setting the same instance again still notifies observers that a new album
                    // was loaded; LiveData.setValue must run on the main thread, so playAlbum must
                    // too.
                    playerLiveData.value = player
                }
            }
        }
    }

    /**
     * Assigned in onCreate and read again by releaseWifiLock in onDestroy.
     */
    private lateinit var wifiLock: WifiManager.WifiLock

    override
    fun onCreate() {
        super.onCreate()

        acquireWifiLock()
        createPlayer()
    }

    override
    fun onDestroy() {
        // Cleared before teardown so isForegroundAllowed reports false while the player is being
        // released.
        foregroundAllowed = false
        releaseWifiLock()
        releasePlayer()
        super.onDestroy()
    }

    override
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        handleAction(intent?.action)
        // START_STICKY asks the system to recreate the service after it is killed; the redelivered
        // intent is then null, and handleAction matches no branch for a null action.
        return START_STICKY
    }

    override
    fun onTaskRemoved(intent: Intent?) {
        logEvent(this, AnalyticsEvent.PLAY_SERVICE_ON_TASK_REMOVED)
        // Removes the notification, then stopSelf leads to onDestroy, which releases the player
        // and the lock.
        stopForeground(true)
        stopSelf()
    }

    /**
     * Returns true only when an action matched; without a player or a current album, every action
     * is ignored.
     */
    private fun handleAction(action: String?): Boolean {
        val player = player
        var handledAction = false
        val currentAlbum = currentAlbum.value

        if (player != null && currentAlbum != null) {
            when {
                action == PlaybackAction.PAUSE.name -> {
                    player.playWhenReady = false
                    handledAction = true
                }
                action == PlaybackAction.PLAY.name -> {
                    player.playWhenReady = true
                    handledAction = true
                }
                action == PlaybackAction.PREVIOUS.name -> {
                    val currentIndex = player.currentWindowIndex
                    // Clamps at the start: index 3 goes to 2, and index 0 stays at 0, restarting
                    // the first track.
                    val newIndex = if (currentIndex > 0) currentIndex - 1 else 0
                    player.seekTo(newIndex, 0)
                    handledAction = true
                }
                action == PlaybackAction.NEXT.name -> {
                    val currentIndex = player.currentWindowIndex
                    // With 5 tracks maxIndex is 4, so NEXT from index 4 seeks to 0.
                    val maxIndex = currentAlbum.tracks.size - 1

                    // Past the last track playback wraps around to the first one
                    val newIndex = if (currentIndex < maxIndex) player.currentWindowIndex + 1 else 0
                    player.seekTo(newIndex, 0)

                    handledAction = true
                }
            }
        }

        return handledAction
    }

    private fun acquireWifiLock() {
        wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .createWifiLock(WifiManager.WIFI_MODE_FULL, "GratefulDeadConcertsWifiLock")

        wifiLock.acquire()
    }

    private fun createPlayer() {
        val newPlayer = SimpleExoPlayer.Builder(this).build()
        player = newPlayer

        newPlayer.addListener(PlayerListener(this))
        // REPEAT_MODE_ALL makes the player go back to the first item by itself after the last one
        // finishes.
        newPlayer.repeatMode = Player.REPEAT_MODE_ALL
        newPlayer.playWhenReady = false
    }

    private fun releasePlayer() {
        // Focus is given up before the player is released and the field cleared.
        abandonAudioFocus()
        player?.release()
        player = null
    }

    private fun abandonAudioFocus() {
        if (!hasAudioFocus)
            return

        (applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .abandonAudioFocus(audioFocusListener)

        hasAudioFocus = false
    }

    private fun releaseWifiLock() {
        // Releasing a reference-counted WifiLock that is not held throws, hence the isHeld check.
        if (wifiLock.isHeld)
            wifiLock.release()
    }

    private fun requestAudioFocus(): Boolean {
        if (hasAudioFocus)
            return true

        val result = (applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED

        hasAudioFocus = result

        return result
    }

    // Below Android O no foreground notification is needed
    private fun refreshForegroundAllowed() {
        // Once the flag is true, later calls update the existing notification instead of starting
        // foreground again; the Boolean each call returns becomes the new flag.
        foregroundAllowed = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> true
            foregroundAllowed -> PlaybackNotifications.INSTANCE.updatePlaybackNotification(applicationContext)
            else -> PlaybackNotifications.INSTANCE.startPlaybackForeground(this)
        }
    }

    class PlayerListener(private val service: PlayService): Player.EventListener {
        override
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { }

        override
        fun onIsPlayingChanged(isPlaying: Boolean) {
            // Runs on every play or pause change so the notification follows the state; focus is
            // requested only when playback starts.
            service.refreshForegroundAllowed()

            if (isPlaying)
                service.requestAudioFocus()
        }

        override
        fun onPositionDiscontinuity(reason: Int) {
            // Only an automatic advance at the end of a track counts as completed; seeks and skips
            // are not counted.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                RatingPreferences.instance.incrementTracksCompleted(service)
                FirebaseAnalytics.getInstance(service).logEvent("MediaComplete", null)
            }
        }

        override
        fun onPlayerError(error: ExoPlaybackException) { }

        override
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            service.refreshForegroundAllowed()

            if (skipTransition) {
                skipTransition = false
                return
            }

            // Saves the current track together with its album and the current time on the IO
            // dispatcher, keeping database work off the main thread.
            getCurrentTrack()?.let { track ->
                GlobalScope.launch(Dispatchers.IO) {
                    AppDatabase.getDatabase(service.applicationContext).trackDao().apply {
                        upsert(track.toEntity(
                            getCurrentAlbumLiveData().value!!,
                            System.currentTimeMillis())
                        )
                    }
                }
            }

            // A transition caused by a seek, such as a NEXT or PREVIOUS action or a row tap, also
            // resumes playback.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                getPlayer()?.playWhenReady = true
                FirebaseAnalytics.getInstance(service).logEvent("MediaTransition", null)
            }
        }
    }

    private val audioFocusListener = AudioFocusListener

    /**
     * A single object, so requestAudioFocus and abandonAudioFocus pass the same listener instance,
     * which the AudioManager uses to match the two calls.
     */
    object AudioFocusListener: AudioManager.OnAudioFocusChangeListener {
        override
        fun onAudioFocusChange(focusChange: Int) {
            when(focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    hasAudioFocus = true
                }
                // Only a permanent loss pauses playback; transient loss and ducking leave the
                // player as it is.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    hasAudioFocus = false
                    getPlayer()?.playWhenReady = false
                }
            }
        }
    }

}
