/*
 * Hosts the main screen: a drawer, a toolbar and a NavHostFragment whose controller handles drawer
 * picks and incoming intents. onCreate must find the views and the navController before
 * navigateToMenuItem or openDestination run, because both use the lateinit navController.
 * navigateToMenuItem either navigates to a fragment, sometimes passing a collection type name in
 * the arguments, or starts an outside action, and most branches log an analytics event. The play
 * screen opens through openPlayFragment, which uses the album loaded in PlayService when none is
 * given. Remote config is fetched at start and may open an announcement, and database trims run in
 * the background on stop.
 */
package org.solvivia.gratefuldead.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ShareActionProvider
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsKt.logEvent
import app.remote.CollectionType
import app.rating.RatingPreferences
import app.rating.ReviewDialogFragment
import app.util.LogUtils
import app.util.SupportLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.solvivia.gratefuldead.R
import org.solvivia.gratefuldead.db.AppDatabase
import org.solvivia.gratefuldead.playback.PlayService

class HomeActivity : AppCompatActivity() {
    private lateinit var navController: NavController

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var toolbar: Toolbar

    private lateinit var remoteConfig: FirebaseRemoteConfig
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var shareActionProvider: ShareActionProvider


    companion object {
        /**
         * openPlayFragment writes the play fragment's argument Bundle under these same album and
         * auto-play keys.
         */
        private const val EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID"
        private const val EXTRA_AUTO_PLAY = "EXTRA_AUTO_PLAY"
        private const val EXTRA_DESTINATION_ID = "EXTRA_DESTINATION_ID"
        private const val EXTRA_NAVIGATION_MENU_ITEM = "EXTRA_NAVIGATION_MENU_ITEM"

        /**
         * This is the argument key holding a CollectionType name for collection_fragment, and it
         * is also used in the home analytics bundle.
         */
        const val EXTRA_MOST_POPULAR = "EXTRA_MOST_POPULAR"

        /**
         * JvmOverloads lets Java callers leave out albumId and autoPlay. An albumId of -1 means no
         * album is given.
         */
        @JvmOverloads
        fun createIntent(context: Context, destinationId: Int, albumId: Int = -1, autoPlay: Boolean = false): Intent {
            val intent = Intent(context, HomeActivity::class.java)

            intent.putExtra(EXTRA_DESTINATION_ID, destinationId)
            intent.putExtra(EXTRA_ALBUM_ID, albumId)
            intent.putExtra(EXTRA_AUTO_PLAY, autoPlay)

            return intent
        }
    }

    /**
     * The same plain-text ACTION_SEND intent serves both the drawer's chooser and the toolbar's
     * share provider.
     */
    private fun createShareIntent(): Intent {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} (Android App)")
        sendIntent.putExtra(
            Intent.EXTRA_TEXT,
            "${getString(R.string.share_body)}: https://play.google.com/store/apps/details?id=org.solvivia.gratefuldead"
        )

        return sendIntent
    }

    /**
     * An id of -1 or any unmatched id falls through the when and does nothing, so an intent
     * without the menu item extra changes nothing.
     */
    private fun navigateToMenuItem(item: Int) {
        when (item) {
            // This branch returns before logging anything, and donate logs nothing either.
            R.id.item_play_store -> {
                RatingPreferences.instance.openStore(this)
                return
            }
            R.id.item_share -> {
                startActivity(
                    Intent.createChooser(
                        createShareIntent(), "${getString(R.string.share_app)}: ${getString(R.string.app_name)}"
                    )
                )
                logEvent(this, AnalyticsEvent.DRAWER_MENU_SHARE)
            }

            R.id.item_play_now -> {
                openPlayFragment()
                logEvent(this, AnalyticsEvent.DRAWER_MENU_NOW_PLAYING)
            }

            // Home navigates without arguments, and the RECOMMENDED name goes only into the
            // analytics bundle.
            R.id.item_home -> {
                navController.navigate(R.id.collection_fragment)

                logEvent(
                    this,
                    AnalyticsEvent.DRAWER_MENU_HOME,
                    Bundle().apply { putString(EXTRA_MOST_POPULAR, CollectionType.RECOMMENDED.name) }
                )
            }
            R.id.item_view_by_year -> {
                navController.navigate(R.id.years_fragment)

                logEvent(this, AnalyticsEvent.DRAWER_MENU_VIEW_BY_YEAR)
            }
            R.id.item_most_popular -> {
                // Most popular and favorites share collection_fragment and differ only in the
                // CollectionType name passed under EXTRA_MOST_POPULAR.
                navController.navigate(
                    R.id.collection_fragment,
                    Bundle().apply { putString(EXTRA_MOST_POPULAR, CollectionType.MOST_POPULAR.name) }
                )
                logEvent(this, AnalyticsEvent.DRAWER_MENU_MOST_POPULAR)
            }
            R.id.item_favorites -> {
                navController.navigate(
                    R.id.collection_fragment,
                    Bundle().apply { putString(EXTRA_MOST_POPULAR, CollectionType.FAVORITES.name) }
                )
                logEvent(this, AnalyticsEvent.DRAWER_MENU_FAVORITES)
            }
            R.id.item_history -> {
                navController.navigate(R.id.history_fragment)
                logEvent(this, AnalyticsEvent.DRAWER_MENU_HISTORY)
            }

            R.id.item_feedback -> {
                SupportLinks.feedback(this)
                logEvent(this, AnalyticsEvent.DRAWER_MENU_FEEDBACK)
            }
            R.id.item_donate -> {
                SupportLinks.donate(this)
            }
        }
    }

    /**
     * openPlayFragment(42) opens album 42. openPlayFragment() with nothing loaded keeps id at -1
     * and does not navigate. With ignoreCurrent set, it navigates with album -1 without consulting
     * the player.
     */
    private fun openPlayFragment(albumId: Int = -1, autoPlay: Boolean = false, ignoreCurrent: Boolean = false) {
        var id = if (ignoreCurrent) -1 else albumId
        // Without an explicit album, fall back to the one currently loaded in the player
        if (!ignoreCurrent && id == -1) {
            // The value is null when nothing is loaded, giving -1.
            id = PlayService.getCurrentAlbumLiveData().value?.fixedId ?: -1
        }

        if (ignoreCurrent || id != -1) {
            navController.navigate(
                R.id.play_fragment,
                Bundle().apply {
                    putInt(EXTRA_ALBUM_ID, id)
                    putBoolean(EXTRA_AUTO_PLAY, autoPlay)
                }
            )
        }
    }

    /**
     * Opens the play screen that an intent from createIntent names, as the notification's tap does.
     */
    private fun openDestination(intent: Intent) {
        // Only the play_fragment destination is handled, and any other destination id in the
        // intent is ignored.
        if (intent.getIntExtra(EXTRA_DESTINATION_ID, -1) == R.id.play_fragment) {
            openPlayFragment(intent.getIntExtra(EXTRA_ALBUM_ID, -1), intent.getBooleanExtra(EXTRA_AUTO_PLAY, false))
        }
    }

    private fun fetchRemoteConfig() {
        remoteConfig = Firebase.remoteConfig

        // The defaults from the XML resource give the keys values when the fetch fails or has not
        // yet activated anything.
        remoteConfig.setDefaultsAsync(R.xml.default_remote_config)

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    logEvent(this, AnalyticsEvent.REMOTE_CONFIG_FETCH_SUCCESS)

                    val updated = task.result
                    LogUtils.log("Config params updated: $updated")
                } else {
                    logEvent(this, AnalyticsEvent.REMOTE_CONFIG_FETCH_ERROR)
                    task.exception
                }

                // The announcement is read after either outcome, so on a failed fetch it comes
                // from the defaults or from earlier activated values.
                val message = remoteConfig.getString("announcement_message")

                // An announcement appears only when the flag is true and the message is neither
                // blank nor the literal text "null".
                if (remoteConfig.getBoolean("show_announcement") && message.isNotBlank() && message != "null") {
                    startActivity(MessageActivity.createIntent(this@HomeActivity, message))
                }
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        val playNowItem = navigationView.menu.findItem(R.id.item_play_now)
        val player = PlayService.getPlayer()
        // The "play now" item stays visible only while a player exists and is paused or stopped.
        playNowItem.isVisible = player != null && !player.isPlaying

        // Navigating up with the drawer layout opens the drawer at top-level destinations.
        // Otherwise it pops the back stack and falls back to the superclass when the controller
        // cannot go up.
        return navController.navigateUp(
            drawerLayout
        ) || super.onSupportNavigateUp()
    }

    fun showRatingDialog() {
        if (RatingPreferences.instance.shouldShowRating(this)) ReviewDialogFragment.show(this)
    }

    override fun onBackPressed() {
        if (drawerLayout.isOpen) {
            drawerLayout.close()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        fetchRemoteConfig()

        drawerLayout = findViewById(R.id.drawer_layout)
        navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        navigationView = findViewById(R.id.nav_view)
        toolbar = findViewById(R.id.toolbar)

        // Passing the graph makes its start destination the top level, where the toolbar shows the
        // drawer icon. The trailing lambda is the navigate-up fallback, and it reports every case
        // as unhandled.
        appBarConfiguration = AppBarConfiguration(navController.graph, drawerLayout) { false }

        toolbar.setupWithNavController(navController, appBarConfiguration)
        // The toolbar becomes the support action bar, but its title is hidden.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        navigationView.setupWithNavController(navController)

        // This listener replaces the one installed by setupWithNavController, so every drawer pick
        // goes through navigateToMenuItem. Returning true marks the item as selected.
        navigationView.setNavigationItemSelectedListener {
            navigateToMenuItem(it.itemId)
            drawerLayout.close()

            true
        }

        // The menu item runs before the destination, so when an intent carries both, the play
        // screen ends up on top.
        navigateToMenuItem(intent.getIntExtra(EXTRA_NAVIGATION_MENU_ITEM, -1))
        openDestination(intent)
        logEvent(this, "app_open")

        MessageActivity.show(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_right_menu, menu)
        // The cast requires the menu_share item in top_right_menu to declare a
        // ShareActionProvider.
        shareActionProvider = MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_share)) as ShareActionProvider

        return true
    }

    /**
     * The same routing as in onCreate runs on the newly delivered intent, without analytics or the
     * message check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        navigateToMenuItem(intent.getIntExtra(EXTRA_NAVIGATION_MENU_ITEM, -1))
        openDestination(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.menu_share -> {
            // The share intent is attached only when the item is selected, so the provider has
            // none before the first selection.
            shareActionProvider.setShareIntent(createShareIntent())

            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()

        // The IO dispatcher keeps the trims off the main thread, and GlobalScope lets them finish
        // after the activity has stopped.
        GlobalScope.launch(Dispatchers.IO) {
            AppDatabase.getDatabase(applicationContext).trackDao().trimToLimit()
            AppDatabase.getDatabase(applicationContext).albumDao().trimFavored()
        }
    }
}
