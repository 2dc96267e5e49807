/*
 * Holds one process-wide Volley request queue, created on the first enqueue from the application
 * context and reused for every later request.
 */
package app.remote;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public final class RequestQueueManager {

    private static volatile RequestQueue queue;
    public static final RequestQueueManager instance;


    /**
     * Synchronized on the single instance, so two first calls at the same time still build only
     * one queue.
     */
    private final synchronized RequestQueue getRequestQueue(Context context) {
        if (queue != null) return queue;

        queue = Volley.newRequestQueue(context.getApplicationContext());

        return queue;
    }

    public final void enqueue(Context context, com.android.volley.Request<?> request) {
        getRequestQueue(context).add(request);
    }

    private RequestQueueManager() {
    }

    static {
        RequestQueueManager manager = new RequestQueueManager();
        instance = manager;
    }
}
