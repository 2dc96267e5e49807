package org.solvivia.gratefuldead.home;

import e.a.a.p;
import e.a.a.u;

/**
 * Shared stateless instance. Failures wait for the next daily window.
 */
final class MessageErrorListener implements p.a
{
    public static final MessageErrorListener INSTANCE;
    
    static {
        INSTANCE = new MessageErrorListener();
    }
    
    // Failed fetches are ignored.
    @Override
    public final void a(final u error) {
    }
}
