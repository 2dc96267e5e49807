package org.solvivia.gratefuldead.db;

import android.content.Context;
import android.text.format.DateUtils;

import app.prefs.Prefs;

public final class RecommendedRefreshPolicy {

    /**
     * Stateless because the timestamp lives in preferences, so one shared instance serves all
     * callers.
     */
    public static final RecommendedRefreshPolicy instance = new RecommendedRefreshPolicy();

    private RecommendedRefreshPolicy() {}
    
    // Stores the time the recommended albums were last fetched.
    public final void markRecommendedFetched(Context context) {
        Prefs.instance.preferences(context).edit().putLong("KEY_RECOMMENDED_MILLIS", System.currentTimeMillis()).apply();
    }

    // Stale once a day (86400000 ms) has passed since the last fetch, or if none was recorded.
    public final boolean isRecommendedStale(Context context) {
        long lastMillis = Prefs.instance.preferences(context).getLong("KEY_RECOMMENDED_MILLIS", -1L);
        // With no record the age is now + 1, which is always stale. A stored time ahead of the
        // clock gives a negative age, which counts as fresh.
        long ageMillis = System.currentTimeMillis() - lastMillis;
        return ageMillis >= DateUtils.DAY_IN_MILLIS;
    }
}
