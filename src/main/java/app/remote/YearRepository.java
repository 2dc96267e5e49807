/*
 * Loads the list of years, each with an album count, from the years endpoint of the host named by
 * the remote config value api_host. The loader is built on the first call and kept in a static
 * field, so its ten-URL cache outlives any one caller and later calls reuse cached results.
 */
package app.remote;

import android.content.Context;

import androidx.lifecycle.LiveData;

import app.model.Year;
import app.util.JsonFields;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class YearRepository {

    private static CachedJsonLoader<List<Year>> cache;

    public static final YearRepository instance;

    public final LiveData<Resource<List<Year>>> loadYears(Context context) {
        if (cache == null) {
            cache = new CachedJsonLoader<List<Year>>(context, 10) {
                public List<Year> parseResponse(JSONObject response) {
                    try {
                        // A response without a years key returns null, which the loader reports as
                        // ERROR. A JSON exception inside the loop is instead rethrown unchanged
                        // out of parseResponse.
                        if (!response.has("years")) {
                            return null;
                        }

                        ArrayList<Year> items = new ArrayList();
                        JSONArray jsonArray = response.getJSONArray("years");
                        int length = jsonArray.length();

                        for (int i = 0; i < length; ++i) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            JsonFields json = new JsonFields(jsonObject);
                            int value = json.getInt("value", 0);
                            int albums = json.getInt("num_albums", 0);
                            items.add(new Year(value, albums));
                        }

                        return items;
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }

                // Rethrows the original exception unchanged, checked or not.
                @SuppressWarnings("unchecked")
                private <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
                    // The unchecked cast to E lets a checked exception pass through without being
                    // declared or wrapped.
                    throw (E) thrown;
                }
            };
        }

        // The host is read on each call, so a changed api_host value gives a new URL and therefore
        // a separate cache entry.
        String url = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE).getString("api_host")
                + "/api/gd/years";

        return cache.loadData(url, true);
    }

    private YearRepository() {
    }

    static {
        YearRepository repository = new YearRepository();
        instance = repository;
    }
}
