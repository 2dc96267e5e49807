/*
 * Shows a fixed list of albums in a RecyclerView, one inflated row per album. onCreateViewHolder
 * inflates the row and caches its title, subtitle and more-button views in the holder.
 * onBindViewHolder fills those views for one position and passes that position's album to the two
 * listeners on click.
 */
package org.solvivia.gratefuldead.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Album
import org.solvivia.gratefuldead.R

class AlbumAdapter(
    private val albums: List<Album>,
    private val selectionListener: HomeSelectionListener,
    private val moreButtonClickListener: HomeClickListener
) : RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>() {
    class AlbumViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val titleView: TextView = view.findViewById(R.id.title)
        val subtitleView: TextView = view.findViewById(R.id.subtitle)
        val moreButton: ImageView = view.findViewById(R.id.more_btn)
    }

    override fun getItemCount() = albums.size

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        val album = albums[position]

        holder.titleView.text = "${album.displayDate} - ${album.title}"
        // When location is empty, a 12-track album reads "12 Tracks, " followed by the formatViews
        // result and " Views". When it isn't, the location sits between two commas, each followed
        // by two spaces.
        holder.subtitleView.text = "${album.numTracks} Tracks" + (if (album.location.isNotEmpty()) ",  ${album.location},  " else ", ") +
                "${album.formatViews()} Views"

        // Listeners are set again on every bind, so a recycled row reports the album it now shows
        // rather than the one it showed before.
        holder.rootView.setOnClickListener {
            selectionListener.onSelect(album)
        }

        holder.moreButton.setOnClickListener {
            moreButtonClickListener.onItemClick(it, album)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_album, parent, false) as ViewGroup

        return AlbumViewHolder(itemView)
    }
}
