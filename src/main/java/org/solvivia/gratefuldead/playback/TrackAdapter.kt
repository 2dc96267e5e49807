/*
 * Shows one album's tracks in a RecyclerView. Each row shows its number, or, on the row at the
 * player's current window for this album, a playing, buffering or paused indicator. The state is
 * read from PlayService's static player and current album at bind time, so a row changes only when
 * it is bound again. Tapping a row loads this album into the player, jumps to that track, or
 * toggles play and pause.
 */
package org.solvivia.gratefuldead.playback

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import app.model.Album
import app.ui.start
import org.solvivia.gratefuldead.R

class TrackAdapter(
    private val album: Album
): RecyclerView.Adapter<TrackAdapter.TrackViewHolder>() {

    private
    /**
     * Albums are compared by fixedId rather than by instance, so a separately loaded copy of the
     * playing album still counts as current.
     */
    fun isCurrentAlbum() = PlayService
            .getCurrentAlbumLiveData()
            .value
            ?.fixedId == album.fixedId

    private
    /**
     * False with no player, or when this adapter's album is not the current one, even if
     * currentWindowIndex equals position.
     */
    fun isCurrentTrack(position: Int): Boolean {
        return PlayService.getPlayer()
            ?.let {
                PlayService.getCurrentAlbumLiveData().value?.fixedId == album.fixedId && it.currentWindowIndex == position
            }
            ?: false
    }

    private
    /**
     * Each of the four show helpers makes exactly one of the number, play icon, animated pause
     * icon or progress bar visible, so a recycled row never keeps an indicator from its previous
     * binding.
     */
    fun showNumber(holder: TrackViewHolder) = with(holder) {
        pauseIcon.visibility = View.GONE
        playIcon.visibility = View.GONE
        numberView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    private
    fun showPlaying(holder: TrackViewHolder) = holder.run {
        pauseIcon.start(R.drawable.sound_animated)
        pauseIcon.visibility = View.VISIBLE
        playIcon.visibility = View.GONE
        numberView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    private
    fun showPaused(holder: TrackViewHolder) = with(holder) {
        pauseIcon.visibility = View.GONE
        playIcon.visibility = View.VISIBLE
        numberView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    private
    fun showLoading(holder: TrackViewHolder) = with(holder) {
        pauseIcon.visibility = View.GONE
        playIcon.visibility = View.GONE
        numberView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    override
    fun onCreateViewHolder(parent: ViewGroup,
          viewType: Int): TrackViewHolder =
        TrackViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.view_track, parent, false) as ViewGroup)

    override
    fun getItemCount(): Int = album.tracks.count()

    override
    fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        // getItemCount returns the track count, so position always indexes within album.tracks.
        val track = album.tracks[position]
        holder.titleView.text = track.title
        holder.durationView.text = track.duration
        // Row numbers are 1-based: position 0 shows "1".
        holder.numberView.text = (position + 1).toString()

        // With no player, no visibility is set, so the row keeps what the layout or an earlier
        // bind left.
        PlayService.getPlayer()?.let {
            // Checks run in order and the first match wins, so a row shows as playing whenever
            // isPlaying is true, whatever playbackState returns.
            when {
                isCurrentTrack(position) && it.isPlaying -> {
                    showPlaying(holder)
                }
                isCurrentTrack(position) && it.playbackState == Player.STATE_BUFFERING -> {
                    showLoading(holder)
                }
                isCurrentTrack(position) -> {
                    showPaused(holder)
                }
                else -> {
                    showNumber(holder)
                }
            }
        }

        // Another album starts from this track; another track in the current album jumps there;
        // the current track passes the negation of playWhenReady to setPlayWhenReady.
        holder.trackView.setOnClickListener {
            PlayService.getPlayer()?.let { player ->
                if (!isCurrentAlbum()) {
                    // The album is set before playAlbum because playAlbum reads it back from this
                    // LiveData.
                    PlayService.getCurrentAlbumLiveData().value = album
                    PlayService.playAlbum(position, true)
                } else if (!isCurrentTrack(position)) {
                    player.seekTo(position, 0)
                    player.playWhenReady = true
                } else {
                    player.playWhenReady = !player.playWhenReady
                }
            }
        }
    }

    /**
     * The view lookups run once per holder, and the binding code then reuses these references.
     */
    inner class TrackViewHolder(val trackView: ViewGroup): RecyclerView.ViewHolder(trackView) {
        val numberView: TextView = itemView.findViewById(R.id.number)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val durationView: TextView = itemView.findViewById(R.id.duration)
        val playIcon: ImageView = itemView.findViewById(R.id.ic_play)
        val pauseIcon: ImageView= itemView.findViewById(R.id.ic_pause)
        val progressBar: ProgressBar = itemView.findViewById(R.id.loading_progress)
    }

}
