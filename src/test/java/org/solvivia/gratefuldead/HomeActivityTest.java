/*
 * Launches HomeActivity and checks its first screen. The nav host is on the collection
 * destination, and the app name appears in the toolbar_title view while the Toolbar's own title
 * stays empty. The history item must also be visible in the drawer.
 */
package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solvivia.gratefuldead.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsOnTheHomeCollectionWithToolbarAndDrawer() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idle so that the start destination and the toolbar setup have been applied before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.collection_fragment,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The name is shown by toolbar_title alone, so the Toolbar's built-in title must be empty.
        assertTrue(TextUtils.isEmpty(toolbar.getTitle()));
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.item_history).isVisible());
    }
}
