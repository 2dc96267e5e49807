/*
 * Shows the stored track history as a scrolling list and lets the user act on each entry.
 * onCreateView sets up the RecyclerView and then calls loadTracks, which observes the track table
 * and builds a fresh TrackAdapter for each non-null list it receives. Tapping a row opens a popup
 * menu that either starts album playback through PlaybackUtils or deletes the track on a
 * background coroutine. onViewCreated sets the toolbar title and logs an open event.
 */
package org.solvivia.gratefuldead.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsKt.logEvent
import app.navigation.PlaybackUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.solvivia.gratefuldead.R
import org.solvivia.gratefuldead.db.AppDatabase
import org.solvivia.gratefuldead.db.TrackEntity

class HistoryFragment : Fragment() {

    private var cache: HashMap<*, *>? = null
    private lateinit var recyclerView: RecyclerView
    private var adapter: RecyclerView.Adapter<*>? = null
    private lateinit var layoutManager: RecyclerView.LayoutManager

    private fun clearCache() {
        cache?.clear()
    }

    private fun loadTracks() {
        val db = AppDatabase.getDatabase(requireContext())
        val tracks = db.trackDao().observeAll()
        // Observation is bound to the view lifecycle, so updates stop once the view is destroyed;
        // every emitted list replaces the whole adapter instead of updating the existing one.
        tracks.observe(viewLifecycleOwner, Observer<List<TrackEntity>> { tracks ->
                if (tracks != null) {
                    adapter = TrackAdapter(tracks, object: TrackClickListener {
                        override fun onTrackClick(view: View, track: TrackEntity) {
                            val popupMenu = PopupMenu(requireContext(), view)
                            popupMenu.menuInflater.inflate(R.menu.history_track_menu, popupMenu.menu)

                            popupMenu.setOnMenuItemClickListener {
                                // Returns true to mark the two known items as handled and false
                                // for any other item.
                                return@setOnMenuItemClickListener when (it.itemId) {
                                    R.id.item_go_to_album -> { PlaybackUtils.playAlbum(view, track.albumId); true}
                                    R.id.item_remove -> {
                                        // The delete runs on the IO dispatcher to keep database
                                        // work off the main thread; being in GlobalScope, it is
                                        // not cancelled when the fragment goes away.
                                        GlobalScope.launch(Dispatchers.IO) {
                                            AppDatabase.getDatabase(view.context).trackDao().deleteTrack(track)
                                        }
                                        true
                                    }
                                    else -> false
                                }
                            }

                            popupMenu.show()
                        }

                    })
                    recyclerView.adapter = adapter
                }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activity?.findViewById<TextView>(R.id.toolbar_title)?.setText(R.string.history)
        logEvent(requireContext(), AnalyticsEvent.HISTORY_FRAGMENT_OPEN)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layoutManager = LinearLayoutManager(context)

        val v = layoutInflater.inflate(R.layout.fragment_history, container, false)
        val view = v.findViewById<RecyclerView>(R.id.recyclerview)
        // Tells the RecyclerView that item changes do not alter its own size, so it need not
        // re-measure itself for them.
        view.setHasFixedSize(true)
        view.layoutManager = layoutManager
        recyclerView = view

        // Must come after recyclerView is assigned, because the observer callback writes
        // recyclerView.adapter.
        loadTracks()

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
