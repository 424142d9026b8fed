package com.evlatra.ui.drama

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlatra.app.data.model.DownloadNoticeConfig
import com.evlatra.app.databinding.ActivityDramaDetailBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DramaDetailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDramaDetailBinding
    private var dramaId = ""
    private var downloadNoticeConfig = DownloadNoticeConfig()

    // Premium dialog config loaded from Firestore: app_config/premium_notice
    private var premiumNoticeLoaded = false
    private var premiumNoticeTitle = "پریمیم پلان ضروری ہے"
    private var premiumNoticeMessage = "یہ ویڈیو صرف Premium یوزرز کے لیے ہے۔"
    private var premiumNoticeWhatsapp = ""
    private var premiumNoticeWhatsappMessage = "Assalam o Alaikum, mujhe Seljuk Play premium plan lena hai. Please details send kar dein."
    private var premiumNoticeWaText = "WhatsApp Karein"
    private var premiumNoticeCloseText = "بند کریں"

    /**
     * Checks the plans document first, under several key names. It falls back to settings/app only
     * when every plans key is blank. Returns "" if neither has a value.
     */
    private suspend fun loadSupportWhatsappFallback(): String {
        val planConfig = Api.getDataObject("firestore_get", mapOf("collection" to "app_config", "id" to "plans")) as JSONObject
        val fromPlan = planConfig.optStringAny("paymentWhatsapp", "whatsapp", "whatsappNumber", "supportWhatsapp")
        if (fromPlan.isNotBlank()) return fromPlan

        val settings = Api.getDataObject("firestore_get", mapOf("collection" to "settings", "id" to "app")) as JSONObject
        return settings.optStringAny("whatsapp", "whatsappUrl", "whatsappLink", "supportWhatsapp")
    }

    private fun loadDownloadNoticeConfig() {
        lifecycleScope.launch {
            val notice = Api.getDataObject("download_notice") as JSONObject
            downloadNoticeConfig = DownloadNoticeConfig(
                enabled = notice.optBoolAny(true, "enabled"),
                title = notice.optString("title", "Download Unavailable"),
                message = notice.optString("message", "Is episode ka download abhi available nahi hai."),
                buttonText = notice.optString("whatsappButtonText", "WhatsApp Karein"),
                whatsappNumber = notice.optString("whatsappNumber", ""),
                closeButtonText = notice.optString("closeButtonText", "Close"),
                icon = notice.optString("icon", "⬇️")
            )
        }
    }

    // Load premium notice dialog settings from Firestore app_config/premium_notice
    private fun loadPremiumNoticeConfig() {
        lifecycleScope.launch {
            try {
                val config = Api.getDataObject(
                    "firestore_get",
                    mapOf("collection" to "app_config", "id" to "premium_notice")
                ) as JSONObject

                premiumNoticeTitle = config.optString("title", premiumNoticeTitle).ifBlank { premiumNoticeTitle }
                premiumNoticeMessage = config.optString("message", premiumNoticeMessage).ifBlank { premiumNoticeMessage }
                // Accepts three key spellings in order: whatsappNumber, then whatsapp_number, then
                // whatsapp. If all are blank after trimming, the previous value stays.
                premiumNoticeWhatsapp = config.optString("whatsappNumber", "").ifBlank {
                    config.optString("whatsapp_number", "").ifBlank { config.optString("whatsapp", "") }
                }.trim().ifBlank { premiumNoticeWhatsapp }
                // The camelCase key wins. The snake_case key is read only as the fallback for it,
                // and a blank result keeps the current message.
                premiumNoticeWhatsappMessage = config.optString(
                    "whatsappMessage",
                    config.optString("whatsapp_message", premiumNoticeWhatsappMessage)
                ).ifBlank { premiumNoticeWhatsappMessage }
                premiumNoticeWaText = config.optString("whatsappButtonText", premiumNoticeWaText).ifBlank { premiumNoticeWaText }
                premiumNoticeCloseText = config.optString("closeButtonText", premiumNoticeCloseText).ifBlank { premiumNoticeCloseText }

                // When the premium notice gives no number, the number comes from the plans config,
                // then from the app settings.
                if (premiumNoticeWhatsapp.isBlank()) {
                    loadSupportWhatsappFallback().takeIf { it.isNotBlank() }?.let { premiumNoticeWhatsapp = it }
                }
            } catch (_: Exception) {
                // Runs when the main lookup throws. The support number is written only when the
                // premium number is still blank, so a number already set before the failure is
                // kept.
                loadSupportWhatsappFallback().takeIf { premiumNoticeWhatsapp.isBlank() && it.isNotBlank() }?.let { premiumNoticeWhatsapp = it }
            }
            // Set after success and after failure alike, so it marks that loading finished, not
            // that the config was found.
            premiumNoticeLoaded = true
        }
    }

    private fun showContentAndHideShimmer() {
        binding.shimmerViewContainer.stopShimmer()
        binding.shimmerViewContainer.visibility = View.GONE
        binding.mainContentContainer.visibility = View.VISIBLE
    }

    private fun loadDramaDetailInstant() {
        binding.shimmerViewContainer.startShimmer()
        binding.shimmerViewContainer.visibility = View.VISIBLE
        binding.mainContentContainer.visibility = View.GONE

        lifecycleScope.launch {
            val list = Api.getDataArray("list_dramas") as JSONArray
            // A missing id shows a toast and closes the screen, so the shimmer is never swapped
            // for content.
            val doc = list.findObjectById(dramaId)
            if (doc == null) {
                Toast.makeText(this@DramaDetailActivity, "Drama not found", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            // The content is made visible before binding, which is what replaces the shimmer shown
            // above.
            showContentAndHideShimmer()
            bindDramaDetailDoc(doc)
        }
    }

}

private fun JSONObject.optStringAny(vararg keys: String): String {
    for (k in keys) {
        // Values are trimmed, so a key holding only spaces counts as missing and the search moves
        // on to the next key.
        val v = optString(k, "").trim()
        if (v.isNotBlank()) return v
    }
    return ""
}

private fun JSONObject.optBoolAny(default: Boolean, vararg keys: String): Boolean {
    for (k in keys) {
        // The first key that is present decides the result, even if its value is not a boolean. A
        // non-boolean value yields the default rather than trying the later keys.
        if (has(k)) return optBoolean(k, default)
    }
    return default
}
