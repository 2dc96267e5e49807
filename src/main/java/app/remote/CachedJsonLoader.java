/*
 * Fetches JSON from a URL through the shared Volley queue and turns it into a value with the
 * subclass's parseResponse. Successful results are kept in an in-memory LRU cache keyed by URL.
 * loadData returns a LiveData that starts as SUCCESS with a cached value, or as PENDING, and the
 * request listeners later set SUCCESS or ERROR. Parse and network failures are also logged as
 * analytics events carrying the URL.
 */
package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.util.LruCache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsKt;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CachedJsonLoader<T> {

    private final Context appContext;
    private final LruCache<String, T> cache;

    public CachedJsonLoader(Context context, int cacheSize) {
        // The application context is kept rather than the caller's, so no activity is held for the
        // life of the loader and its callbacks.
        this.appContext = context.getApplicationContext();
        // LruCache has no sizeOf override here, so it counts entries; a size of 10 keeps the ten
        // most recently used URLs.
        this.cache = new LruCache<>(cacheSize);
    }

    /**
     * Return null to signal a response that cannot be used. The loader then reports ERROR and
     * caches nothing.
     */
    public abstract T parseResponse(JSONObject response);

    private void requestData(final String url, final MutableLiveData<Resource<T>> result) {
        final JSONObject postBody = new JSONObject();
        try {
            postBody.put("NETWORK_REQUEST_TOKEN_KEY", "<NETWORK_REQUEST_TOKEN>");
        } catch (JSONException e) {
            result.setValue(new Resource<T>(ResourceState.ERROR, null));
            return;
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, postBody,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        final T data = parseResponse(response);

                        if (data == null) {
                            result.setValue(new Resource<T>(ResourceState.ERROR, null));

                            Bundle bundle = new Bundle();
                            bundle.putString("EXTRA_NETWORK_URL", url);
                            AnalyticsKt.logEvent(appContext, AnalyticsEvent.NETWORK_RESPONSE_PARSE_FAILURE, bundle);
                        } else {
                            // Only parsed results are cached, so a URL that failed is fetched
                            // again on the next call.
                            cache.put(url, data);
                            result.setValue(new Resource<>(ResourceState.SUCCESS, data));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result.setValue(new Resource<T>(ResourceState.ERROR, null));

                        Bundle bundle = new Bundle();
                        bundle.putString("EXTRA_NETWORK_URL", url);
                        bundle.putString("EXTRA_ERROR_DETAIL", error.toString());
                        bundle.putString("EXTRA_ERROR_MSG", error.getMessage());
                        AnalyticsKt.logEvent(appContext, AnalyticsEvent.NETWORK_FAILURE, bundle);
                    }
                });

        RequestQueueManager.instance.enqueue(appContext, jsonRequest);
    }

    public final LiveData<Resource<T>> loadData(final String url, boolean useCache) {
        final MutableLiveData<Resource<T>> result = new MutableLiveData<>();

        // With useCache false, the cache is skipped for reading only; a fresh result still
        // replaces the entry on success.
        final T cachedData = useCache ? cache.get(url) : null;

        if (cachedData != null) {
            result.setValue(new Resource<>(ResourceState.SUCCESS, cachedData));
        } else {
            // PENDING is set before the request is queued, so observers see it first. setValue
            // needs the main thread, which is where Volley delivers responses by default.
            result.setValue(new Resource<T>(ResourceState.PENDING, null));
            requestData(url, result);
        }

        return result;
    }
}
