/*
 * Shared, stateless Volley error callback for the announcement fetch. Errors are dropped, and
 * because the fetch time is already saved, the next try waits a day.
 */
package org.solvivia.gratefuldead.home;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class MessageErrorListener implements Response.ErrorListener
{
    public static final MessageErrorListener INSTANCE;
    
    static {
        INSTANCE = new MessageErrorListener();
    }
    
    // Failed fetches are ignored.
    @Override
    public final void onErrorResponse(final VolleyError error) {
    }
}
