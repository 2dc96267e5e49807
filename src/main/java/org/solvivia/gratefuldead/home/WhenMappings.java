package org.solvivia.gratefuldead.home;

import app.remote.CollectionType;
import app.remote.ResourceState;

// Maps enum ordinals to the case numbers used by switch statements.
public final class WhenMappings {
    public static final int[] $SwitchMap$app$shared$core$data$AlbumCategory = new int[CollectionType.values().length];
    public static final int[] $SwitchMap$app$shared$core$data$Status;

    static {
        // Case numbers start at 1. Unlisted ordinals stay 0, which matches no case, so a new
        // constant takes the default branch.
        $SwitchMap$app$shared$core$data$AlbumCategory[CollectionType.RECOMMENDED.ordinal()] = 1;
        $SwitchMap$app$shared$core$data$AlbumCategory[CollectionType.MOST_POPULAR.ordinal()] = 2;
        $SwitchMap$app$shared$core$data$AlbumCategory[CollectionType.BY_YEAR.ordinal()] = 3;
        $SwitchMap$app$shared$core$data$AlbumCategory[CollectionType.FAVORITES.ordinal()] = 4;
        $SwitchMap$app$shared$core$data$Status = new int[ResourceState.values().length];
        $SwitchMap$app$shared$core$data$Status[ResourceState.PENDING.ordinal()] = 1;
        $SwitchMap$app$shared$core$data$Status[ResourceState.ERROR.ordinal()] = 2;
        $SwitchMap$app$shared$core$data$Status[ResourceState.SUCCESS.ordinal()] = 3;
    }
}
