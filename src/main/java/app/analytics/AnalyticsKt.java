/*
 * Sends analytics events to Firebase Analytics. Every public overload funnels into sendEvent,
 * which looks up the FirebaseAnalytics instance for the given context on each call and logs the
 * name with a bundle. Enum events are logged under their constant name, and callers that have no
 * extras get an empty Bundle.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsKt {

    public static final void logEvent(Context context, String eventName) {
        sendEvent(context, eventName, new Bundle());
    }

    /**
     * Fetches the FirebaseAnalytics instance on every call rather than caching it, so any Context
     * accepted by getInstance works here.
     */
    private static final void sendEvent(Context context, String eventName, Bundle bundle) {
        FirebaseAnalytics firebaseAnalytics;

        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public static final void logEvent(Context context, AnalyticsEvent event) {
        logEvent(context, event, new Bundle());
    }

    public static final void logEvent(Context context, AnalyticsEvent event, Bundle bundle) {
        // The enum constant's name() becomes the logged event name, so renaming an AnalyticsEvent
        // constant changes what appears in the analytics data.
        sendEvent(context, event.name(), bundle);
    }

    // Uses an empty bundle when bit 2 of the mask is set.
    public static void logEvent$default(Context context, AnalyticsEvent analyticsEvent, Bundle bundle, int mask, Object obj) {
        Bundle bundle2;

        if ((mask & 2) != 0) {
            bundle2 = new Bundle();
        } else {
            bundle2 = bundle;
        }
        logEvent(context, analyticsEvent, bundle2);
    }
}
