/*
 * Writes debug-level log lines under one fixed tag.
 */
package app.util

import android.util.Log

object LogUtils {
    @JvmStatic
    fun log(message: String) {
        Log.d("GratefulDead", message)
    }
}
