/*
 * Turns the JSON response for one album into an Album with its tracks, for the CachedJsonLoader
 * superclass. The album's fixed_id is read first and stamped on every parsed Track, and numTracks
 * comes from the number of parsed tracks. A missing album object or a JSONException yields null;
 * any other Throwable is rethrown unchanged.
 */
package app.remote;

import android.content.Context;

import java.util.ArrayList;

import app.model.Album;
import app.model.Track;
import app.util.JsonFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumFetcher extends CachedJsonLoader<Album> {

    /**
     * Only appContext and the cache size are handed to the superclass.
     */
    AlbumFetcher(Context context, Context appContext, int cacheSize) {
        super(appContext, cacheSize);
    }

    @Override
    public Album parseResponse(JSONObject response) {
        try {
            // A response without an "album" key is a failed parse returned directly as null, with
            // no exception raised.
            if (!response.has("album")) {
                return null;
            }
            JSONObject album = response.getJSONObject("album");
            // Read before the tracks because each Track stores this id as its albumId.
            int fixedId = album.getInt("fixed_id");
            JSONArray tracks = album.getJSONArray("tracks");
            ArrayList<Track> tracksList = new ArrayList<>();
            int length = tracks.length();
            for (int counter = 0; counter < length; counter++) {
                JSONObject track = tracks.getJSONObject(counter);
                JsonFields trackFields = new JsonFields(track);
                int trackId = trackFields.getInt("fixed_id");
                String name = trackFields.getString("title");
                String audio = trackFields.getString("audio_url");
                String duration = trackFields.getString("duration");
                tracksList.add(new Track(trackId, audio, name, duration, fixedId));
            }

            String slug = album.getString("slug");
            String title = album.getString("title");
            int year = album.getInt("year");
            String venue = album.getString("venue");
            String location = album.getString("location");
            int views = album.getInt("views");
            String date = album.getString("date");
            String displayDate = album.getString("display_date");
            // numTracks is the parsed count, so an album with 12 track objects gets numTracks 12
            // whatever else the server sends.
            return new Album(fixedId, slug, title, year, date, displayDate, views, venue, location,
                    tracksList.size(), tracksList);
        } catch (JSONException missingField) {
            // An album lacking a field is a failed parse, which the loader reports as ERROR.
            return null;
        } catch (Throwable thrown) {
            // Any other Throwable propagates unchanged. The leading throw only lets this
            // compile as an exit path and is never reached.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so the original object is thrown as is, and callers
        // can infer E as an unchecked type.
        throw (E) thrown;
    }
}
