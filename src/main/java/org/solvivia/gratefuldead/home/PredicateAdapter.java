/*
 * Adapts a Kotlin no-argument function into the navigate-up listener of AppBarConfiguration, so
 * the function's Boolean result decides whether up navigation is handled.
 */
package org.solvivia.gratefuldead.home;

import kotlin.jvm.internal.Intrinsics;

public final class PredicateAdapter implements androidx.navigation.ui.AppBarConfiguration.OnNavigateUpListener {
    private final kotlin.jvm.functions.Function0 condition;

    public PredicateAdapter(kotlin.jvm.functions.Function0 condition) {
        this.condition = condition;
    }

    @Override
    public final boolean onNavigateUp() {
        // Calls the function on every up press, so the answer can change between presses.
        Object result = this.condition.invoke();
        Intrinsics.checkNotNullExpressionValue(result, "invoke(...)");
        // A result that is not a Boolean fails with a ClassCastException here.
        return (Boolean) result;
    }
}
