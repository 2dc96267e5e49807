/*
 * Reports whether the device has a usable connection, and picks the platform API by SDK level.
 * Before M it asks the active NetworkInfo. From M on, the active network must report both the
 * internet and the validated capability. A missing network or missing capabilities gives false.
 */
package app.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * indicates if we have Network Connectivity
 *
 * @return Boolean true if there is network connectivity
 */
val Context.isNetworkConnected: Boolean get() {
    // getSystemService returns Any?, which is why both branches below cast the result.
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE)

    // Robolectric tests on M or later take the else branch, which is why Device.online adds both
    // the internet and the validated capability.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // for SDK < 23 (< Marshmallow) use the deprecated method
        @Suppress("DEPRECATION")
        connectivityManager.let {
            // Before M, this checks only that the active network reports connected.
            val nwInfo = (it as ConnectivityManager).activeNetworkInfo
            // A null NetworkInfo, meaning there is no active network, counts as not connected.
            nwInfo?.isConnected ?: false
        }
    } else {
        // Post Marshmallow way of getting network status info
        connectivityManager.let {
            // A nullable cast means a missing service yields false instead of throwing.
            val manager = it as ConnectivityManager?
            manager?.let { managerNonNull ->
                val networkCapabilities = managerNonNull.getNetworkCapabilities(managerNonNull.activeNetwork)
                // Both capabilities are required, so a connected but unvalidated network reports
                // false. No active network gives null capabilities, which also yields false.
                networkCapabilities?.let { networkCapabilitiesNonNull ->
                    networkCapabilitiesNonNull.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilitiesNonNull.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } ?: false
            } ?: false
        }
    }
}
