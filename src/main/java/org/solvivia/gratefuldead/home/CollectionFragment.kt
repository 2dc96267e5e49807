/*
 * Shows one collection of albums, picked from the fragment arguments: favorites come from the
 * local database, every other kind from CollectionRepository, which is only used when the device
 * is online. onCreateView inflates the layout, binds the lateinit views and sets their click
 * handlers, so it must run before onViewCreated, which picks the collection type, starts observing
 * the matching LiveData and sets the header, the view-more button and the toolbar title. Each list
 * that arrives builds a new adapter whose popup menu plays, shuffles, adds or removes favorites.
 * onResume refreshes the floating button from the current playback album and the welcome text from
 * remote config.
 */
package org.solvivia.gratefuldead.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsKt.logEvent
import app.model.Album
import app.remote.CollectionRepository
import app.remote.CollectionType
import app.remote.ResourceState
import app.remote.isNetworkConnected

import app.util.LogUtils.log
import app.navigation.PlaybackUtils.playAlbum
import app.navigation.Navigator.showToast

import org.solvivia.gratefuldead.R
import org.solvivia.gratefuldead.db.AppDatabase
import org.solvivia.gratefuldead.playback.PlayService

class CollectionFragment : Fragment() {

    /**
     * Set in onViewCreated and read again later by the popup menu handlers to choose the menu and
     * guard the favorite actions.
     */
    private lateinit var collectionType: CollectionType
    private lateinit var progressIndicator: ProgressBar
    private lateinit var floatingButton: FloatingActionButton
    private lateinit var viewMoreButton: Button
    private lateinit var recyclerViewManager: RecyclerView.LayoutManager
    /**
     * Replaced by a new AlbumAdapter each time updateAlbumListUi runs.
     */
    private var albumAdapter: RecyclerView.Adapter<*>? = null
    private lateinit var homeHeader: ViewGroup
    private lateinit var recyclerView: RecyclerView
    private lateinit var welcomeMessageView: TextView

    /**
     * The observer is bound to viewLifecycleOwner, so it stops with the view. The year goes
     * through as given and is -1 when the arguments have none.
     */
    private fun loadRemoteAlbums(year: Int) {
        CollectionRepository.INSTANCE.loadCollection(requireContext().applicationContext, collectionType, year).observe(viewLifecycleOwner) {
            it?.let {
                when (it.state) {
                    ResourceState.SUCCESS -> {
                        // Albums ready to be shown
                        updateAlbumListUi(it.value!!)
                        logEvent(requireContext(), AnalyticsEvent.COLLECTION_FRAGMENT_DATA_SUCCESS)
                    }
                    ResourceState.PENDING -> {
                        // Loading remote resource
                        showLoading()
                    }
                    ResourceState.ERROR -> {
                        // Error loading remote resource
                        showError(R.string.data_failure)
                        logEvent(requireContext(), AnalyticsEvent.COLLECTION_FRAGMENT_DATA_ERROR)
                    }
                }
            }
        }
    }

    private fun loadFavoriteAlbums() {
        // Every emission rebuilds the list, including ones that follow addFavored or removeFavored
        // from the popup menu, so this screen needs no manual refresh. Entities are mapped to
        // Album before display.
        AppDatabase.getDatabase(requireContext()).albumDao().getFavored().observe(viewLifecycleOwner) { // favorites changed
            it?.let { albums ->
                updateAlbumListUi(
                    albums.map { Album.factory.fromEntity(it) }
                )
            }
        }
    }

    /**
     * The list and floating button are hidden rather than emptied, leaving only the toast as
     * feedback.
     */
    private fun showError(messageId: Int) {
        progressIndicator.visibility = View.INVISIBLE
        recyclerView.visibility = View.INVISIBLE
        floatingButton.visibility = View.INVISIBLE
        showToast(requireContext(), messageId)
    }

    /**
     * Shown on each PENDING state; a later SUCCESS or ERROR hides the indicator again.
     */
    private fun showLoading() {
        progressIndicator.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE
        floatingButton.visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the adapter on every call. After each update it asks the host to show the rating
     * dialog, which needs the host activity to be a HomeActivity or the cast throws.
     */
    private fun updateAlbumListUi(albums: List<Album>) {
        // Hide loading
        progressIndicator.visibility = View.INVISIBLE

        // Show loaded albums.
        recyclerView.visibility = View.VISIBLE
        albumAdapter = AlbumAdapter(albums, object: HomeSelectionListener {
            override fun onSelect(album: Album) {
                playAlbum(recyclerView, album.fixedId)
            }
        }, object: HomeClickListener {
            override fun onItemClick(moreButton: View, album: Album) {
                // Popup menu
                val popupMenu = PopupMenu(requireContext(), moreButton)
                // The favorites screen gets a menu with a remove action; the other screens get the
                // menu with an add-to-favorites action.
                if (collectionType == CollectionType.FAVORITES) {
                    popupMenu.menuInflater.inflate(R.menu.favorite_album_menu, popupMenu.menu)

                } else {
                    popupMenu.menuInflater.inflate(R.menu.album_menu, popupMenu.menu)
                }
                popupMenu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        // Returning true marks the menu item as handled; unknown items return
                        // false.
                        R.id.item_play -> {
                            playAlbum(recyclerView, album.fixedId, isShuffleMode = true)
                            true
                        }
                        R.id.item_favorite -> {
                            // Adding is refused on the favorites screen and removing is refused
                            // elsewhere. The database write runs on Dispatchers.IO in GlobalScope,
                            // so it is not cancelled with the fragment, and the toast appears at
                            // once without waiting for the write to finish.
                            if (collectionType != CollectionType.FAVORITES) {
                                GlobalScope.launch(Dispatchers.IO) {
                                    AppDatabase.getDatabase(moreButton.context).albumDao().addFavored(album)
                                }
                                showToast(requireContext(), R.string.added_to_favorites_msg, Toast.LENGTH_SHORT)
                            }
                            true
                        }
                        R.id.item_remove_favorite -> {
                            if (collectionType == CollectionType.FAVORITES) {
                                GlobalScope.launch(Dispatchers.IO) {
                                    AppDatabase.getDatabase(moreButton.context).albumDao().removeFavored(album.fixedId)
                                }
                            }
                            true
                        }
                        else -> false
                    }
                }
                popupMenu.show()
            }
        })
        recyclerView.adapter = albumAdapter

        (requireActivity() as HomeActivity).showRatingDialog()
    }

    // Like onCreate, but logic depends on arguments
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        log("CollectionFragment#onViewCreated")

        // Falls back to -1 both when there are no arguments and when EXTRA_YEAR is absent.
        val year: Int = arguments?.getInt("EXTRA_YEAR", -1) ?: -1
        val mostPopularCollectionType = arguments?.getString("EXTRA_MOST_POPULAR", null)
        // With no EXTRA_MOST_POPULAR string the type is RECOMMENDED; otherwise the string must
        // match an enum constant name exactly, for example "BY_YEAR", or valueOf throws
        // IllegalArgumentException.
        collectionType = if (mostPopularCollectionType == null) CollectionType.RECOMMENDED else CollectionType.valueOf(mostPopularCollectionType)

        // Show collection
        if (collectionType == CollectionType.FAVORITES) {
            loadFavoriteAlbums()
        } else {
            // Favorites load even offline, but the other types show network_error and never start
            // loading, so the view stays empty until it is recreated.
            if (requireContext().isNetworkConnected) {
                loadRemoteAlbums(year)
            } else {
                showError(R.string.network_error)
            }
        }

        // Change various main UI
        when (collectionType) {
            // Only RECOMMENDED shows the home header and the view-more button; the other types
            // hide both with GONE so they take no space.
            CollectionType.RECOMMENDED -> {
                homeHeader.visibility = View.VISIBLE
                viewMoreButton.visibility = View.VISIBLE
                activity?.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.app_name)
            }
            CollectionType.MOST_POPULAR -> {
                homeHeader.visibility = View.GONE
                viewMoreButton.visibility = View.GONE
                activity?.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.most_popular_concerts)
            }
            CollectionType.BY_YEAR -> {
                homeHeader.visibility = View.GONE
                viewMoreButton.visibility = View.GONE
                // For example a year of 1977 gives a title of "1977 - " followed by the app name.
                activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "$year - ${requireContext().getString(R.string.app_name)}"
            }
            CollectionType.FAVORITES -> {
                homeHeader.visibility = View.GONE
                viewMoreButton.visibility = View.GONE
                activity?.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.favorites)
            }
        }

        logEvent(requireContext(), AnalyticsEvent.COLLECTION_FRAGMENT_OPEN)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        log("CollectionFragment#onCreateView")

        // A vertical LinearLayoutManager; it is created with context before the layout is
        // inflated.
        recyclerViewManager = LinearLayoutManager(context)
        val view = layoutInflater.inflate(R.layout.fragment_collection, container, false)

        homeHeader = view.findViewById(R.id.home_header)
        // The header shuffle passes -1 in place of an album id, together with shuffle mode.
        homeHeader.findViewById<ImageView>(R.id.header_shuffle).setOnClickListener { headerShuffleBtn ->
            playAlbum(headerShuffleBtn, -1, isShuffleMode = true)
        }
        welcomeMessageView = homeHeader.findViewById(R.id.welcome_message)

        viewMoreButton = view.findViewById(R.id.view_more)
        viewMoreButton.setOnClickListener {
            // Leaves this collection for the years screen and logs the view-more event.
            Navigation.findNavController(viewMoreButton).navigate(R.id.years_fragment)
            logEvent(requireContext(), AnalyticsEvent.COLLECTION_FRAGMENT_VIEW_MORE)
        }

        recyclerView = view.findViewById(R.id.recyclerview)
        // Tells RecyclerView that item changes do not change its own size.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = recyclerViewManager

        progressIndicator = view.findViewById(R.id.progress_indicator)
        // Progress and floating button start GONE; loading and onResume decide when they appear.
        progressIndicator.visibility = View.GONE

        floatingButton = view.findViewById(R.id.floating_button)
        floatingButton.visibility = View.GONE
        floatingButton.setOnClickListener {
            // Does nothing when nothing is playing; otherwise it reopens the album that is
            // playing.
            PlayService.getCurrentAlbumLiveData().value?.let {
                playAlbum(recyclerView, it.fixedId)
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs only from onResume and does not observe the LiveData, so the button reflects playback
     * state at the moment of resume.
     */
    private fun updateFloatingButtonVisibility() {
        floatingButton.visibility = if (PlayService.getCurrentAlbumLiveData().value == null) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        updateFloatingButtonVisibility()
        // Reads the currently active remote config value on each resume; no fetch is started here.
        welcomeMessageView.text = Firebase.remoteConfig.getString("welcome_message")
    }
}
