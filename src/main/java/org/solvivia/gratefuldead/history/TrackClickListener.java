/*
 * Callback for a tap on a track row, given the view and its entity.
 */
package org.solvivia.gratefuldead.history;

import android.view.View;

import org.solvivia.gratefuldead.db.TrackEntity;

public interface TrackClickListener {
    void onTrackClick(View view, TrackEntity trackEntity);
}
