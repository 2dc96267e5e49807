/*
 * Binds a fixed list of tracks to rows that show the track title and album title, forwarding a row
 * tap with its view and track to the TrackClickListener. The list is set once in the constructor,
 * so showing changed data takes a new adapter.
 */
package org.solvivia.gratefuldead.history

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.solvivia.gratefuldead.R
import org.solvivia.gratefuldead.db.TrackEntity

class TrackAdapter(private val tracks: List<TrackEntity>, private val clickListener: TrackClickListener) : RecyclerView.Adapter<TrackAdapter.TrackViewHolder>() {

    override fun getItemCount(): Int {
        return tracks.size
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track = tracks[position]

        holder.titleView.text = track.title
        holder.subtitleView.text = track.albumTitle

        // Set on every bind because holders are recycled; the lambda captures the track for the
        // current position.
        holder.view.setOnClickListener { clickListener.onTrackClick(it, track) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        return TrackViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.view_history_track, parent, false) as ViewGroup
        )
    }

    class TrackViewHolder(val view: ViewGroup): RecyclerView.ViewHolder(view) {
        val titleView = view.findViewById<TextView>(R.id.title)
        val subtitleView = view.findViewById<TextView>(R.id.subtitle)
    }
}
