/*
 * Callback invoked with the album that was selected.
 */
package org.solvivia.gratefuldead.home;

import app.model.Album;

public interface HomeSelectionListener
{
    void onSelect(final Album album);
}
