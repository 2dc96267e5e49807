package org.solvivia.gratefuldead.home;

import app.util.f_2;

/**
 * Adapts a no-argument function to a Boolean check.
 */
public final class PredicateAdapter implements androidx.navigation.z.b.c_2 {
    private final f.q.b.a condition;

    public PredicateAdapter(f.q.b.a condition) {
        this.condition = condition;
    }

    @Override
    public final boolean a() {
        Object result = this.condition.b();
        f_2.b(result, "invoke(...)");
        // A null or non-Boolean result throws on this cast.
        return (Boolean) result;
    }
}
