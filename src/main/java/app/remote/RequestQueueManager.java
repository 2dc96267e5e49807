package app.remote;

import android.content.Context;

import e.a.a.o;
import e.a.a.w.n;

public final class RequestQueueManager {

    private static volatile o queue;
    public static final RequestQueueManager instance;


    /**
     * Synchronized so that concurrent first calls create the queue once. It is built from the
     * application context, so it can outlive any caller.
     */
    private final synchronized o getRequestQueue(Context context) {
        if (queue != null) return queue;

        queue = n.a(context.getApplicationContext());

        return queue;
    }

    public final void enqueue(Context context, e.a.a.n<?> request) {
        getRequestQueue(context).a(request);
    }

    private RequestQueueManager() {
    }

    static {
        RequestQueueManager manager = new RequestQueueManager();
        instance = manager;
    }
}
