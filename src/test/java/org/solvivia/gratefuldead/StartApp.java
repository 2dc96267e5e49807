/*
 * Launches the home screen against a local ApiServer on a validated network and waits until the
 * list has laid out rows. It then prints the toolbar title, the visible drawer items, the header
 * text and each row's title and subtitle. It asserts nothing, so it shows what a user would see
 * rather than checking it.
 */
package org.solvivia.gratefuldead;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.solvivia.gratefuldead.home.HomeActivity;
import org.solvivia.gratefuldead.stubs.ApiServer;

/** Starts the app as a user does and prints what the home screen shows: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ApiServer server = ApiServer.start();
        try {
            Device.online();
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            // The result of idleUntil is ignored, so a list that never fills prints no rows
            // instead of failing the run.
            Device.idleUntil(() -> list.getAdapter() != null && Device.layOut(list) > 0);
            System.out.println("Toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
            Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) System.out.println("Drawer: " + menu.getItem(i).getTitle());
            }
            System.out.println("Header: " + ((TextView) activity.findViewById(R.id.welcome_message)).getText());
            // Only rows the list has laid out as children are printed, not every item in the
            // adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row: " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.subtitle)).getText());
            }
        } finally {
            // Stopped in finally so that the server ends even when a view lookup throws.
            server.stop();
        }
    }
}
