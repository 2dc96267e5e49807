/*
 * Callback for a tap on an album item, given its view and album.
 */
package org.solvivia.gratefuldead.home;

import android.view.View;

import app.model.Album;

public interface HomeClickListener {
    void onItemClick(final View view, final Album album);
}
