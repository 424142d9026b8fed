/*
 * Checks which reasons SecurityGuard.inspect reports from system settings, the active network's
 * transports and Build fields, and what its second argument adds. Each case changes only
 * Robolectric's emulated device state. An unchanged environment is expected to give no reasons and
 * blocked false, even with the second argument true.
 */
package com.evlatra.app.security

import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SecurityGuardTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aCleanDeviceShowsNoReason() {
        assertEquals(SecurityGuard.Result(false, emptyList()), SecurityGuard.inspect(app, true))
    }

    @Test
    fun settingsReasons() {
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        Settings.Global.putString(app.contentResolver, Settings.Global.HTTP_PROXY, "10.0.0.1:8080")
        val result = SecurityGuard.inspect(app, false)
        assertTrue(result.blocked)
        // The order of reasons is part of the expected result: proxy first, then developer
        // options, then USB debugging.
        assertEquals(listOf("proxy_flag", "developer_options_enabled", "usb_debugging_enabled"), result.reasons)
    }

    @Test
    fun aVpnOnTheActiveNetworkIsAReason() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val vpn = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        org.robolectric.Shadows.shadowOf(vpn).addTransportType(android.net.NetworkCapabilities.TRANSPORT_VPN)
        // Only the capabilities of the active network are replaced, and a VPN transport there is
        // enough for the reason.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        assertEquals(listOf("vpn_or_proxy_active"), SecurityGuard.inspect(app, false).reasons)
    }

    @Test
    fun buildReasonsAndWhatStrictAdds() {
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "test-keys")
        ReflectionHelpers.setStaticField(Build::class.java, "FINGERPRINT", "generic/sdk_gphone/emu")
        assertEquals(listOf("test_keys"), SecurityGuard.inspect(app, false).reasons)
        // The generic fingerprint adds emulator_strict only when the second argument is true;
        // test_keys comes from Build.TAGS in both modes.
        assertEquals(listOf("test_keys", "emulator_strict"), SecurityGuard.inspect(app, true).reasons)
    }
}
