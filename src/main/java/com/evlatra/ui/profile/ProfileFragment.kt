/*
 * Builds the Profile tab from the stored session and a remote config document. When the view is
 * created it fills in the name, account line and version from SessionManager and adds two fixed
 * rows. It then launches a coroutine that fetches the "profile_links" config and appends one
 * tappable row for each enabled link. The top-level JSON helpers accept several alternative key
 * names for each value, and guessIcon picks an emoji from a link's title or URL. Rows are plain
 * TextViews built by row(), and the edit-name dialog writes back to both the session and the
 * on-screen label.
 */
package com.evlatra.ui.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evlatra.app.BuildConfig
import com.evlatra.app.R
import com.evlatra.app.network.PublicConfigApi
import com.evlatra.app.network.SessionManager
import com.evlatra.ui.main.MainActivity
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each of these extensions returns the SessionManager property of the matching name unchanged.
 */
private fun SessionManager.uidCompat(): String = uid
private fun SessionManager.nameCompat(): String = name
private fun SessionManager.emailCompat(): String = email
private fun SessionManager.tokenCompat(): String = token
private fun SessionManager.planCompat(): String = plan
private fun SessionManager.deviceIdCompat(): String = deviceId
private fun SessionManager.deviceNameCompat(): String = deviceName
/**
 * Tries the keys in order and returns the first trimmed value that is present, non-null and
 * non-blank, so a blank value moves on to the next key. Example: {"title":" ","name":"Help"} with
 * keys title, name gives "Help". When no key qualifies, the fallback is returned as given,
 * untrimmed.
 */
private fun JSONObject.optStringAnyLocal(keys: Array<String>, fallback: String = ""): String { for (k in keys) { if (has(k) && !isNull(k)) { val v = optString(k, fallback).trim(); if (v.isNotBlank()) return v } } ; return fallback }
/**
 * Stops at the first present, non-null key even when its value can't be read. Booleans are used as
 * is, and numbers are true when their integer part is non-zero, so 0.5 gives false. Known words
 * map to true or false, and anything else returns the default. Example: status "hidden" gives
 * false, while status "draft" gives the default.
 */
private fun JSONObject.optBoolLocal(default: Boolean = false, vararg keys: String): Boolean { for (k in keys) { if (has(k) && !isNull(k)) { val v = opt(k); return when (v) { is Boolean -> v; is Number -> v.toInt() != 0; is String -> when (v.trim().lowercase()) { "1", "true", "yes", "on", "active", "enabled", "published" -> true; "0", "false", "no", "off", "inactive", "disabled", "hidden" -> false; else -> default }; else -> default } } } ; return default }
/**
 * Accepts the array either as a real JSON array or as a string holding one. A string that doesn't
 * parse, or any other value type, is skipped and the next key is tried.
 */
private fun JSONObject.optJSONArrayAny(vararg keys: String): JSONArray? { for (k in keys) { if (!has(k) || isNull(k)) continue; val v = opt(k); when (v) { is JSONArray -> return v; is String -> runCatching { return JSONArray(v) } } } ; return null }
/**
 * Branches are checked in order and the first match wins, so a title like "Premium WhatsApp" gets
 * the green icon. Only the WhatsApp branch looks at the URL; the others match the title
 * case-insensitively.
 */
private fun guessIcon(title: String, url: String): String { return when { title.contains("whatsapp", true) || url.contains("whatsapp", true) || url.contains("wa.me", true) -> "🟢"; title.contains("facebook", true) -> "📘"; title.contains("youtube", true) -> "▶️"; title.contains("telegram", true) -> "✈️"; title.contains("premium", true) || title.contains("payment", true) -> "👑"; else -> "🔗" } }

/**
 * The Profile tab: who is signed in, edit name, the configured links (app_config/profile_links),
 * favourites, notifications and the app version.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val session = SessionManager(requireContext())
        val tvUsername = view.findViewById<TextView>(R.id.tvUsername)
        // Falls back from the stored name to the part of the email before "@", then to "Guest"
        // when both are blank.
        tvUsername.text = session.nameCompat().ifBlank { session.emailCompat().substringBefore("@").ifBlank { "Guest" } }
        // The plan line can never be blank because of its prefix, so the filter only drops an
        // empty email. A blank plan shows as "free".
        view.findViewById<TextView>(R.id.tvInfo).text = listOf(session.emailCompat(), "Plan: " + session.planCompat().ifBlank { "free" })
            .filter { it.isNotBlank() }.joinToString("\n")
        view.findViewById<TextView>(R.id.tvVersion).text = getString(R.string.version_format, BuildConfig.VERSION_NAME)
        // The session and label are passed in so the dialog can save the name and update the
        // header in place.
        view.findViewById<View>(R.id.icEditName).setOnClickListener { editName(session, tvUsername) }

        val rows = view.findViewById<LinearLayout>(R.id.mainContentContainer)
        // The two fixed rows are added now, so configured links always appear after them.
        rows.addView(row("❤️", "My favourites") { startActivity(Intent(requireContext(), FavoritesActivity::class.java)) })
        rows.addView(row("🔔", "Notifications") { (activity as? MainActivity)?.openNotificationsScreen() })

        val tvAbout = view.findViewById<TextView>(R.id.tvAbout)
        tvAbout.text = getString(R.string.profile_about_default)
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val doc = PublicConfigApi.getAppConfig("profile_links")
            if (view.parent == null && !isAdded) return@launch
            // Missing about text falls back to the same default string that was set before the
            // fetch.
            tvAbout.text = doc.optStringAnyLocal(arrayOf("about", "aboutText", "description"), getString(R.string.profile_about_default))
            // When neither key holds an array, an empty one is used and no link rows are added.
            val links = doc.optJSONArrayAny("links", "items") ?: JSONArray()
            for (i in 0 until links.length()) {
                val link = links.optJSONObject(i) ?: continue
                // A link is shown unless a flag says otherwise: when none of the three keys is
                // present, the default of true applies.
                if (!link.optBoolLocal(true, "enabled", "active", "status")) continue
                val title = link.optStringAnyLocal(arrayOf("title", "name", "label"))
                val url = link.optStringAnyLocal(arrayOf("url", "link", "href"))
                // A link with a blank URL still gets a row; openLink reports the missing link when
                // it is tapped.
                rows.addView(row(guessIcon(title, url), title) { openLink(url) })
            }
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. A blank URL shows one toast, and any exception
     * from starting the activity, such as no app handling the link, shows another.
     */
    private fun openLink(url: String) {
        if (url.isBlank()) {
            Toast.makeText(requireContext(), R.string.link_not_available, Toast.LENGTH_SHORT).show()
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(requireContext(), R.string.link_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun editName(session: SessionManager, tvUsername: TextView) {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.enter_name_hint)
            setText(session.nameCompat())
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.edit_name_title)
            .setView(input)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The button's click listener is replaced after show() so that blank input keeps the
        // dialog open with an error, where the default handling would dismiss it. getButton
        // returns null before the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val name = input.text.toString().trim()
            if (name.isBlank()) {
                input.error = getString(R.string.enter_name_hint)
                return@setOnClickListener
            }
            // Saves to the session first, then updates the visible name, and only then closes the
            // dialog.
            session.setName(name)
            tvUsername.text = name
            dialog.dismiss()
        }
    }

    private fun row(icon: String, title: String, onClick: () -> Unit) = TextView(requireContext()).apply {
        text = "$icon  $title"
        textSize = 16f
        setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        // Converts 14dp of vertical padding to pixels: at density 2.0 this is 28px at top and
        // bottom.
        setPadding(0, (14 * resources.displayMetrics.density).toInt(), 0, (14 * resources.displayMetrics.density).toInt())
        setOnClickListener { onClick() }
    }
}
