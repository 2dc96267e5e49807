/*
 * Supplies the recommended album list by overriding the database, parsing and saving hooks of
 * CachedRemoteSource. Stored rows come from the album DAO's recommended query and are mapped to
 * Album models. A JSON response becomes Albums built from its "albums" array. saveResult writes
 * those Albums and then records the fetch with RecommendedRefreshPolicy, so the policy's staleness
 * check reflects the last save.
 */
package app.remote

import android.content.Context
import androidx.lifecycle.LiveData
import app.util.JsonFields
import app.util.LogUtils
import app.model.Album
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.solvivia.gratefuldead.db.AlbumEntity
import org.solvivia.gratefuldead.db.AppDatabase
import org.solvivia.gratefuldead.db.RecommendedRefreshPolicy

/**
 * fetches the recommended collection from the remote API server, or if it's available
 * in the local database
 */
internal class CollectionFetcher(context: Context, cacheSize: Int) : CachedRemoteSource<List<@JvmSuppressWildcards Album>, List<@JvmSuppressWildcards AlbumEntity>>(context, cacheSize) {

    override fun loadFromDatabase(): LiveData<List<AlbumEntity>> {
        val context = applicationContext
        val db = AppDatabase.getDatabase(context)
        return db.albumDao().getRecommended()
    }

    /**
     * Maps one entity to one Album, keeping the query's order and count.
     */
    override fun toModel(data: List<AlbumEntity>) = data.map { Album.factory.fromEntity(it) }

    override fun isValid(data: List<AlbumEntity>): Boolean {
        LogUtils.log("db data size: " + data.size)
        // an empty database always counts; otherwise the refresh policy decides
        return data.isEmpty() || RecommendedRefreshPolicy.instance.isRecommendedStale(applicationContext)
    }

    override fun parseResponse(response: JSONObject): List<Album>? {
        if (!response.has("albums")) {
            LogUtils.log("CollectionFetcher#parseResponse: no albums found")
            // A response without the key yields null rather than an empty list.
            return null
        }
        val albums = ArrayList<Album>()
        val items = response.getJSONArray("albums")
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            val fields = JsonFields(obj)

            // Tracks are left empty because this response only carries album summary fields.
            val album = Album(
                fields.getInt("fixed_id"),
                fields.getString("slug"),
                fields.getString("title"),
                fields.getInt("year"),
                fields.getString("date"),
                fields.getString("display_date"),
                fields.getInt("views"),
                fields.getString("venue"),
                fields.getString("location"),
                fields.getInt("num_tracks"),
                emptyList()
                )
            albums.add(album)
        }
        LogUtils.log("CollectionFetcher, loaded: " + albums.size)
        return albums
    }

    override fun saveResult(result: List<Album>) {
        LogUtils.log("saving to db")
        // Runs in GlobalScope on the IO dispatcher, so this method returns before the write is
        // done.
        GlobalScope.launch(Dispatchers.IO) {
            AppDatabase.getDatabase(applicationContext).albumDao().saveRecommended(result)
            // Runs only after saveRecommended returns, so a save that throws leaves the fetch
            // unmarked.
            RecommendedRefreshPolicy.instance.markRecommendedFetched(applicationContext)
            LogUtils.log("writing to db is done")
        }
    }
}
