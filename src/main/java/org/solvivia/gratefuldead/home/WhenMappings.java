package org.solvivia.gratefuldead.home;

import app.shared.core.data.AlbumCategory;
import app.shared.core.data.Status;

// Maps enum ordinals to the case numbers used by switch statements.
public final class WhenMappings {
    public static final int[] $SwitchMap$app$shared$core$data$AlbumCategory = new int[AlbumCategory.values().length];
    public static final int[] $SwitchMap$app$shared$core$data$Status;

    static {
        // Case numbers start at 1. Unlisted ordinals stay 0, which matches no case, so a new
        // constant takes the default branch.
        $SwitchMap$app$shared$core$data$AlbumCategory[AlbumCategory.RECOMMENDED.ordinal()] = 1;
        $SwitchMap$app$shared$core$data$AlbumCategory[AlbumCategory.MOST_POPULAR.ordinal()] = 2;
        $SwitchMap$app$shared$core$data$AlbumCategory[AlbumCategory.BY_YEAR.ordinal()] = 3;
        $SwitchMap$app$shared$core$data$AlbumCategory[AlbumCategory.FAVORITES.ordinal()] = 4;
        $SwitchMap$app$shared$core$data$Status = new int[Status.values().length];
        $SwitchMap$app$shared$core$data$Status[Status.PENDING.ordinal()] = 1;
        $SwitchMap$app$shared$core$data$Status[Status.ERROR.ordinal()] = 2;
        $SwitchMap$app$shared$core$data$Status[Status.SUCCESS.ordinal()] = 3;
    }
}
