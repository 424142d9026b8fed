/*
 * Runs the app once to show one screen. It marks the emulated network as validated internet and
 * builds the chosen activity with extras parsed from a system property. It waits for the visible
 * text to settle, then prints that text and any open dialog's text. Finally it renders the window
 * and dialog into one PNG. Native graphics mode lets drawing into a Bitmap produce real pixels.
 */
package com.evlatra.start

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlatra.app.TestBackend
import com.evlatra.app.idleUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The README's start command (not part of the test run): starts the backend stand-in, the app as
 * Android starts it (EvlaTraApp, then the manifest's launcher activity, or -Dstart.activity with
 * -Dstart.extras "key=value,key:int=2,key:bool=true"), prints what the screen shows and saves a PNG
 * (-Dstart.png, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Reading TestBackend.server starts the backend before the app makes any request.
        println("backend stand-in: ${TestBackend.server.apiBase}")
        val app = RuntimeEnvironment.getApplication()
        // The device is a connected phone: its active network has validated internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        val name = System.getProperty("start.activity").orEmpty()
        // With no start.activity, the launcher intent comes from the package manager; otherwise
        // the named class is set on a blank intent.
        val intent = if (name.isBlank()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, name)
        // Pairs without "=" are skipped, and limit 2 keeps any later "=" in the value. E.g.
        // "id=d1,season:int=2,free:bool=true" puts id as a String, season as Int 2 and free as
        // Boolean true.
        System.getProperty("start.extras").orEmpty().split(",").filter { it.contains("=") }.forEach { pair ->
            val (key, value) = pair.split("=", limit = 2)
            when {
                key.endsWith(":int") -> intent.putExtra(key.removeSuffix(":int"), value.toInt())
                key.endsWith(":bool") -> intent.putExtra(key.removeSuffix(":bool"), value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Background loads settle: wait until the screen stops changing, or a few seconds.
        var last = ""
        // The screen counts as settled when its joined texts are non-empty and equal to the
        // previous check's. Each check sleeps 300 ms, so a stable screen is seen on the second
        // check, and the 6000 ms limit ends the wait otherwise.
        idleUntil(6000) { val now = texts(activity.window.decorView).joinToString(); (now == last && now.isNotEmpty()).also { last = now; Thread.sleep(300) } }

        // An activity that finished during start, e.g. after forwarding to another screen, is
        // marked here.
        println("screen: ${cls.name}" + if (activity.isFinishing) " (finished)" else "")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog:")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
            (dialog as? AlertDialog)?.let { println("  (alert)") }
        }
        val root = activity.window.decorView
        // Exact measure specs at 1080 by 2280 pixels give the PNG the same size on every run.
        val width = 1080
        val height = 2280
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            d.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST))
            d.layout(0, 0, d.measuredWidth, d.measuredHeight)
            val c = Canvas(bitmap)
            c.translate((width - d.measuredWidth) / 2f, (height - d.measuredHeight) / 2f)
            d.draw(c)
        }
        val out = File(System.getProperty("start.png") ?: "target/screen.png")
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved: ${out.absolutePath}")
    }

    /**
     * Collects the non-blank text of visible TextViews in depth-first order. The walk stops at a
     * view that is not VISIBLE, so its children are left out too.
     */
    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val kids = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        return listOfNotNull(own) + kids
    }
}
