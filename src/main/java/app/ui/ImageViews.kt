/*
 * Adds a one-call way to show a drawable resource on an ImageView and animate it.
 */
package app.ui

import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Shows the drawable and starts it when it is an animation.
 */
fun ImageView.start(@DrawableRes drawableId: Int) {
    // drawable is read back after setImageResource, so the as? cast tests the new resource; a
    // drawable that is not an animation gives null and nothing starts.
    setImageResource(drawableId)
    (drawable as? AnimationDrawable)?.start()
}
