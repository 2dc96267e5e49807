/*
 * Loads a model of type T by URL through an in-memory cache, an optional database lookup and
 * finally a Volley GET request, reporting progress through a MediatorLiveData of Resource values.
 * Subclasses supply the database query, the validity test, the entity-to-model conversion, JSON
 * parsing and saving. The result is cached under its URL and saved only when the load was
 * requested with saveToDatabase.
 */
package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.util.LruCache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsKt;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachedRemoteSource<T, EntityT> {
    private final Context applicationContext;
    /**
     * Keyed by request URL; with the default LruCache sizing each entry counts as 1, so cacheSize
     * is a number of entries.
     */
    private final LruCache<String, T> cache;

    public CachedRemoteSource(Context context, int cacheSize) {
        applicationContext = context.getApplicationContext();
        cache = new LruCache<>(cacheSize);
    }

    /**
     * On a cache hit the returned LiveData already holds SUCCESS and no database or network work
     * is started; otherwise it starts as PENDING.
     */
    public final LiveData<Resource<T>> load(final String url, final boolean saveToDatabase) {
        final MediatorLiveData<Resource<T>> loaderStatus = new MediatorLiveData<>();
        T inMemoryData = cache.get(url);
        if (inMemoryData != null) {
            loaderStatus.setValue(new Resource<>(ResourceState.SUCCESS, inMemoryData));
            return loaderStatus;
        } else {
            loaderStatus.setValue(new Resource<>(ResourceState.PENDING, null));
        }

        if (saveToDatabase) {
            final LiveData<EntityT> dbData = loadFromDatabase();
            loaderStatus.addSource(dbData, new Observer<EntityT>() {
                @Override
                public void onChanged(EntityT dbItem) {
                    // Detached on the first emission so the database result decides the path only
                    // once and later database changes don't start new fetches.
                    loaderStatus.removeSource(dbData);
                    // A null entity, or one for which isValid returns true, goes to the network;
                    // any other entity is converted with toModel and reported as SUCCESS without
                    // caching it.
                    if (dbItem == null || isValid(dbItem)) {
                        fetchRemote(url, loaderStatus, saveToDatabase);
                    } else {
                        loaderStatus.setValue(new Resource<>(ResourceState.SUCCESS, toModel(dbItem)));
                    }
                }
            });
        } else {
            fetchRemote(url, loaderStatus, saveToDatabase);
        }

        return loaderStatus;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public abstract LiveData<EntityT> loadFromDatabase();

    public abstract boolean isValid(EntityT data);

    public abstract T toModel(EntityT data);

    public abstract T parseResponse(JSONObject response);

    public abstract void saveResult(T album);

    private void fetchRemote(final String url, final MutableLiveData<Resource<T>> liveData,
                             final boolean saveToDatabase) {
        // The GET request carries a JSON body with one fixed key and value.
        JSONObject fakeRequestBody = new JSONObject();
        try {
            fakeRequestBody.put("NETWORK_REQUEST_TOKEN_KEY", "YOUR_NETWORK_REQUEST_TOKEN");
        } catch (JSONException jsonErr) {
            // If the body can't be built, ERROR is posted and no request is enqueued.
            liveData.setValue(new Resource<>(ResourceState.ERROR, null));
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, fakeRequestBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null parse, including a JSONException in AlbumFetcher, becomes ERROR
                        // and is neither cached nor saved.
                        T parsedAlbums = parseResponse(response);
                        if (parsedAlbums == null) {
                            liveData.setValue(new Resource<>(ResourceState.ERROR, null));
                        } else {
                            // The value is posted before caching and saving, so observers see
                            // SUCCESS even if saveResult later fails.
                            liveData.setValue(new Resource<>(ResourceState.SUCCESS, parsedAlbums));
                            cache.put(url, parsedAlbums);
                            if (saveToDatabase) {
                                saveResult(parsedAlbums);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ERROR is posted first, then a NETWORK_FAILURE event records the URL, the
                        // error's string form and its message.
                        liveData.setValue(new Resource<>(ResourceState.ERROR, null));
                        Context context = getApplicationContext();
                        Bundle bundle = new Bundle();
                        bundle.putString("EXTRA_NETWORK_URL", url);
                        bundle.putString("EXTRA_ERROR_DETAIL", error.toString());
                        bundle.putString("EXTRA_ERROR_MSG", error.getMessage());
                        AnalyticsKt.logEvent(context, AnalyticsEvent.NETWORK_FAILURE, bundle);
                    }
                });

        // Nothing leaves PENDING until this request completes or the database branch resolves.
        RequestQueueManager.instance.enqueue(applicationContext, request);
    }
}
