/*
 * Follows one album through favouring under Robolectric. It is added from a home row's overflow
 * menu, switched off and on by the play screen's heart, shown again after returning from history,
 * and removed on the favourites screen. State is checked in the UI, by the drawable resource the
 * heart was created from. It is also checked in Room, by reading the favoured list on a background
 * thread. Each test starts with empty tables and a validated network.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.solvivia.gratefuldead.HistoryTest.await;
import static org.solvivia.gratefuldead.HistoryTest.bg;
import static org.solvivia.gratefuldead.HistoryTest.clickMenuItem;
import static org.solvivia.gratefuldead.HistoryTest.db;
import static org.solvivia.gratefuldead.HistoryTest.shownList;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.solvivia.gratefuldead.db.AlbumEntity;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.stubs.ApiServer;

/** J9: favour an album from a collection's menu, toggle it with the play screen's heart, remove it on the favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void clearDatabaseAndValidateTheNetwork() {
        bg(() -> db().clearAllTables());
        Device.online();
    }

    private static List<AlbumEntity> favoured() {
        // A one-element array carries the result out of the lambda, which cannot assign a local
        // variable.
        Object[] list = new Object[1];
        bg(() -> list[0] = db().albumDao().getFavoredList());
        @SuppressWarnings("unchecked") List<AlbumEntity> result = (List<AlbumEntity>) list[0];
        return result;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list) {
        // measure(0, 0) is UNSPECIFIED in both directions; the layout then gives the list 1000 by
        // 2000 so position 0 gets a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Null if position 0 was not laid out.
        return list.findViewHolderForAdapterPosition(0);
    }

    private static int heart(HomeActivity activity) {
        ImageView button = activity.findViewById(R.id.favorite_btn);
        // 0 when the play screen is not shown; otherwise the resource the heart's drawable came
        // from, which tells the filled heart from the outlined one.
        return button == null ? 0 : shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void albumIsFavouredFromItsMenuToggledByTheHeartAndRemovedFromFavourites() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView home = shownList(activity);
        await(() -> home.getAdapter() != null && home.getAdapter().getItemCount() > 0);
        row(home).itemView.findViewById(R.id.more_btn).performClick();
        clickMenuItem(R.id.item_favorite);
        // Read without waiting, so the toast appears as soon as the menu item is clicked.
        assertEquals(activity.getString(R.string.added_to_favorites_msg), ShadowToast.getTextOfLatestToast());
        await(() -> favoured().size() == 1);
        // Kept so the check after re-favouring can confirm the same album is stored again.
        int albumId = favoured().get(0).getAlbumId();

        // The row tap opens the play screen, whose heart starts filled because the album is
        // favoured.
        row(home).itemView.performClick();
        await(() -> heart(activity) == R.drawable.gm_favorite_white_24);
        activity.findViewById(R.id.favorite_btn).performClick();
        await(() -> heart(activity) == R.drawable.gm_favorite_border_white_24);
        // The favoured row is gone from Room by the time the outline shows.
        assertEquals(0, favoured().size());
        activity.findViewById(R.id.favorite_btn).performClick();
        await(() -> heart(activity) == R.drawable.gm_favorite_white_24);
        assertEquals(albumId, favoured().get(0).getAlbumId());

        // Back from another screen, the play screen's new view shows the stored heart again.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_history, 0);
        // A heart of 0 means the play screen's view is gone.
        await(() -> heart(activity) == 0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        await(() -> heart(activity) == R.drawable.gm_favorite_white_24);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.item_favorites, 0);
        RecyclerView list = shownList(activity);
        // Exactly one favourite, the album re-added above.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        row(list).itemView.findViewById(R.id.more_btn).performClick();
        clickMenuItem(R.id.item_remove_favorite);
        // Removing it from the row's menu empties the list shown.
        await(() -> list.getAdapter().getItemCount() == 0);
    }
}
