/*
 * Singleton that maps a CollectionType (and a year for BY_YEAR) to an API path on the
 * remote-config host and loads the album list through one shared CollectionFetcher with a cache of
 * 10. Only RECOMMENDED collections are loaded with database storage enabled.
 */
package app.remote;

import android.content.Context;

import androidx.lifecycle.LiveData;

import app.model.Album;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import java.util.List;

import org.solvivia.gratefuldead.db.AlbumEntity;

public final class CollectionRepository {
    /**
     * Static, so the URL cache in the source is shared by every call.
     */
    private static CachedRemoteSource<List<Album>, List<AlbumEntity>> fetcher;
    public static final CollectionRepository INSTANCE = new CollectionRepository();

    private CollectionRepository() {}

    private final CachedRemoteSource<List<Album>, List<AlbumEntity>> getOrCreateFetcher(Context context) {
        if (fetcher == null) {
            fetcher = new CollectionFetcher(context.getApplicationContext(), 10);
        }
        return fetcher;
    }

    public final LiveData<Resource<List<Album>>> loadCollection(Context context, CollectionType collectionType, int year) {
        // Default path, kept by RECOMMENDED and FAVORITES; a null collectionType makes the switch
        // throw NullPointerException.
        String path = "/api/gd/recommend_for_today";
        switch (collectionType) {
            case BY_YEAR:
                // year is used only here; for 1977 the path is "/api/gd/year/1977".
                path = String.format("/api/gd/year/%d", year);
                break;
            case MOST_POPULAR:
                path = "/api/gd/most_popular";
                break;
            case RECOMMENDED:
            case FAVORITES:
                break;
        }
        String apiHost = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("api_host");
        String uri = apiHost + path;
        // Passing saveToDatabase as true only for RECOMMENDED means the other types always come
        // from the in-memory cache or the network.
        return getOrCreateFetcher(context.getApplicationContext()).load(
                uri, collectionType == CollectionType.RECOMMENDED);
    }
}
