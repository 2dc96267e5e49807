/*
 * Shows one album's details and tracks and binds the shared player held by PlayService to the
 * on-screen controls. onViewCreated reads an album id and an auto-play flag from the arguments,
 * then either reuses the album PlayService already holds or fetches it through AlbumRepository,
 * switching the views between loading, error and album states. A successful fetch may hand the
 * album to PlayService to start playback. A database LiveData reports whether the album is favored
 * and rewires the favorite button on each change, while a player listener refreshes the track list
 * and the current track title as playback moves.
 */
package org.solvivia.gratefuldead.playback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsKt.logEvent
import app.model.Album
import app.navigation.Navigator.showToast
import app.remote.AlbumRepository
import app.remote.ResourceState
import app.remote.isNetworkConnected
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.solvivia.gratefuldead.R
import org.solvivia.gratefuldead.db.AlbumEntity
import org.solvivia.gratefuldead.db.AppDatabase

class PlayFragment : Fragment() {

    private lateinit var progressIndicator: ProgressBar
    private lateinit var basicInfoPanel: ViewGroup
    private lateinit var albumTitleView: TextView
    private lateinit var albumSubtitleView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var playerControlTextView: TextView
    private lateinit var playerControlView: PlayerControlView
    private lateinit var favoriteBtn: ImageView
    private lateinit var playerEventListener: PlayerEventListener

    private lateinit var recyclerViewManager: LinearLayoutManager
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Read from the arguments in onViewCreated; when true, a successful fetch replaces
     * PlayService's album even if one is already loaded.
     */
    private var autoPlay: Boolean = false
    /**
     * Set by showAlbum and compared by fixedId with PlayService's album before scrolling to the
     * playing track.
     */
    private var currentAlbum: Album? = null
    /**
     * Non-null means this view already subscribed, so loadIsFavorite skips further queries until
     * onViewCreated clears it.
     */
    private var favoriteLiveData: LiveData<AlbumEntity?>? = null //缓存本地数据库查询结果的LiveData


    /**
     * Scrolls only if the playing track is off screen and PlayService is playing the album shown
     * here. For example, with rows 3..9 visible and window index 12, row 12 is placed 20 pixels
     * below the top; with index 5 nothing moves.
     */
    private fun scrollToCurrentTrack() {
        // Each guard below uses return@run to leave just this block when the service album or
        // player is missing.
        scrollToCurrentTrack@ run {
            val album = PlayService.getCurrentAlbumLiveData().value ?: return@run
            val player = PlayService.getPlayer() ?: return@run

            // the current album is outdated
            if (album.fixedId != currentAlbum?.fixedId) return@run

            val currentIndex = player.currentWindowIndex

            // With no rows laid out both calls return RecyclerView.NO_POSITION, so the range test
            // fails and a scroll is still requested.
            val firstVisiblePos = recyclerViewManager.findFirstVisibleItemPosition()
            val lastVisiblePos = recyclerViewManager.findLastVisibleItemPosition()

            if (currentIndex in firstVisiblePos..lastVisiblePos) return@run

            recyclerViewManager.scrollToPositionWithOffset(currentIndex, 20)
        }

    }

    /**
     * Hides the whole album area, leaving the toast as the only feedback.
     */
    private fun showError(@StringRes messageId: Int) {
        progressIndicator.visibility = View.INVISIBLE
        basicInfoPanel.visibility = View.INVISIBLE
        recyclerView.visibility = View.INVISIBLE

        showToast(requireContext(), messageId)
    }

    private fun showLoading() {
        progressIndicator.visibility = View.VISIBLE
        basicInfoPanel.visibility = View.INVISIBLE
        recyclerView.visibility = View.INVISIBLE
    }

    /**
     * Also updates the Activity's toolbar title, so it relies on the fragment being attached to
     * find that view.
     */
    private fun showAlbum(album: Album) {
        currentAlbum = album

        progressIndicator.visibility = View.INVISIBLE

        basicInfoPanel.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE

        //同步Activity中Toolbar的title
        activity?.findViewById<TextView>(R.id.toolbar_title)?.apply {
            text = album.title
        }

        albumTitleView.text = album.title
        // Produces "date,  location,  N Views" with two spaces after each comma, or "date, N
        // Views" when the location is empty.
        albumSubtitleView.text = buildString {
            if (album.location.isNotEmpty()) {
                append(album.displayDate)
                append(",  ")
                append(album.location)
                append(",  ")
            } else {
                append(album.displayDate)
                append(", ")
            }
            append(album.formatViews())
            append(" Views")
        }

        // A new adapter on each call rebuilds the whole list for this album.
        adapter = TrackAdapter(album)
        recyclerView.adapter = adapter

        // Runs after the adapter is set so the layout manager has rows to position.
        scrollToCurrentTrack()
    }

    /**
     * The observer is bound to the view lifecycle, so repository updates stop reaching a destroyed
     * view.
     */
    private fun fetchAlbum(albumId: Int) {
        val resourceLiveData = AlbumRepository.INSTANCE.loadAlbum(requireContext().applicationContext, albumId)
        resourceLiveData.observe(viewLifecycleOwner, Observer { resource ->
            resource ?: return@Observer
            when (resource.state) {
                //fetching data
                ResourceState.PENDING -> showLoading()
                //successful
                ResourceState.SUCCESS -> {
                    val album = resource.value!!
                    showAlbum(album)

                    //查询是否已收藏
                    loadIsFavorite(album.fixedId)

                    //only replace the current album when auto play is requested or no album is loaded yet
                    //set media source
                    if (autoPlay || PlayService.getCurrentAlbumLiveData().value == null) {
                        PlayService.getCurrentAlbumLiveData().value = album
                        PlayService.playAlbum(0, autoPlay)
                    }

                    //analysis
                    logEvent(requireContext(), AnalyticsEvent.PLAY_FRAGMENT_DATA_SUCCESS)
                }
                //failed
                ResourceState.ERROR -> {
                    showError(R.string.data_failure)
                    logEvent(requireContext(), AnalyticsEvent.PLAY_FRAGMENT_DATA_ERROR)
                }
                //do nothing
                else -> {
                }
            }
        })
    }

    /**
     * -1 is the missing-id default from the arguments. Because the first call per view subscribes,
     * the later call from fetchAlbum with the same id does nothing. A null row means not favored:
     * the button then shows the border icon and adds currentAlbum. Otherwise it shows the filled
     * icon and removes the row by its albumId. Each emission replaces the click listener, and the
     * database write makes the LiveData emit again, which flips the button.
     */
    private fun loadIsFavorite(albumId: Int) {
        if (albumId != -1 && favoriteLiveData == null) {
            favoriteLiveData = AppDatabase.getDatabase(requireContext()).albumDao().observeFavoredAlbum(albumId)
            favoriteLiveData!!.observe(viewLifecycleOwner, Observer {
                when (it) {
                    null -> {
                        favoriteBtn.setImageResource(R.drawable.gm_favorite_border_white_24)
                        favoriteBtn.setOnClickListener { button ->
                            GlobalScope.launch(Dispatchers.IO) {
                                currentAlbum?.let { album ->
                                    AppDatabase.getDatabase(button.context).albumDao().addFavored(album)
                                }
                            }
                        }
                    }
                    else -> {
                        favoriteBtn.setImageResource(R.drawable.gm_favorite_white_24)
                        favoriteBtn.setOnClickListener { button ->
                            GlobalScope.launch(Dispatchers.IO) {
                                AppDatabase.getDatabase(button.context).albumDao()
                                        .removeFavored(it.albumId)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Registered on the player when the player LiveData emits and in onResume, and removed in
     * onStop.
     */
    inner class PlayerEventListener : Player.EventListener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Redraws every row so the adapter can mark the playing state of each track.
            adapter?.notifyDataSetChanged()
            updateTrackTitle()
        }

        /**
         * Only source errors while the device is offline produce a toast; other playback errors
         * are ignored here.
         */
        override fun onPlayerError(error: ExoPlaybackException) {

            // 请求网络加载播放资源可能因为网络断开连接而失败
            if (error.type == ExoPlaybackException.TYPE_SOURCE && !requireContext().isNetworkConnected) {
                showToast(requireContext(), R.string.network_error, Toast.LENGTH_LONG)
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // 无需处理
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            adapter?.notifyDataSetChanged()
            updateTrackTitle()
        }

        /**
         * Refreshes only the title, because the playing track may change without a media item
         * transition reaching this fragment first.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            updateTrackTitle()
        }
    }

    /**
     * Indexes album.tracks with the player's window index, relying on the playlist windows being
     * in the same order as the album's tracks.
     */
    private fun updateTrackTitle() {
        val player = PlayService.getPlayer() ?: return
        val album = PlayService.getCurrentAlbumLiveData().value ?: return
        playerControlTextView.text = album.tracks[player.currentWindowIndex].title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        recyclerViewManager = LinearLayoutManager(context)
        val root = layoutInflater.inflate(R.layout.fragment_play, container, false)
        // Starts hidden; showLoading makes it visible only while a fetch is pending.
        progressIndicator = root.findViewById<ProgressBar>(R.id.progress_indicator).apply {
            visibility = View.GONE
        }
        playerControlView = root.findViewById(R.id.player_control_view)
        playerControlTextView = root.findViewById<TextView>(R.id.exo_control_text).apply {
            // Tapping the track title brings the playing track back into view.
            setOnClickListener { scrollToCurrentTrack() }
        }
        playerEventListener = PlayerEventListener()

        basicInfoPanel = root.findViewById(R.id.basic_info)
        favoriteBtn = root.findViewById(R.id.favorite_btn)

        albumTitleView = root.findViewById(R.id.title)
        albumSubtitleView = root.findViewById(R.id.subtitle)
        recyclerView = root.findViewById<RecyclerView>(R.id.tracks_recyclerview).apply {
            // Row additions and removals must not change the list's own size for this flag to
            // hold.
            setHasFixedSize(true)
            layoutManager = recyclerViewManager
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing id becomes -1, which never matches a cached album's fixedId unless that album
        // also has -1.
        val albumId = arguments?.getInt("EXTRA_ALBUM_ID", -1)
                ?: -1
        autoPlay = arguments?.getBoolean("EXTRA_AUTO_PLAY", false) ?: false

        // The query of an earlier view lost its observer with that view.
        favoriteLiveData = null
        // Subscribes with the argument id before any fetch, so the favorite button is set up even
        // while loading.
        loadIsFavorite(albumId)

        //reuse the cached album if it is the requested one
        val cacheAlbum = PlayService.getCurrentAlbumLiveData().value
        // A fetch happens only when PlayService holds no album or a different one. Offline, the
        // error is shown immediately instead.
        if (cacheAlbum == null || cacheAlbum.fixedId != albumId) {
            if (requireContext().isNetworkConnected) {
                fetchAlbum(albumId)
            } else {
                showError(R.string.network_error)
            }
        } else {
            showAlbum(cacheAlbum)
        }

        // Runs again on every player instance PlayService publishes; a null player detaches the
        // control view and adds no listener.
        PlayService.getPlayerLiveData().observe(viewLifecycleOwner, Observer<Player?> { player ->
            //播放器配置
            playerControlView.player = player
            player?.addListener(playerEventListener)

            updateTrackTitle()
        })

        logEvent(requireContext(), AnalyticsEvent.PLAY_FRAGMENT_OPEN)
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered again on resume because onStop removes it.
        PlayService.getPlayer()?.addListener(playerEventListener)

        scrollToCurrentTrack()
    }

    override fun onStart() {
        super.onStart()
        //启动后台播放服务
        if(!PlayService.isForegroundAllowed()) {
            requireActivity().startService(PlayService.createIntent(requireContext()))
        }
    }

    override fun onStop() {
        super.onStop()
        //移除当前Player实例上的监听
        PlayService.getPlayer()?.removeListener(playerEventListener)
    }

}
