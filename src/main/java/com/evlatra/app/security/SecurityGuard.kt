package com.evlatra.app.security

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.provider.Settings
import com.evlatra.app.BuildConfig
import java.io.File
import java.security.MessageDigest

/**
 * Looks at the device once per call and names what it finds; the callers block on any reason.
 * Each check is one plain reading and a failing reading counts as nothing found.
 */
object SecurityGuard {

    data class Result(val blocked: Boolean, val reasons: List<String>)

    fun inspect(context: Context, strict: Boolean): Result {
        val reasons = mutableListOf<String>()
        fun check(code: String, test: () -> Boolean) {
            if (runCatching(test).getOrDefault(false)) reasons.add(code)
        }
        check("vpn_or_proxy_active") {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true ||
                cm.getLinkProperties(network)?.httpProxy != null
        }
        check("proxy_flag") {
            !System.getProperty("http.proxyHost").isNullOrBlank() ||
                !Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY).isNullOrBlank()
        }
        check("root_detected") {
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su").any { File(it).exists() }
        }
        check("test_keys") { Build.TAGS?.contains("test-keys") == true }
        check("debugger_attached") { Debug.isDebuggerConnected() }
        check("frida_detected") {
            File("/proc/self/maps").takeIf { it.canRead() }?.readText()?.contains("frida", ignoreCase = true) == true ||
                File("/data/local/tmp/frida-server").exists()
        }
        check("xposed_detected") {
            runCatching { Class.forName("de.robv.android.xposed.XposedBridge") }.isSuccess
        }
        check("magisk_no_api") {
            listOf("/sbin/.magisk", "/data/adb/magisk", "/cache/.disable_magisk").any { File(it).exists() }
        }
        if (strict) check("emulator_strict") {
            Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
                Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.contains("sdk_gphone")
        }
        check("suspicious_environment") { File("/system/app/Superuser.apk").exists() }
        check("developer_options_enabled") {
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        }
        check("usb_debugging_enabled") {
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        }
        check("pin_mismatch") {
            val trusted = BuildConfig.TRUSTED_SIGNER_SHA256.replace(":", "").lowercase()
            trusted.isNotBlank() && signerSha256(context).none { it == trusted }
        }
        return Result(reasons.isNotEmpty(), reasons)
    }

    @Suppress("DEPRECATION")
    private fun signerSha256(context: Context): List<String> {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        return info.signatures.orEmpty().map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
