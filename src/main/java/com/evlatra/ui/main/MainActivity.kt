/*
 * Hosts the app's five main tabs in a ViewPager2 that cannot be swiped and keeps it in step with a
 * bottom navigation bar. It also sends launch and notification intents to a tab, a drama detail
 * screen or an external link. onCreate sets the guest flag and runs the security check first; if
 * the check blocks, nothing else is set up, and onResume repeats the check. The pager callback and
 * the nav listener each update the other, and isUpdatingFromPager stops them from looping. A
 * remote announcement is fetched on first creation, and an indefinite offline hint follows the
 * current tab and connectivity.
 */
package com.evlatra.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.whenStarted
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.snackbar.Snackbar
import com.evlatra.app.R
import com.evlatra.app.databinding.ActivityMainBinding
import com.evlatra.app.network.ApiClient
import com.evlatra.app.network.PublicConfigApi
import com.evlatra.app.network.SessionManager
import com.evlatra.app.network.optBoolAny
import com.evlatra.app.network.optStringAny
import com.evlatra.app.notifications.NotificationPollService
import com.evlatra.app.notifications.NotificationPoller
import com.evlatra.app.security.SecurityGuard
import com.evlatra.ui.auth.LoginActivity
import com.evlatra.ui.downloads.DownloadsFragment
import com.evlatra.ui.drama.DramaDetailActivity
import com.evlatra.ui.home.HomeFragment
import com.evlatra.ui.movies.MoviesFragment
import com.evlatra.ui.notifications.NotificationsActivity
import com.evlatra.ui.profile.ProfileFragment
import com.evlatra.ui.series.SeriesFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set while onPageSelected pushes the pager position into bottomNav, so the item-selected
     * listener accepts that change without moving the pager again.
     */
    private var isUpdatingFromPager = false
    /**
     * At most one offline hint is kept; every path that hides it also nulls this field, so a later
     * check builds a fresh one.
     */
    private var offlineSnackbar: Snackbar? = null
    /**
     * Keeps repeated security checks from onCreate and each onResume from stacking alert dialogs;
     * it is reset as soon as a check passes.
     */
    private var securityDialogShown = false
    /**
     * Limits the announcement fetch to once per activity instance, even if the fetch fails or the
     * announcement is inactive.
     */
    private var announcementShownThisSession = false
    private var userSecurityListener: Any? = null

    /**
     * Built lazily on first adapter use, and the adapter hands out these same instances. Positions
     * 0 to 4 must match getPositionForMenuId and getMenuIdForPosition.
     */
    private val fragments: List<Fragment> by lazy {
        listOf(
            HomeFragment(),
            SeriesFragment(),
            MoviesFragment(),
            DownloadsFragment(),
            ProfileFragment()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The intent extra overrides the stored session value; the nav listener reads this static
        // flag to send guests to login instead of the profile tab.
        IS_GUEST = intent.getBooleanExtra("is_guest", SessionManager(this).isGuest())

        // When blocked, return before any tab, intent or service setup, so the activity only shows
        // the blocking alert.
        if (checkSecurityOnce()) return

        setupViewPager()
        setupBottomNav()
        handleLaunchIntent(intent)
        // Covers the tab shown at startup; later tab changes are handled by the page callback and
        // the reselect listener.
        showOfflineHintIfNeeded(binding.viewPager.currentItem)

        requestNotificationPermissionIfNeeded()
        // Start background polling service, then run a first poll immediately
        try {
            startService(Intent(this, NotificationPollService::class.java))
            // The first poll runs on a plain thread, so its work stays off the main thread; a
            // failure to start either the service or the thread is swallowed.
            Thread { NotificationPoller.poll(applicationContext) }.start()
        } catch (_: Throwable) {}

        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so the announcement is not fetched again.
        if (savedInstanceState == null) {
            checkAdminAnnouncementAndShow()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back from any other tab returns to Home first. Only on Home does the callback
                // disable itself and re-dispatch, so the default back behaviour runs.
                if (binding.viewPager.currentItem != 0) {
                    binding.viewPager.setCurrentItem(0, false)
                    binding.bottomNav.selectedItemId = R.id.nav_home
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent reads and the removeExtra calls in
        // handleLaunchIntent act on the new one.
        setIntent(intent)
        handleLaunchIntent(intent)
    }


    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasPermission) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9105)
            }
        }
    }

    private fun checkAdminAnnouncementAndShow() {
        if (announcementShownThisSession) return
        if (isFinishing || isDestroyed) return
        // A dialog already restored under this tag counts as shown.
        if (supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null) return

        // The flag is set before the request, so a second call made while the fetch is in flight
        // returns at the first guard.
        announcementShownThisSession = true
        CoroutineScope(Dispatchers.Main).launch {
            val doc = try {
                PublicConfigApi.getAppConfig("announcement")
            } catch (_: Exception) {
                return@launch
            }

            // Checked again after the suspending fetch, because the activity may have finished, or
            // a dialog may have been added, while the request ran.
            if (isFinishing || isDestroyed) return@launch
            if (supportFragmentManager.findFragmentByTag("AnnouncementDialog") != null) return@launch

            // Several key spellings are tried for the on switch, with false passed as the
            // fallback, so a document without any of them shows nothing.
            val isActive = optBoolAny(
                doc,
                false,
                "is_active",
                "isActive",
                "enabled",
                "active",
                "announcement_enabled",
                "notice_enabled",
                "show_announcement",
                "show",
                "status"
            )
            if (!isActive) return@launch

            val title = optStringAny(doc, arrayOf("title", "notice_title", "announcement_title"))
            val message = optStringAny(
                doc,
                arrayOf(
                    "message",
                    "body",
                    "description",
                    "notice_message",
                    "announcement_message",
                    "whatsapp_message"
                )
            )
            // Both button labels fall back to the literal texts given here when none of their keys
            // yields a value.
            val primary = optStringAny(
                doc,
                arrayOf("close_button_text", "closeText", "close_text", "close_button"),
                "CLOSE"
            )
            val bottom = optStringAny(
                doc,
                arrayOf("action_button_text", "actionText", "whatsapp_button_text", "button_text"),
                "JOIN WHATSAPP"
            )
            val actionUrl = optStringAny(
                doc,
                arrayOf(
                    "action_link",
                    "actionUrl",
                    "action_url",
                    "whatsapp_link",
                    "whatsappUrl",
                    "whatsapp_url"
                )
            )
            // The fallback here is whether a link was found, so a link on its own enables the
            // action button unless one of these flag keys says otherwise.
            val showWhatsappBtn = optBoolAny(
                doc,
                actionUrl.isNotBlank(),
                "action_enabled",
                "actionEnabled",
                "whatsapp_enabled",
                "button_enabled",
                "show_action_button"
            )

            // An active announcement with no title, message or link is dropped instead of being
            // shown as an empty dialog.
            if (title.isBlank() && message.isBlank() && actionUrl.isBlank()) return@launch

            // If the user left meanwhile, the dialog waits until the activity is started again:
            // a commit after the state is saved throws.
            lifecycle.whenStarted {
                AnnouncementDialog.newInstance(
                    title = title,
                    message = message,
                    closeText = primary,
                    actionText = bottom,
                    actionLink = actionUrl,
                    actionEnabled = showWhatsappBtn
                ).show(supportFragmentManager, "AnnouncementDialog")
            }
        }
    }



    private fun startUserSecurityWatcher() {
    }

    private fun logoutToLogin(message: String) {
        userSecurityListener = null
        SessionManager(this).clear()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        val i = Intent(this, LoginActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
        finish()
    }

    /**
     * Returns true when the guard blocks, which tells onCreate and onResume to stop their own
     * work. A passing check re-arms the alert for any later block.
     */
    private fun checkSecurityOnce(): Boolean {
        val result = SecurityGuard.inspect(this, false)

        if (!result.blocked) {
            securityDialogShown = false
            return false
        }

        // The offline hint is dismissed so it does not stay on screen beside the blocking alert.
        offlineSnackbar?.dismiss()
        offlineSnackbar = null

        if (!securityDialogShown) {
            securityDialogShown = true
            showSecurityAlert(result.reasons)
        }

        return true
    }

    private fun showSecurityAlert(reasons: List<String>) {
        val message = buildString {
            append("Security issue detected.\n\n")
            // distinct() drops repeated reasons, so two identical reasons produce a single bullet.
            reasons.distinct().forEach { append("• ").append(it).append("\n") }
            append("\nPlease close the capture / MITM tool and open the app again.")
        }

        // The dialog cannot be cancelled, so back presses and outside taps do not dismiss it. Its
        // only button calls finishAffinity, which closes this activity and those below it in the
        // task with the same affinity.
        AlertDialog.Builder(this)
            .setTitle("Security Blocked")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Close App") { _, _ -> finishAffinity() }
            .show()
    }

    private fun setupViewPager() {
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size
            override fun createFragment(position: Int): Fragment = fragments[position]
        }

        // With swiping off, tabs change only through the bottom bar, the back callback or code. A
        // limit of 1 keeps the page on each side of the current one created.
        binding.viewPager.isUserInputEnabled = false
        binding.viewPager.offscreenPageLimit = 1

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                isUpdatingFromPager = true
                binding.bottomNav.selectedItemId = getMenuIdForPosition(position)
                isUpdatingFromPager = false
                // Every page change re-evaluates the offline hint for the new tab.
                showOfflineHintIfNeeded(position)
            }
        })
    }

    private fun setupBottomNav() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            if (item.itemId == R.id.nav_profile && IS_GUEST) {
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnItemSelectedListener false
            }
            // This selection came from onPageSelected, so accept it without touching the pager.
            if (isUpdatingFromPager) return@setOnItemSelectedListener true

            val position = getPositionForMenuId(item.itemId)
            if (position != -1) {
                if (binding.viewPager.currentItem != position) {
                    binding.viewPager.setCurrentItem(position, false)
                }
            }
            true
        }

        // Tapping the current item again re-syncs the pager if needed and rechecks the hint. An
        // unknown id gives -1, and showOfflineHintIfNeeded treats -1 like an offline tab and hides
        // the hint.
        binding.bottomNav.setOnItemReselectedListener { item ->
            val position = getPositionForMenuId(item.itemId)
            if (position != -1) {
                if (binding.viewPager.currentItem != position) {
                    binding.viewPager.setCurrentItem(position, false)
                }
            }
            showOfflineHintIfNeeded(position)
        }
    }

    private fun getPositionForMenuId(itemId: Int): Int {
        return when (itemId) {
            R.id.nav_home -> 0
            R.id.nav_series -> 1
            R.id.nav_movies -> 2
            R.id.nav_downloads -> 3
            R.id.nav_profile -> 4
            else -> -1
        }
    }

    /**
     * Unknown positions map to Home, whereas the reverse lookup returns -1 for unknown ids.
     */
    private fun getMenuIdForPosition(position: Int): Int {
        return when (position) {
            0 -> R.id.nav_home
            1 -> R.id.nav_series
            2 -> R.id.nav_movies
            3 -> R.id.nav_downloads
            4 -> R.id.nav_profile
            else -> R.id.nav_home
        }
    }


    private fun handleLaunchIntent(intent: Intent?) {
        // Each extra is removed after it is handled, so the same intent does not repeat its action
        // when it is handled again.
        if (intent?.getBooleanExtra("openDownloads", false) == true) {
            openDownloadsTab()
            intent.removeExtra("openDownloads")
        }

        if (intent?.getBooleanExtra("from_notification", false) == true) {
            val dramaId = intent.getStringExtra("dramaId").orEmpty()
            val episodeId = intent.getStringExtra("episodeId").orEmpty()
            val url = intent.getStringExtra("url").orEmpty()
            intent.removeExtra("from_notification")

            // Order of precedence: a drama id plus an episode id opens the episode, a drama id
            // alone opens the drama, otherwise a URL is opened; with none of them nothing happens.
            // Only episodeId is passed on, and the drama id only selects the branch.
            when {
                dramaId.isNotBlank() && episodeId.isNotBlank() -> openEpisodeNotification(episodeId)
                    dramaId.isNotBlank() -> openDramaNotification(dramaId)
                    url.isNotBlank() -> openUrlNotification(url)
            }
        }
    }


    fun openNotificationsScreen() {
        try {
            startActivity(Intent(this, NotificationsActivity::class.java))
        } catch (e: Exception) {
            Toast.makeText(this, "Open failed: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }


    private fun openHomeTab() {
        // Posted so the switch runs on a later main-thread pass. Setting selectedItemId then fires
        // the nav listener, which finds the pager already on the tab.
        binding.viewPager.post {
            binding.viewPager.setCurrentItem(0, false)
            binding.bottomNav.selectedItemId = R.id.nav_home
        }
    }

    fun openHomeFromDownloads() {
        openHomeTab()
    }

    private fun openDramaNotification(dramaId: String) {
        if (dramaId.isBlank()) { openHomeTab(); return }
        startActivity(Intent(this, DramaDetailActivity::class.java).putExtra("dramaId", dramaId))
    }

    private fun openEpisodeNotification(target: String) {
        if (target.isBlank()) { openHomeTab(); return }

        // A compact target of the form drama|season|episode opens directly. For example, "d42|2|x"
        // gives season 2 and episode 1, because a number that does not parse falls back to 1.
        // Fewer than three parts, or a blank drama id, falls through to the lookup below.
        val compact = target.split('|')
        if (compact.size >= 3) {
            val dramaId = compact[0].trim()
            val season = compact[1].trim().toIntOrNull() ?: 1
            val episode = compact[2].trim().toIntOrNull() ?: 1
            if (dramaId.isNotBlank()) {
                startActivity(
                    Intent(this, DramaDetailActivity::class.java)
                        .putExtra("dramaId", dramaId)
                        .putExtra("targetSeason", season)
                        .putExtra("targetEpisode", episode)
                )
                return
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            // Otherwise the whole episode list is fetched and searched for a matching id or
            // episodeId; a failed request gives null, and the user is sent Home.
            val arr = try { ApiClient.arrayFrom(ApiClient.get("list_episodes")) } catch (_: Exception) { null }
            if (arr == null) {
                Toast.makeText(this@MainActivity, "Could not open episode", Toast.LENGTH_SHORT).show()
                openHomeTab(); return@launch
            }
            var dramaId = ""; var season = 1; var episode = 1
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                if (e.optString("id") == target || e.optString("episodeId") == target) {
                    // The second key of each pair is used only when the first key is missing from
                    // the record.
                    dramaId = e.optString("dramaId", e.optString("drama_id"))
                    season = e.optInt("season", 1)
                    episode = e.optInt("number", e.optInt("episodeNumber", 1))
                    break
                }
            }
            // No matching record leaves dramaId empty, so the user gets a toast and is sent Home.
            if (dramaId.isBlank()) { Toast.makeText(this@MainActivity, "Episode not found", Toast.LENGTH_SHORT).show(); openHomeTab(); return@launch }
            startActivity(
                Intent(this@MainActivity, DramaDetailActivity::class.java)
                    .putExtra("dramaId", dramaId)
                    .putExtra("targetSeason", season)
                    .putExtra("targetEpisode", episode)
            )
        }
    }

    private fun openUrlNotification(url: String) {
        if (url.isBlank()) { openHomeTab(); return }
        // Any failure to start the view intent, such as no app handling the URI, shows a toast and
        // falls back to Home.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Throwable) {
            Toast.makeText(this, "Link could not be opened", Toast.LENGTH_SHORT).show(); openHomeTab()
        }
    }

    private fun openDownloadsTab() {
        binding.viewPager.post {
            // Index 3 is DownloadsFragment in fragments.
            binding.viewPager.setCurrentItem(3, false)
            binding.bottomNav.selectedItemId = R.id.nav_downloads
        }
    }

    private fun isInternetAvailable(): Boolean {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Both INTERNET and VALIDATED are required, so a network that is connected but has not
            // passed the system's connectivity check counts as offline. Any exception also reports
            // offline.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (_: Exception) {
            false
        }
    }

    private fun showOfflineHintIfNeeded(position: Int) {
        // Home, Series aur Movies tabs ke liye offline hint show karo.
        val onlinePositions = setOf(0, 1, 2)

        // Only positions 0 to 2 need the network, so any other position, including -1, hides the
        // hint.
        if (position !in onlinePositions) {
            offlineSnackbar?.dismiss()
            offlineSnackbar = null
            return
        }

        if (isInternetAvailable()) {
            offlineSnackbar?.dismiss()
            offlineSnackbar = null
            return
        }

        // Does not stack a second snackbar while one is already visible.
        if (offlineSnackbar?.isShown == true) return

        // Indefinite, so it stays until the OK action, a move to another tab, connectivity found
        // on a later check, a security block or onDestroy.
        offlineSnackbar = Snackbar.make(
            binding.root,
            "Internet off hai. Online dramas dekhne ke liye internet on karein.",
            Snackbar.LENGTH_INDEFINITE
        ).setAction("OK") { }
            .also { it.show() }
    }

    override fun onResume() {
        super.onResume()
        if (!this::binding.isInitialized) return
        // Rechecked on every resume, so conditions that appear while the app is in the background
        // block it on return.
        if (checkSecurityOnce()) return
        showOfflineHintIfNeeded(binding.viewPager.currentItem)
    }

    override fun onDestroy() {
        userSecurityListener = null
        // Dismisses the indefinite hint so it does not outlive the activity.
        offlineSnackbar?.dismiss()
        offlineSnackbar = null
        super.onDestroy()
    }

    companion object {
        /**
         * Process-wide static that each MainActivity's onCreate overwrites; the value stays until
         * the next onCreate sets it again.
         */
        var IS_GUEST: Boolean = false
    }
}
