/*
 * Builds two lookup tables when the class loads. Indexed by an enum constant's ordinal, each gives
 * a fixed case number from 1 upward, and any constant not listed keeps 0.
 */
package org.solvivia.gratefuldead.home;

import app.remote.CollectionType;
import app.remote.ResourceState;

// Maps enum ordinals to the case numbers used by switch statements.
public final class WhenMappings {
    /**
     * Sized from values(), so every ordinal is a valid index. Example: BY_YEAR maps to 3.
     */
    public static final int[] collectionTypeCases = new int[CollectionType.values().length];
    public static final int[] resourceStateCases;

    static {
        collectionTypeCases[CollectionType.RECOMMENDED.ordinal()] = 1;
        collectionTypeCases[CollectionType.MOST_POPULAR.ordinal()] = 2;
        collectionTypeCases[CollectionType.BY_YEAR.ordinal()] = 3;
        collectionTypeCases[CollectionType.FAVORITES.ordinal()] = 4;
        // Built in the static block after collectionTypeCases, which is initialised at its
        // declaration.
        resourceStateCases = new int[ResourceState.values().length];
        resourceStateCases[ResourceState.PENDING.ordinal()] = 1;
        resourceStateCases[ResourceState.ERROR.ordinal()] = 2;
        resourceStateCases[ResourceState.SUCCESS.ordinal()] = 3;
    }
}
