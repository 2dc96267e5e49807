/*
 * Test helpers shared by the Robolectric tests. online gives the active network internet and
 * validated capabilities, which isNetworkConnected requires from M on. idleUntil pumps the main
 * looper and sleeps between checks so that background work can post its results. layOut forces a
 * RecyclerView to create its rows.
 */
package org.solvivia.gratefuldead;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Test device set-up: a validated internet connection as on a phone, and waiting for the app. */
public final class Device {
    private Device() {}

    public static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to whichever network is active, so
        // getNetworkCapabilities(activeNetwork) finds them.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (at most ~10 s); returns whether it did. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 500 passes with 20 ms sleeps give the ceiling of about 10 s, not counting the time idle
        // takes.
        for (int i = 0; i < 500; i++) {
            // idle runs everything queued on the main looper, such as LiveData values posted from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes after idling, so even a condition that is already true costs one
            // pass, which is why callers use idleUntil(() -> true) to let the UI settle.
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // idleUntil declares no checked exceptions, so the interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Lays the list out on a phone-sized screen so that it creates its rows; returns the row count. */
    public static int layOut(RecyclerView list) {
        // EXACTLY specs of 1080 by 1920 give the list a fixed size; the measure and layout pass is
        // what makes the RecyclerView create its child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The count covers the rows laid out, not the adapter's item count, so a long list reports
        // only the rows that fit.
        return list.getChildCount();
    }
}
