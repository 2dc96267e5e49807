/*
 * Keeps the rating prompt's history in shared preferences and decides from it whether to prompt
 * again. The record and set methods write keys that shouldShowRating reads back, so the key names
 * must match on both sides. Showing the prompt resets the track count that gates the next one.
 * openStore opens the app's store listing.
 */
package app.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.prefs.Prefs;

public final class RatingPreferences {

    public final void recordRatingShown(Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);
        prefs.edit().putLong("KEY_RATING_FRAGMENT_LAST_SHOWN_MILLIS",
                System.currentTimeMillis()).apply();
        // Resetting here means the next prompt again needs three completed tracks, counted by
        // incrementTracksCompleted.
        prefs.edit().putInt("KEY_NUM_TRACKS_COMPLETED", 0).apply();
    }

    public final void recordRemindLater(Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);
        prefs.edit().putLong("KEY_REMIND_ME_LATER_MILLIS",
                System.currentTimeMillis()).apply();
    }

    public final void recordReviewNowClicked(Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);
        prefs.edit().putBoolean("KEY_REVIEW_NOW_CLICKED", true).apply();
    }

    public final void setCurrentRating(int rating, Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);
        prefs.edit().putInt("KEY_CURRENT_RATING", rating).apply();
    }

    public final void incrementTracksCompleted(Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);
        // A missing key reads as 0, so the first completed track stores 1.
        final int current = prefs.getInt("KEY_NUM_TRACKS_COMPLETED", 0);
        prefs.edit().putInt("KEY_NUM_TRACKS_COMPLETED", current + 1).apply();
    }

    public final boolean shouldShowRating(Context context) {
        SharedPreferences prefs = Prefs.instance.preferences(context);

        if (prefs.getBoolean("KEY_REVIEW_NOW_CLICKED", false) ||
                prefs.getInt("KEY_CURRENT_RATING", 0) != 0) {
            return false; // Already rated or clicked a star
        }

        if (prefs.getInt("KEY_NUM_TRACKS_COMPLETED", 0) < 3) {
            return false; // Not enough tracks played
        }

        final long ratingLastShownMillis = prefs.getLong(
                "KEY_RATING_FRAGMENT_LAST_SHOWN_MILLIS", -1);
        final long ratingRemindLaterMillis = prefs.getLong(
                "KEY_REMIND_ME_LATER_MILLIS", -1);
        // The -1 defaults stand for a prompt never shown and never deferred: max(-1, -1) is -1, so
        // now minus -1 passes the limit and the prompt is due once enough tracks are done. A
        // remind-later tap newer than the last showing moves the window to start from that tap.
        // The limit 432000000 ms is 5 × 86,400,000 ms.
        final long mostRecentPrompt = Math.max(ratingLastShownMillis, ratingRemindLaterMillis);

        // Five days since the last prompt
        final boolean promptPerioudHasPassed = System.currentTimeMillis() - mostRecentPrompt >
                432000000;
        return promptPerioudHasPassed;
    }

    public final void openStore(Context context) {
        final Uri googlePlayUri = Uri.parse("market://details?id=com.example.app");

        // The market: scheme is tried first. If no activity can handle it, startActivity throws
        // ActivityNotFoundException and the same listing opens as a web page instead.
        try {
            final Intent storeIntent = new Intent(Intent.ACTION_VIEW, googlePlayUri);
            context.startActivity(storeIntent);
        } catch (ActivityNotFoundException failure) {
            // No store is installed on the device.
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.example.app"));
            context.startActivity(webIntent);
        }
    }

    private RatingPreferences() {
    }

    public static final RatingPreferences instance = new RatingPreferences();
}
