/*
 * Singleton that builds album URLs from the remote-config "api_host" value and returns the
 * LiveData produced by one shared, lazily created AlbumFetcher. The fetcher is held statically, so
 * its cache of 10 persists across calls.
 */
package app.remote;

import android.content.Context;

import androidx.lifecycle.LiveData;

import app.model.Album;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

public final class AlbumRepository {
    /**
     * Static, so every call after the first reuses the same loader and its cache.
     */
    private static CachedJsonLoader<Album> fetcher;
    public static final AlbumRepository INSTANCE = new AlbumRepository();

    private AlbumRepository() {}

    private final CachedJsonLoader<Album> getOrCreateFetcher(Context context) {
        if (fetcher == null) {
            // Created once, with the context from the first call; callers here always pass the
            // application context.
            fetcher = new AlbumFetcher(context, context, 10);
        }
        return fetcher;
    }

    public final LiveData<Resource<Album>> loadAlbum(Context context, int albumId) {
        LiveData data;
        // -1 requests the random-album endpoint, which is loaded with false; any other id is
        // loaded with true.
        if (albumId == -1) {
            String apiHost = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("api_host");
            String url = apiHost + "/api/gd/album-random/";
            data = getOrCreateFetcher(context.getApplicationContext()).loadData(url, false);
        } else {
            String apiHost = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("api_host");
            // For albumId 42 this gives api_host + "/api/gd/album/42".
            String url = apiHost + String.format("/api/gd/album/%d", albumId);
            data = getOrCreateFetcher(context.getApplicationContext()).loadData(url, true);
        }
        return data;
    }
}
