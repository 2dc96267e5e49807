/*
 * Navigates from any view inside the nav host to the play or collection destination. The arguments
 * go into a Bundle under fixed keys, which those screens read back.
 */
package app.navigation

import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import app.remote.CollectionType
import org.solvivia.gratefuldead.R

/**
 * Opens the play screen on an album, or a collection screen, from any view in the nav host.
 */
object PlaybackUtils {
    /**
     * An albumId of -1 asks for a random album. With isShuffleMode the album starts playing.
     */
    @JvmStatic
    @JvmOverloads
    fun playAlbum(view: View, albumId: Int, isShuffleMode: Boolean = false) {
        // findNavController walks up from the view to the NavController that hosts it, and throws
        // if the view is not inside a nav host.
        Navigation.findNavController(view).navigate(R.id.play_fragment, Bundle().apply {
            putInt("EXTRA_ALBUM_ID", albumId)
            putBoolean("EXTRA_AUTO_PLAY", isShuffleMode)
        })
    }

    @JvmStatic
    fun playCollection(view: View, type: CollectionType, year: Int) {
        Navigation.findNavController(view).navigate(R.id.collection_fragment, Bundle().apply {
            // The enum's name is stored, not its ordinal, so BrowseTest reads "BY_YEAR" back from
            // this key.
            putString("EXTRA_MOST_POPULAR", type.name)
            putInt("EXTRA_YEAR", year)
        })
    }
}
