/*
 * Shows short toast messages on the current screen. An error does not open a new screen; it is
 * only a toast over the one already shown.
 */
package app.navigation

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object Navigator {
    /**
     * Errors are shown as a message over the current screen.
     */
    @JvmStatic
    fun navigateToError(context: Context, @StringRes messageId: Int) = showToast(context, messageId)

    /**
     * JvmOverloads gives Java callers a two-argument form that uses LENGTH_SHORT.
     */
    @JvmStatic
    @JvmOverloads
    fun showToast(context: Context, @StringRes messageId: Int, duration: Int = Toast.LENGTH_SHORT) =
        Toast.makeText(context, messageId, duration).show()
}
