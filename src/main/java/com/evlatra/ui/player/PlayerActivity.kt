/*
 * Plays video from an episode list or a single address with Media3 ExoPlayer, full screen and
 * landscape first, and draws its own gesture layer and controls over the PlayerView. onCreate
 * reads the intent extras (episode maps, start index, URL, resume position, premium and downloaded
 * flags) and runs SecurityGuard.inspect before anything is built. It then wires the controls and
 * calls playVideo, which releases any previous player and builds a new one tuned for HLS,
 * progressive or local sources. One touch listener sorts each touch into pinch zoom, vertical
 * volume or brightness, horizontal scrubbing, a hold-for-2x boost, or taps passed on to a
 * GestureDetector. All timed work (hiding hints and overlays, the duration refresh, the repeating
 * security check) runs on one main-looper Handler that onDestroy clears. The watch position is
 * written to SharedPreferences in onPause and onDestroy.
 */
package com.evlatra.ui.player

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.evlatra.app.R
import com.evlatra.app.databinding.ActivityPlayerBinding
import com.evlatra.app.security.SecurityGuard
import com.evlatra.ui.auth.LoginActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * All playback, gesture and overlay state lives in fields of this activity. The player is rebuilt
 * for every source, so per-source settings such as speed, resize scaling and seek parameters are
 * applied again on each build or on each READY state.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before any listener or runnable is set up; the runnables below read it,
     * so none of them may be posted before onCreate has assigned it.
     */
    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null before the first playVideo call, after forceStopForSecurity and after onDestroy. Every
     * use goes through a safe call or an early return, and playVideo releases the old instance
     * before assigning a new one.
     */
    private var player: ExoPlayer? = null

    private lateinit var gestureDetector: GestureDetectorCompat

    
    // Top bar & rotate state
    private var isLandscape = true
    /**
     * Filled by updateEpInfo from resolveCurrentEpisodeTitle; applyTopBarLayout shows it whole in
     * landscape and passes it through buildCompactTitle in portrait.
     */
    private var fullEpisodeTitle: String = ""
    /**
     * Read from the intent. While false, hasNextEpisode returns false, so the Next button stays
     * disabled and the end-of-video auto-advance shows "No more episodes" instead of moving on.
     */
    private var isPremiumPlayback = false

    /**
     * These views are looked up by id in setupCustomButtons and may be absent, hence nullable.
     * isTouchOnInteractiveControls also tests touches against them, so gestures are not started on
     * top of a button.
     */
    private var bottomControlsContainer: View? = null
    private var btnFullscreenBottom: TextView? = null
    private var btnSpeaker: ImageView? = null
    private var btnQuality: TextView? = null

    /**
     * Rebuilt by updateQualityButtonFromTracks. When filled, index 0 is the Auto entry and the
     * rest are real video tracks sorted by height, then by bitrate; it is emptied whenever the
     * quality button is hidden.
     */
    private var currentVideoQualities: List<VideoQualityOption> = emptyList()
    /**
     * Matched against currentVideoQualities by label text, not by index. It is reset to "Auto"
     * when a new source starts or when the label no longer appears among the current tracks.
     */
    private var selectedQualityLabel: String = "Auto"
    private var btnSpeed: TextView? = null
    private var durationView: TextView? = null
    private var rewButton: View? = null
    private var ffwdButton: View? = null
    /**
     * Toggled by tapping the duration view; updateDurationDisplay then shows the time left with a
     * minus sign instead of the total length.
     */
    private var showRemainingTime: Boolean = false

    /**
     * Main-looper handler shared by every delayed task here; each task is removed before it is
     * posted again, so one action never leaves two copies queued.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The speed the user picked. It is restored when the 2x hold ends and applied again on every
     * STATE_READY, because each new player starts at normal speed.
     */
    private var selectedSpeed: Float = 1.0f
    /**
     * speedValues and speedLabels are parallel arrays read by the same index, so an entry added to
     * one must be added to the other. Index 2 (1x) is the fallback used by speedIndexOrDefault.
     */
    private val speedValues = floatArrayOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f, 3.5f, 4f)
    private val speedLabels = arrayOf("0.5x", "0.75x", "1x", "1.25x", "1.5x", "1.75x", "2x", "2.5x", "3x", "3.5x", "4x")
private lateinit var audioManager: AudioManager
    /**
     * maxVolume is read once in onCreate. downVolume and downBrightness are taken at ACTION_DOWN
     * so that a vertical drag is measured from the value at touch start rather than added up move
     * by move.
     */
    private var maxVolume: Int = 0
    private var downVolume: Int = 0
    private var downBrightness: Float = 0.5f
    /**
     * The window brightness as a fraction from 0.01 to 1. onCreate starts it at 0.5 when the
     * window reports no override (a non-positive value).
     */
    private var currentBrightness: Float = 0.5f

    
    /**
     * Pinch zoom is applied as a view scale between 0.85 and 1.5. While isPinchZoomGesture is set,
     * the touch listener skips all single-finger handling.
     */
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    private var pinchZoomFactor: Float = 1f
    private val minPinchZoomFactor: Float = 0.85f
    private val maxPinchZoomFactor: Float = 1.50f
    private var isPinchZoomGesture: Boolean = false

    /**
     * Touch-down coordinates. After a pinch they are reset to the finger that stays down, so a
     * drag that follows is measured from there.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var isHorizontalGesture: Boolean = false
    private var isVolumeGesture: Boolean = false
    private var isBrightnessGesture: Boolean = false
    private var isVerticalGesture: Boolean = false
    /**
     * True while the volume or brightness overlay was opened by the speaker button or is being
     * dragged on its seekbar; it makes touches on the overlay pass to its seekbar and makes the
     * next tap elsewhere close it.
     */
    private var overlayPinnedByButton: Boolean = false
    /**
     * downPositionMs is the playback position at ACTION_DOWN; previewSeekPositionMs is the scrub
     * target that ACTION_UP finally seeks to. lastLiveSeekTs limits live seeks during a drag to
     * one every 90 ms.
     */
    private var downPositionMs: Long = 0L
    private var previewSeekPositionMs: Long = 0L
    private var wasPlayingBeforeHorizontalSeek: Boolean = false
    private var lastLiveSeekTs: Long = 0L
    /**
     * A finger must stay down for 260 ms without starting a drag or crossing the touch slop before
     * playback jumps to 2x.
     */
    private val holdFor2xDelayMs: Long = 260L
    /**
     * Ten density-independent pixels, for example 30 px at density 3. Crossing it only cancels the
     * pending 2x boost; a drag gesture needs GESTURE_TRIGGER_THRESHOLD_PX.
     */
    private val touchSlopPx: Float by lazy { resources.displayMetrics.density * 10f }
    private var isLongPressBoostActive: Boolean = false
    private var isSeeking: Boolean = false
    /**
     * Marks a local file. It switches playVideo to a plain DefaultDataSource with exact seeks,
     * hides the spinner while buffering, stops auto-advance on end and makes saveWatchTime return
     * without saving.
     */
    private var isDownloadedFile: Boolean = false
    /**
     * Set by playVideo from the URL text; the quality button is only offered while it is true.
     */
    private var isCurrentStreamHls: Boolean = false

    /**
     * Episode maps from the "episodes" extra. The code reads keys such as servers, videoUrl, url,
     * id, number and several title keys, and any of them may be missing.
     */
    private var episodes: List<HashMap<String, String>> = emptyList()
    private var currentIndex: Int = 0
    /**
     * Index into resizeModeOptions, saved in player prefs and clamped on load so a stored value
     * out of range cannot crash the lookup.
     */
    private var selectedResizeModeIndex: Int = 0

    private val playerPrefs: SharedPreferences by lazy { getSharedPreferences(PREFS_PLAYER, MODE_PRIVATE) }

    /**
     * Cycled in this order by cycleResizeMode. The saved preference is an index into this list, so
     * reordering it changes which mode a stored index brings back.
     */
    private val resizeModeOptions = listOf(
        ResizeModeOption(
            mode = AspectRatioFrameLayout.RESIZE_MODE_FIT,
            shortLabel = "FIT",
            feedbackLabel = "Fit Screen",
            iconGlyph = "▭"
        ),
        ResizeModeOption(
            mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            shortLabel = "CROP",
            feedbackLabel = "Crop Fill",
            iconGlyph = "▣"
        ),
        ResizeModeOption(
            mode = AspectRatioFrameLayout.RESIZE_MODE_FILL,
            shortLabel = "STRETCH",
            feedbackLabel = "Stretch",
            iconGlyph = "■"
        )
    )

    // Resume watch time
    private var resumePositionMs: Long = 0L
    /**
     * Guards the one-time seek to resumePositionMs on the first STATE_READY, so later READY states
     * after user seeks do not jump back.
     */
    private var hasResumed = false

    /**
     * Hides the seek hint; posted 700 ms after showSeekHint and 350 ms after a horizontal scrub
     * ends.
     */
    private val hideSeekHintRunnable = Runnable {
        binding.seekHint.visibility = View.GONE
    }

    /**
     * Backup for the network-seek spinner: 1200 ms after a seek starts it hides the spinner, but
     * only when the player is READY and not loading; otherwise the state listener hides it later.
     */
    private val hideSeekLoadingFallbackRunnable = Runnable {
        val activePlayer = player ?: return@Runnable
        if (activePlayer.playbackState == Player.STATE_READY && !activePlayer.isLoading) {
            stopSeekLoadingUi()
        }
    }

    /**
     * Posted by scheduleHideGestureUi to close the volume or brightness overlay after a delay.
     */
    private val hideGestureUiRunnable = Runnable {
        hideGestureUiNow()
    }

    /**
     * Hides the centered action notice; showMiniNotice reposts it with the notice's duration.
     */
    private val hideActionNoticeRunnable = Runnable {
        binding.actionNotice.visibility = View.GONE
    }

    /**
     * Refreshes the duration text and posts itself again every 400 ms. It is started in
     * setupCustomButtons and onResume and removed in onPause, and it simply does nothing while no
     * player or duration is known.
     */
    private val durationUpdateRunnable = object : Runnable {
        override fun run() {
            updateDurationDisplay()
            handler.postDelayed(this, 400L)
        }
    }

    /**
     * Posted at ACTION_DOWN with the 260 ms delay. It checks the gesture flags again because a
     * drag may have begun before it runs.
     */
    private val longPressBoostRunnable = Runnable {
        if (!isVerticalGesture && !isHorizontalGesture && !isLongPressBoostActive) {
            activateHoldSpeedBoost()
        }
    }

    /**
     * Runs SecurityGuard.inspect every 1200 ms while playing. On a blocked result it tears
     * playback down and does not post itself again; playVideo and onResume start it, and onPause
     * and playVideo remove it.
     */
    private val liveSecurityRunnable = object : Runnable {
        override fun run() {
            val status = SecurityGuard.inspect(this@PlayerActivity, true)
            if (status.blocked) {
                forceStopForSecurity(status.reasons)
                return
            }
            handler.postDelayed(this, 1200L)
        }
    }

    /**
     * Picks one server URL and plays it, reading "url" and then "playUrl" for each server. A
     * single server is played directly; otherwise the first server whose lowercase name contains
     * best, recommend, fast, default or primary wins; otherwise the first server. For example,
     * servers named "Backup" and "Fast HD" play the second. The chooser dialog opens only when
     * none of these steps yields a URL.
     */
    private fun handleServerPlayback(servers: List<HashMap<String, String>>) {
        if (servers.isEmpty()) {
            Toast.makeText(this, "No server available", Toast.LENGTH_SHORT).show()
            return
        }

        if (servers.size == 1) {
            val url = servers[0]["url"] ?: servers[0]["playUrl"] ?: ""
            if (url.isNotEmpty()) {
                playVideo(url)
                return
            }
        }

        val bestServer = servers.firstOrNull { server ->
            val name = (server["name"] ?: "").lowercase()
            name.contains("best") || name.contains("recommend") || name.contains("fast") ||
                name.contains("default") || name.contains("primary")
        }
        if (bestServer != null) {
            val url = bestServer["url"] ?: bestServer["playUrl"] ?: ""
            if (url.isNotEmpty()) {
                playVideo(url)
                return
            }
        }

        val firstUrl = servers[0]["url"] ?: servers[0]["playUrl"] ?: ""
        if (firstUrl.isNotEmpty()) {
            playVideo(firstUrl)
        } else {
            showServerSelectionDialog(servers)
        }
    }

    /**
     * Lists the server names, falling back to a numbered label, and plays the chosen one; a choice
     * with no URL closes the dialog without doing anything.
     */
    private fun showServerSelectionDialog(servers: List<HashMap<String, String>>) {
        val names = servers.map { it["name"] ?: "Server ${servers.indexOf(it) + 1}" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Select Server (${servers.size})")
            .setItems(names) { _, which ->
                val url = servers[which]["url"] ?: servers[which]["playUrl"] ?: ""
                if (url.isNotEmpty()) {
                    playVideo(url)
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Setup runs in a fixed order: view binding, keep-screen-on and landscape, immersive bars,
     * audio and brightness baselines, intent extras, then a security check that can stop setup
     * before any player or listener exists. Only after that are controls, gestures and insets
     * wired and the first URL played.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Landscape following the sensor; toggleOrientationMode can later switch to fixed portrait
        // and back.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        enableImmersiveMode()

        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A window brightness at or below zero means no override is set, so 0.5 is used as the
        // starting point for the first brightness drag.
        currentBrightness = window.attributes.screenBrightness.takeIf { it > 0f } ?: 0.5f
        selectedResizeModeIndex = playerPrefs.getInt(KEY_RESIZE_MODE_INDEX, 0)
            .coerceIn(0, resizeModeOptions.lastIndex)

        // If the extra is missing or of another type, the safe cast yields null and the list stays
        // empty, which disables Next and the episode-based title and URL.
        @Suppress("UNCHECKED_CAST")
        episodes = intent.getSerializableExtra("episodes") as? ArrayList<HashMap<String, String>>
            ?: arrayListOf()
        // Only the lower bound is enforced here; every later use checks the index against
        // episodes.indices or lastIndex.
        currentIndex = intent.getIntExtra("startIndex", 0).coerceAtLeast(0)
        isDownloadedFile = intent.getBooleanExtra("isDownloadedFile", false)

        isPremiumPlayback = intent.getBooleanExtra("isPremiumPlayback", false)
        var videoUrl = intent.getStringExtra("videoUrl") ?: ""
        resumePositionMs = intent.getLongExtra("resumePositionMs", 0L)
        hasResumed = false

        // When blocked, only the dialog is shown: no player, touch handling or security loop is
        // set up, and the dialog's Exit button closes the task.
        val startupSecurityStatus = SecurityGuard.inspect(this, true)
        if (startupSecurityStatus.blocked) {
            showSecurityBlockedDialog(startupSecurityStatus.reasons)
            return
        }

        // Automatic controller showing and hide-on-touch are turned off so that showControls,
        // hideControls and the custom touch listener alone decide when controls appear.
        binding.playerView.setControllerAutoShow(false)
        binding.playerView.controllerHideOnTouch = false
        updateControllerTimeout()

        applySelectedResizeMode(showFeedback = false)

        // Each bringToFront puts the view above its siblings, so later calls end up on top; the
        // spinner and the resize button are raised last.
        applyTopBarLayout()
        binding.topControls.bringToFront()
        binding.actionNotice.bringToFront()
        binding.seekHint.bringToFront()
        binding.volumeOverlay.bringToFront()
        binding.brightnessOverlay.bringToFront()
        binding.loadingSpinner.bringToFront()
        binding.btnResizeMode.bringToFront()

// Close button finishes the player
        binding.tvClose.setOnClickListener {
            finish()
        }

// Next checks hasNextEpisode and the security state again at click time. The spinner and controls
// are shown first and playNext is posted, so the spinner gets drawn before the current player is
// torn down.
binding.tvNext.setOnClickListener {
            if (!hasNextEpisode()) {
                updateNextButtonState()
                return@setOnClickListener
            }

            val status = SecurityGuard.inspect(this, true)
            if (status.blocked) {
                forceStopForSecurity(status.reasons)
                return@setOnClickListener
            }

            binding.loadingSpinner.visibility = View.VISIBLE
            binding.loadingSpinner.bringToFront()
            showControls()

            // Runs after the current frame so the spinner shown above is visible during the player
            // rebuild.
            binding.playerView.post {
                playNext()
            }
        }

        binding.btnResizeMode.setOnClickListener {
            cycleResizeMode()
        }

        // When controller visible -> show top bar
        binding.playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                syncTopControlsVisibility(visibility == View.VISIBLE)
                if (visibility == View.VISIBLE) {
                    updateControllerTimeout()
                }
            }
        )

        setupGestureDetector()
        setupScaleGestureDetector()
        setupTouchListener()
        setupOverlaySeekbars()
        setupCustomButtons()
        setupWindowInsetAdjustments()
        updateEpInfo()

        // With no direct URL, the episode at startIndex supplies it through getEpUrl's
        // servers-then-videoUrl-then-url order.
        if (videoUrl.isBlank() && episodes.isNotEmpty() && currentIndex in episodes.indices) {
            videoUrl = getEpUrl(episodes[currentIndex])
        }

        if (videoUrl.isNotBlank()) {
            binding.loadingSpinner.visibility = View.VISIBLE
            playVideo(videoUrl)
        } else {
            Toast.makeText(this, "No video URL available.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    
    /**
     * Sends the user to LoginActivity. NEW_TASK together with CLEAR_TASK empties the back stack,
     * so Back from the login screen cannot return to this player.
     */
    private fun showLoginRequiredDialog() {
        AlertDialog.Builder(this)
            .setTitle("Login Required")
            .setMessage("Please login to watch videos.")
            .setCancelable(false)
            .setPositiveButton("Login") { _, _ ->
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
            .setNegativeButton("Back") { _, _ ->
                finish()
            }
            .show()
    }


    /**
     * onDown returns true so the detector keeps receiving the rest of each touch sequence. Single
     * taps are confirmed only after the double-tap window passes, so a double tap never also
     * toggles the controls.
     */
    private fun setupGestureDetector() {
        gestureDetector = GestureDetectorCompat(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Taps that end a drag, a scrub or a 2x hold are swallowed so releasing the finger
                // does not toggle the controls.
                if (isVerticalGesture || isHorizontalGesture || isLongPressBoostActive) return true
                toggleControllerVisibility()
                return true
            }

            // The left half of the view seeks back and the right half forward; the step is the
            // 10,000 ms set on the player builder in playVideo.
            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (isVerticalGesture || isHorizontalGesture || isLongPressBoostActive) return true
                val width = binding.playerView.width
                beginSeekLoadingForNetwork()
                if (e.x < width / 2f) {
                    player?.seekBack()
                    showSeekHint("-10 sec")
                } else {
                    player?.seekForward()
                    showSeekHint("+10 sec")
                }
                return true
            }
        })
    }

    /**
     * onScale multiplies the current factor by the detector's scale step and clamps it. For
     * example, a factor of 1.4 with scaleFactor 1.2 gives 1.68, which is clamped to 1.5. Changes
     * under 0.01 are ignored so tiny finger jitter does not rescale the view.
     */
    private fun setupScaleGestureDetector() {
        scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Starting a pinch cancels a pending or active 2x hold, since the two gestures cannot
            // run together.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                isPinchZoomGesture = true
                handler.removeCallbacks(longPressBoostRunnable)
                if (isLongPressBoostActive) {
                    cancelHoldSpeedBoost()
                }
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val newZoom = (pinchZoomFactor * detector.scaleFactor)
                    .coerceIn(minPinchZoomFactor, maxPinchZoomFactor)
                if (abs(newZoom - pinchZoomFactor) < 0.01f) return true
                pinchZoomFactor = newZoom
                applyPinchZoom()
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                isPinchZoomGesture = false
            }
        })
    }

    /**
     * Prefers the PlayerView's content frame (Media3's exo_content_frame id) and falls back to the
     * video surface view; zooming the frame keeps the resize mode's aspect handling inside it.
     */
    private fun getZoomTargetView(): View? {
        return binding.playerView.findViewById(androidx.media3.ui.R.id.exo_content_frame)
            ?: binding.playerView.videoSurfaceView
    }

    /**
     * Scales around the view's center, so zooming in crops all edges evenly instead of growing
     * from the top-left corner.
     */
    private fun applyPinchZoom() {
        val target = getZoomTargetView() ?: return
        target.pivotX = target.width / 2f
        target.pivotY = target.height / 2f
        target.scaleX = pinchZoomFactor
        target.scaleY = pinchZoomFactor
    }

    /**
     * Puts the scale back to 1. Called whenever a resize mode is applied, so zoom never carries
     * over to a new mode or a new player.
     */
    private fun resetPinchZoom() {
        pinchZoomFactor = 1f
        applyPinchZoom()
    }

    /**
     * Compares the event's screen coordinates with the view's on-screen bounds, edges included. A
     * null or non-VISIBLE view never matches, so hidden controls do not block gestures.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun isTouchInsideView(target: View?, event: MotionEvent): Boolean {
        if (target == null || target.visibility != View.VISIBLE) return false
        val loc = IntArray(2)
        target.getLocationOnScreen(loc)
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        return x >= loc[0] && x <= loc[0] + target.width &&
            y >= loc[1] && y <= loc[1] + target.height
    }

    /**
     * Returns true when the touch lands on any visible control, so the listener can let that view
     * handle it. The volume and brightness overlays count only while pinned, which lets their
     * seekbars be dragged while an unpinned overlay shown by a gesture does not catch touches.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun isTouchOnInteractiveControls(event: MotionEvent): Boolean {
        val passiveOverlayTouch = overlayPinnedByButton && (
            isTouchInsideView(binding.volumeOverlay, event) ||
            isTouchInsideView(binding.brightnessOverlay, event)
        )

        return isTouchInsideView(binding.topControls, event) ||
            isTouchInsideView(binding.btnResizeMode, event) ||
            isTouchInsideView(bottomControlsContainer, event) ||
            isTouchInsideView(btnSpeaker, event) ||
            isTouchInsideView(btnQuality, event) ||
            isTouchInsideView(btnSpeed, event) ||
            isTouchInsideView(btnFullscreenBottom, event) ||
            isTouchInsideView(durationView, event) ||
            isTouchInsideView(rewButton, event) ||
            isTouchInsideView(ffwdButton, event) ||
            passiveOverlayTouch
    }

    /**
     * Every touch on the PlayerView passes through one state machine here. Returning false hands
     * the event to the control underneath, and returning true consumes it. Events that no branch
     * consumes fall through to gestureDetector for taps and double taps.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        binding.playerView.setOnTouchListener { _, event ->
            if (isTouchOnInteractiveControls(event)) return@setOnTouchListener false

            // With an overlay pinned, touching down anywhere else closes it and consumes the
            // touch, so that tap does not also start a gesture or toggle controls.
            if (event.actionMasked == MotionEvent.ACTION_DOWN && overlayPinnedByButton) {
                when {
                    binding.volumeOverlay.visibility == View.VISIBLE -> {
                        hideGestureUiNow()
                        return@setOnTouchListener true
                    }
                    binding.brightnessOverlay.visibility == View.VISIBLE -> {
                        hideGestureUiNow()
                        return@setOnTouchListener true
                    }
                }
            }

            // The scale detector sees every event first so pinch state is known before single-finger handling.
            scaleGestureDetector.onTouchEvent(event)

            // While two or more fingers are down, or a pinch is still marked active, every event
            // is consumed here and never reaches drag, hold or tap handling.
            if (event.pointerCount > 1 || isPinchZoomGesture) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        isPinchZoomGesture = true
                        handler.removeCallbacks(longPressBoostRunnable)
                        if (isLongPressBoostActive) {
                            cancelHoldSpeedBoost()
                        }
                    }
                    MotionEvent.ACTION_POINTER_UP -> {
                        // When ACTION_POINTER_UP reports a count of 2, one finger remains after
                        // it. The pinch flag is cleared so the remaining finger's events can reach
                        // single-finger handling, measured from where that finger is now.
                        if (event.pointerCount <= 2) {
                            isPinchZoomGesture = false
                            // With two fingers down, the one left behind is the other index: if
                            // pointer 0 lifted, pointer 1 remains, and the reverse.
                            val remaining = if (event.actionIndex == 0) 1 else 0
                            startX = event.getX(remaining)
                            startY = event.getY(remaining)
                        }
                    }
                    // The last finger leaving also ends a pinch, so the next ACTION_DOWN starts
                    // with normal single-finger handling.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        if (event.pointerCount <= 2) {
                            isPinchZoomGesture = false
                        }
                    }
                }
                return@setOnTouchListener true
            }

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A fresh touch resets every gesture flag and takes snapshots of volume,
                    // brightness, position and playing state, so each drag starts from the values
                    // at touch-down.
                    overlayPinnedByButton = false
                    startX = event.x
                    startY = event.y
                    downVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    downBrightness = currentBrightness
                    downPositionMs = player?.currentPosition ?: 0L
                    previewSeekPositionMs = downPositionMs
                    wasPlayingBeforeHorizontalSeek = player?.isPlaying == true
                    lastLiveSeekTs = 0L
                    isVerticalGesture = false
                    isHorizontalGesture = false
                    isVolumeGesture = false
                    isBrightnessGesture = false
                    cancelHoldSpeedBoost()
                    handler.removeCallbacks(longPressBoostRunnable)
                    // Arms the hold-for-2x timer. Any drag or slop crossing before 260 ms removes
                    // it again.
                    handler.postDelayed(longPressBoostRunnable, holdFor2xDelayMs)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - startX
                    val dy = event.y - startY

                    if (!isVerticalGesture && !isHorizontalGesture) {
                        // The first axis to pass 14 px while being the larger movement locks the
                        // gesture for the rest of the touch. A vertical drag on the right half
                        // controls volume and on the left half brightness.
                        if (abs(dy) > abs(dx) && abs(dy) > GESTURE_TRIGGER_THRESHOLD_PX) {
                            handler.removeCallbacks(longPressBoostRunnable)
                            if (isLongPressBoostActive) cancelHoldSpeedBoost()
                            isVerticalGesture = true
                            if (startX > binding.playerView.width / 2f) {
                                isVolumeGesture = true
                                showVolumeOverlay()
                            } else {
                                isBrightnessGesture = true
                                showBrightnessOverlay()
                            }
                        } else if (abs(dx) > abs(dy) && abs(dx) > GESTURE_TRIGGER_THRESHOLD_PX) {
                            // The playing state is taken again at the moment scrubbing starts, so
                            // ACTION_UP resumes playback only if it was playing then.
                            handler.removeCallbacks(longPressBoostRunnable)
                            if (isLongPressBoostActive) cancelHoldSpeedBoost()
                            isHorizontalGesture = true
                            wasPlayingBeforeHorizontalSeek = player?.isPlaying == true
                            handler.removeCallbacks(hideSeekHintRunnable)
                            binding.seekHint.visibility = View.VISIBLE
                        } else if (abs(dx) > touchSlopPx || abs(dy) > touchSlopPx) {
                            // Movement past the slop that is still too small to start a drag only
                            // disarms the 2x timer.
                            handler.removeCallbacks(longPressBoostRunnable)
                        }
                    }

                    // During a locked drag the moves are consumed here, so gestureDetector never
                    // sees them and cannot turn the drag into a tap.
                    if (isVerticalGesture) {
                        if (isVolumeGesture) adjustVolume(event.y)
                        else if (isBrightnessGesture) adjustBrightness(event.y)
                        return@setOnTouchListener true
                    }
                    if (isHorizontalGesture) {
                        handleHorizontalLiveSeek(event.x - startX)
                        return@setOnTouchListener true
                    }

                    // Moves while the 2x hold is active are consumed so the hold cannot become a
                    // tap or a scroll.
                    if (isLongPressBoostActive) {
                        return@setOnTouchListener true
                    }
                }
                // On release the active gesture is closed in priority order: 2x hold first, then
                // volume or brightness, then scrubbing.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(longPressBoostRunnable)

                    if (isLongPressBoostActive) {
                        cancelHoldSpeedBoost()
                        return@setOnTouchListener true
                    }
                    if (isVerticalGesture) {
                        hideGestureUiNow()
                        return@setOnTouchListener true
                    }
                    if (isHorizontalGesture) {
                        // Makes one final seek to the last preview position, because the throttled
                        // live seeks may have skipped the last few moves. Playback resumes only if
                        // it was playing when the scrub began.
                        player?.let { p ->
                            isSeeking = true
                                beginSeekLoadingForNetwork()
                            // Local files seek to the exact frame; network sources snap to the
                            // nearest keyframe, which needs less data before playback resumes.
                            p.setSeekParameters(
                                if (isDownloadedFile) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC
                            )
                            p.seekTo(previewSeekPositionMs)
                            if (wasPlayingBeforeHorizontalSeek) p.play()
                        }
                        handler.removeCallbacks(hideSeekHintRunnable)
                        // Leaves the scrub result on screen briefly before hiding it.
                        handler.postDelayed(hideSeekHintRunnable, 350L)
                        return@setOnTouchListener true
                    }
                }
            }
            // Taps, double taps and ACTION_DOWN reach the gesture detector here, and its return
            // value becomes the listener's result.
            gestureDetector.onTouchEvent(event)
        }
    }

    
    /**
     * The boost sets the player to 2x without touching selectedSpeed, so releasing the finger can
     * restore the chosen speed.
     */
    private fun activateHoldSpeedBoost() {
        val p = player ?: return
        isLongPressBoostActive = true
        p.setPlaybackParameters(PlaybackParameters(2f))
        showSeekHint("2x")
    }

    /**
     * Looks for an exact float match. Values taken from speedValues always match, and any other
     * value falls back to index 2, which is 1x.
     */
    private fun speedIndexOrDefault(speed: Float): Int {
        val idx = speedValues.indexOfFirst { it == speed }
        return if (idx >= 0) idx else 2
    }

    /**
     * Ends the 2x hold, restores the chosen speed and shows its label as a hint; it does nothing
     * when no hold is active.
     */
    private fun cancelHoldSpeedBoost() {
        if (!isLongPressBoostActive) return
        isLongPressBoostActive = false
        player?.setPlaybackParameters(PlaybackParameters(selectedSpeed))
        showSeekHint(speedLabels[speedIndexOrDefault(selectedSpeed)])
    }

    /**
     * Turns horizontal finger travel into a seek target. The drag is a fraction of the view width,
     * from -1 to 1, scaled by the larger of 2 minutes or a quarter of the duration. For example, a
     * 60-minute video gives a 15-minute range, so half the width forward means +450 s. For a
     * 4-minute video the range stays 120 s. The target is clamped to the media bounds.
     */
    private fun handleHorizontalLiveSeek(deltaX: Float) {
        val p = player ?: return
        val duration = p.duration
        // An unknown or zero duration (as with a live or not yet prepared source) makes scrubbing
        // do nothing.
        if (duration <= 0L) return

        val width = binding.playerView.width
        if (width <= 0) return

        val ratio = (deltaX / width.toFloat()).coerceIn(-1f, 1f)
        val maxSeekMs = max(120_000L, duration / 4L)
        val seekDeltaMs = (ratio * maxSeekMs).toLong()

        previewSeekPositionMs = (downPositionMs + seekDeltaMs).coerceIn(0L, duration)

        val now = System.currentTimeMillis()
        // Real seeks are sent at most once every 90 ms so the player is not flooded during a fast
        // drag; the hint text below still updates on every move.
        if (now - lastLiveSeekTs > 90L) {
            lastLiveSeekTs = now
            isSeeking = true
            p.setSeekParameters(if (isDownloadedFile) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
            p.seekTo(previewSeekPositionMs)
        }

        // Integer division rounds toward zero, so a drag worth -900 ms shows as "+0s"; the sign is
        // taken from seekDeltaMs itself.
        val signedSec = seekDeltaMs / 1000L
        val sign = if (seekDeltaMs >= 0L) "+" else "-"
        val absSec = abs(signedSec)
        binding.seekHint.text = "${sign}${absSec}s  •  ${formatTime(previewSeekPositionMs)} / ${formatTime(duration)}"
        binding.seekHint.visibility = View.VISIBLE
    }

    /**
     * Both seekbars run from 0 to 100 as percentages. Volume is mapped onto the stream's step
     * range, for example 50% with a maximum of 15 gives step 7 after truncation.
     */
    private fun setupOverlaySeekbars() {
        binding.volumeSeekBar.max = 100
        binding.brightnessSeekBar.max = 100

        binding.volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val newVolume = ((progress / 100f) * maxVolume).toInt().coerceIn(0, maxVolume)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                binding.volumePercent.text = "$progress%"
                updateVolumeIcon()
            }

            // Dragging the seekbar pins the overlay and stops any pending auto-hide; letting go
            // hides it 180 ms later.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                overlayPinnedByButton = true
                handler.removeCallbacks(hideGestureUiRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                scheduleHideGestureUi(180L)
            }
        })

        binding.brightnessSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                // Brightness is kept at 1% or more, so dragging the bar to 0 still leaves the
                // screen lit.
                currentBrightness = (progress / 100f).coerceIn(0.01f, 1f)
                val lp = window.attributes
                lp.screenBrightness = currentBrightness
                window.attributes = lp
                binding.brightnessPercent.text = "$progress%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                overlayPinnedByButton = true
                handler.removeCallbacks(hideGestureUiRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                scheduleHideGestureUi(180L)
            }
        })
    }

// Controller'ı göster/gizle — top bar otomatik güncellenir
    private fun toggleControllerVisibility() {
        // Uses isControllerFullyVisible, so a controller that is part way through showing or
        // hiding is treated as hidden and gets shown.
        if (binding.playerView.isControllerFullyVisible) {
            hideControls()
        } else {
            showControls()
        }
    }

    /**
     * The timeout is set before showController so the controller starts its hide countdown with
     * the value for the current play state.
     */
    private fun showControls() {
        updateControllerTimeout()
        applyTopBarLayout()
        syncTopControlsVisibility(true)
        binding.playerView.showController()
    }

    /**
     * The top bar is hidden together with the controller because controller auto-show is off and
     * the top bar lives outside the PlayerView's controller.
     */
    private fun hideControls() {
        binding.playerView.hideController()
        syncTopControlsVisibility(false)
    }

    /**
     * Controls stay 2,200 ms while playing and 1,600 ms otherwise. Player callbacks pass the new
     * state as an override because player.isPlaying may not yet match inside the callback.
     */
    private fun updateControllerTimeout(isPlayingOverride: Boolean? = null) {
        val shouldUsePlayingTimeout = isPlayingOverride ?: (player?.isPlaying == true)
        binding.playerView.controllerShowTimeoutMs = if (shouldUsePlayingTimeout) {
            CONTROLS_TIMEOUT_PLAYING_MS
        } else {
            CONTROLS_TIMEOUT_PAUSED_MS
        }
    }

    /**
     * Steps through the modes and wraps with modulo, so from the last index (2) the next is 0.
     */
    private fun cycleResizeMode() {
        selectedResizeModeIndex = (selectedResizeModeIndex + 1) % resizeModeOptions.size
        applySelectedResizeMode(showFeedback = true)
        showControls()
    }

    /**
     * Applies the mode to the PlayerView and the button glyph, clears pinch zoom and sets the
     * player's scaling to match. It saves the index on every call, including the silent call at
     * startup and after each new player.
     */
    private fun applySelectedResizeMode(showFeedback: Boolean) {
        val option = resizeModeOptions[selectedResizeModeIndex]
        binding.playerView.resizeMode = option.mode
        binding.btnResizeMode.text = option.iconGlyph
        binding.btnResizeMode.contentDescription = "Screen mode: ${option.feedbackLabel}"

// Reset pinch zoom whenever the resize mode is applied.
        resetPinchZoom()

// Crop mode uses cropping scaling; the other modes scale to fit.
        player?.videoScalingMode = if (option.mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        } else {
            C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }

        // apply() writes to disk asynchronously, so calling this on every mode change does not
        // block the UI thread.
        playerPrefs.edit()
            .putInt(KEY_RESIZE_MODE_INDEX, selectedResizeModeIndex)
            .apply()

        if (showFeedback) {
            showMiniNotice(option.feedbackLabel)
        }
    }

/**
 * Replaces any current hint text and restarts its 700 ms hide timer.
 */
private fun showSeekHint(text: String) {
        binding.seekHint.text = text
        binding.seekHint.visibility = View.VISIBLE
        handler.removeCallbacks(hideSeekHintRunnable)
        handler.postDelayed(hideSeekHintRunnable, 700L)
    }

    /**
     * Shows the volume panel and hides the brightness panel, since only one overlay is shown at a
     * time. The percent is the current step over the maximum, for example 7 of 15 gives 46.7,
     * shown as 47%.
     */
    private fun showVolumeOverlay(pinnedByButton: Boolean = false) {
        overlayPinnedByButton = pinnedByButton
        binding.volumeOverlay.visibility = View.VISIBLE
        binding.brightnessOverlay.visibility = View.GONE
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val percent = ((current.toFloat() / maxVolume.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
        binding.volumeSeekBar.progress = percent
        binding.volumePercent.text = "$percent%"
        updateVolumeIcon()
    }

    private fun showBrightnessOverlay(pinnedByButton: Boolean = false) {
        overlayPinnedByButton = pinnedByButton
        binding.brightnessOverlay.visibility = View.VISIBLE
        binding.volumeOverlay.visibility = View.GONE
        // The lower bound of 1 matches the 0.01 brightness floor, so the bar never reads 0%.
        val percent = (currentBrightness * 100f).roundToInt().coerceIn(1, 100)
        binding.brightnessSeekBar.progress = percent
        binding.brightnessPercent.text = "$percent%"
    }

    /**
     * Closes both overlays at once, unpins them and cancels any pending hide.
     */
    private fun hideGestureUiNow() {
        overlayPinnedByButton = false
        handler.removeCallbacks(hideGestureUiRunnable)
        binding.volumeOverlay.visibility = View.GONE
        binding.brightnessOverlay.visibility = View.GONE
    }

    /**
     * A delay of zero or less hides at once; otherwise any earlier pending hide is replaced by
     * this one.
     */
    private fun scheduleHideGestureUi(delayMillis: Long) {
        handler.removeCallbacks(hideGestureUiRunnable)
        if (delayMillis <= 0L) {
            hideGestureUiNow()
        } else {
            handler.postDelayed(hideGestureUiRunnable, delayMillis)
        }
    }

    /**
     * Maps vertical travel to whole volume steps from the touch-down volume. The step height is
     * the view height over 1.35 times the maximum volume, with a floor of 6 dp. For example, a
     * height of 1080 px and 15 steps give about 53 px per step, so dragging up 160 px adds 3
     * steps. Upward movement raises the volume.
     */
    private fun adjustVolume(currentY: Float) {
        val height = binding.playerView.height.coerceAtLeast(1)
        val deltaY = startY - currentY
        val pixelsPerStep = (height / (maxVolume.coerceAtLeast(1) * 1.35f)).coerceAtLeast(resources.displayMetrics.density * 6f)
        val deltaSteps = (deltaY / pixelsPerStep).roundToInt()
        val newVolume = (downVolume + deltaSteps).coerceIn(0, maxVolume)

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        val percent = ((newVolume.toFloat() / maxVolume.toFloat()) * 100f).roundToInt().coerceIn(0, 100)
        binding.volumeSeekBar.progress = percent
        binding.volumePercent.text = "$percent%"
        updateVolumeIcon()
        // Removing the pending hide keeps the overlay on screen while the finger is still moving;
        // ACTION_UP closes it.
        handler.removeCallbacks(hideGestureUiRunnable)
    }

    /**
     * Dragging the full view height changes brightness by 1.15, so about 87% of the height covers
     * the whole range. For example, a height of 1000 px and a 500 px upward drag add 0.575 to the
     * touch-down value, clamped to 0.01–1.
     */
    private fun adjustBrightness(currentY: Float) {
        val deltaY = startY - currentY
        val delta = (deltaY / binding.playerView.height.toFloat()) * 1.15f
        currentBrightness = (downBrightness + delta).coerceIn(0.01f, 1f)

        val lp = window.attributes
        lp.screenBrightness = currentBrightness
        window.attributes = lp

        val percent = (currentBrightness * 100f).roundToInt().coerceIn(1, 100)
        binding.brightnessSeekBar.progress = percent
        binding.brightnessPercent.text = "$percent%"
        handler.removeCallbacks(hideGestureUiRunnable)
    }

    /**
     * Uses Android's built-in silent and sound-on icons for both the speaker button and the
     * overlay icon. Any exception from the overlay icon is swallowed so a volume change still
     * completes.
     */
    private fun updateVolumeIcon() {
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val iconRes = if (current <= 0) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
        btnSpeaker?.setImageResource(iconRes)
        try {
            binding.ivVolumeIcon.setImageResource(iconRes)
        } catch (_: Exception) {
        }
    }

    /**
     * Looks the id up in the activity's layout first and then inside the PlayerView, since custom
     * controller buttons live in the PlayerView's controller layout.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> PlayerActivity.findControl(id: Int): T? {
        return (binding.root.findViewById<View>(id) ?: binding.playerView.findViewById<View>(id)) as T?
    }

    /**
     * Wires the bottom bar controls that exist and starts the 400 ms duration refresh. The quality
     * button starts hidden and only appears once HLS tracks give it two or more real options.
     */
    private fun setupCustomButtons() {
        bottomControlsContainer = findControl(R.id.bottomControlsContainer)
        btnSpeaker = findControl(R.id.btnSpeaker)
        btnQuality = findControl(R.id.btnQuality)
        btnSpeed = findControl(R.id.btnSpeed)
        btnFullscreenBottom = findControl(R.id.btnFullscreenBottom)
        durationView = findControl(R.id.exo_duration)
        rewButton = findControl(R.id.exo_rew)
        ffwdButton = findControl(R.id.exo_ffwd)

        btnQuality?.visibility = View.GONE
        btnQuality?.text = "Auto"
        btnQuality?.setOnClickListener {
            showQualityDialog()
        }

        rewButton?.setOnClickListener {
            performStepSeek(forward = false)
        }
        ffwdButton?.setOnClickListener {
            performStepSeek(forward = true)
        }

        // The speaker button toggles a pinned volume overlay that hides by itself after
        // CLICK_OVERLAY_HIDE_MS.
        btnSpeaker?.setOnClickListener {
            if (binding.volumeOverlay.visibility == View.VISIBLE && overlayPinnedByButton) {
                hideGestureUiNow()
            } else {
                showVolumeOverlay(pinnedByButton = true)
                scheduleHideGestureUi(CLICK_OVERLAY_HIDE_MS)
            }
        }

        btnSpeed?.text = speedToLabel(selectedSpeed)
        btnSpeed?.setOnClickListener {
            showSpeedDialog()
        }

        btnFullscreenBottom?.setOnClickListener {
            toggleOrientationMode()
            showControls()
        }

        durationView?.setOnClickListener {
            showRemainingTime = !showRemainingTime
            updateDurationDisplay()
        }

        updateDurationDisplay()

        // The runnable is removed before posting so that calling this again does not start a
        // second 400 ms loop.
        handler.removeCallbacks(durationUpdateRunnable)
        handler.post(durationUpdateRunnable)
    }

    /**
     * Network seeks show the spinner and arm the 1200 ms fallback hide. Local files never show it
     * and only clear the seeking flag.
     */
    private fun beginSeekLoadingForNetwork() {
        if (isDownloadedFile) {
            isSeeking = false
            return
        }

        isSeeking = true
        binding.loadingSpinner.visibility = View.VISIBLE
        binding.loadingSpinner.bringToFront()
        handler.removeCallbacks(hideSeekLoadingFallbackRunnable)
        handler.postDelayed(hideSeekLoadingFallbackRunnable, 1200L)
    }

    /**
     * Hides both this screen's spinner and the PlayerView's own buffering bar, so exactly one
     * loading indicator is ever controlled.
     */
    private fun stopSeekLoadingUi() {
        handler.removeCallbacks(hideSeekLoadingFallbackRunnable)
        binding.loadingSpinner.visibility = View.GONE
        val defaultBuffering = binding.playerView.findViewById<ProgressBar>(R.id.exo_buffering)
        defaultBuffering?.visibility = View.GONE
        isSeeking = false
    }

    /**
     * Seeks 10 s from the current position. Forward is capped at the duration when it is known,
     * and back stops at 0, so at 0:05 a back step lands on 0:00. Playback resumes afterwards if
     * the player was set to play when ready.
     */
    private fun performStepSeek(forward: Boolean) {
        val p = player ?: return
        val current = p.currentPosition.coerceAtLeast(0L)
        val duration = p.duration

        val target = if (forward) {
            if (duration > 0L && duration != C.TIME_UNSET) {
                (current + 10_000L).coerceAtMost(duration)
            } else {
                current + 10_000L
            }
        } else {
            (current - 10_000L).coerceAtLeast(0L)
        }

beginSeekLoadingForNetwork()
        p.setSeekParameters(if (isDownloadedFile) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
        p.seekTo(target)
        showSeekHint(if (forward) "+10 sec" else "-10 sec")
        if (p.playWhenReady) p.play()
    }

    /**
     * Resets the quality choice to Auto and empties the option list, so showQualityDialog reports
     * no options until tracks are read again.
     */
    private fun hideQualityButton() {
        currentVideoQualities = emptyList()
        selectedQualityLabel = "Auto"
        btnQuality?.text = "Auto"
        btnQuality?.visibility = View.GONE
    }

    /**
     * Builds the quality menu from the current HLS video tracks. Supported tracks are keyed by
     * height, so two 720p variants collapse into one and the higher bitrate is kept. Tracks with
     * no height are keyed by their negated bitrate and unlabelled tracks by -10,000 minus their
     * index, so those keys never collide with real heights. The result is sorted by height, then
     * by bitrate.
     */
    private fun updateQualityButtonFromTracks() {
        val p = player
        if (p == null) {
            hideQualityButton()
            return
        }

// Top-right quality button only appears for HLS/m3u8 sources.
// Progressive sources such as MP4 do not show it.
        if (!isCurrentStreamHls) {
            hideQualityButton()
            return
        }

        val actualVideoOptions = linkedMapOf<Int, VideoQualityOption>()
        p.currentTracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_VIDEO || !group.isSupported) return@forEach
            for (trackIndex in 0 until group.length) {
                if (!group.isTrackSupported(trackIndex)) continue
                val format = group.getTrackFormat(trackIndex)
                val height = format.height.coerceAtLeast(0)
                val bitrate = format.bitrate.coerceAtLeast(0)
                // Label priority is height, then bitrate, then position; for example 800,000 bps
                // with no height reads "800 kbps".
                val label = when {
                    height > 0 -> "${height}p"
                    bitrate > 0 -> "${bitrate / 1000} kbps"
                    else -> "Quality ${trackIndex + 1}"
                }
                val key = when {
                    height > 0 -> height
                    bitrate > 0 -> -bitrate
                    else -> -10_000 - trackIndex
                }
                val option = VideoQualityOption(label, height, bitrate, group, trackIndex)
                val old = actualVideoOptions[key]
                if (old == null || option.bitrate > old.bitrate) {
                    actualVideoOptions[key] = option
                }
            }
        }

        val actualOptions = actualVideoOptions.values
            .sortedWith(compareBy<VideoQualityOption> { it.height }.thenBy { it.bitrate })

// If an m3u8 has only one real quality, hide the button. If it has 2+, show Auto + quality list.
        if (actualOptions.size < 2) {
            hideQualityButton()
            return
        }

        // Auto is always the first entry, so the list always has at least three items once this
        // point is reached.
        currentVideoQualities = listOf(
            VideoQualityOption("Auto", 0, 0, null, -1, isAuto = true)
        ) + actualOptions

        // A label saved from an earlier track set that is missing now falls back to Auto, so the
        // button never shows a choice that cannot be applied.
        if (currentVideoQualities.none { it.label == selectedQualityLabel }) {
            selectedQualityLabel = "Auto"
        }

        btnQuality?.text = selectedQualityLabel
        btnQuality?.visibility = View.VISIBLE
    }

    /**
     * Tracks are read again before the dialog opens so the list matches what the player offers
     * right now; an empty or single-entry list only shows a notice.
     */
    private fun showQualityDialog() {
        updateQualityButtonFromTracks()
        if (currentVideoQualities.size <= 1) {
            showMiniNotice("No quality options")
            return
        }

        val labels = currentVideoQualities.map { it.label }.toTypedArray()
        // The current choice is found by label; if it is missing, the Auto row at index 0 is
        // checked.
        val checked = currentVideoQualities.indexOfFirst { it.label == selectedQualityLabel }.let { if (it >= 0) it else 0 }

        AlertDialog.Builder(this)
            .setTitle("Video Quality")
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                applyVideoQuality(currentVideoQualities[which])
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Starts from the current track parameters, removes any earlier video override and makes sure
     * video is enabled. A real track then gets a single-track override, while Auto leaves no
     * override so adaptive selection chooses freely. The spinner is shown because a quality switch
     * usually needs new segments.
     */
    private fun applyVideoQuality(option: VideoQualityOption) {
        val p = player ?: return
        val builder = p.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)

        if (!option.isAuto && option.group != null && option.trackIndex >= 0) {
            builder.setOverrideForType(
                TrackSelectionOverride(option.group.mediaTrackGroup, listOf(option.trackIndex))
            )
        }
        selectedQualityLabel = option.label
        p.trackSelectionParameters = builder.build()
        btnQuality?.text = selectedQualityLabel
        beginSeekLoadingForNetwork()
        showMiniNotice("Quality ${option.label}")
        showControls()
    }

    /**
     * Writes either the total length or the time left, for example "-34:30" at 10:30 into a 45:00
     * video. While the duration is unknown it returns and leaves the old text.
     */
    private fun updateDurationDisplay() {
        val textView = durationView ?: return
        val p = player ?: return
        val duration = p.duration
        if (duration <= 0L || duration == C.TIME_UNSET) return

        textView.text = if (showRemainingTime) {
            val remaining = (duration - p.currentPosition.coerceAtLeast(0L)).coerceAtLeast(0L)
            "-${formatTime(remaining)}"
        } else {
            formatTime(duration)
        }
    }

    private fun showSpeedDialog() {
        // This local currentIndex is the checked row in the speed list and hides the episode index
        // field inside this method.
        val currentIndex = speedIndexOrDefault(selectedSpeed)
        AlertDialog.Builder(this)
            .setTitle("Playback Speed")
            .setSingleChoiceItems(speedLabels.toList().toTypedArray(), currentIndex) { dialog, which ->
                selectedSpeed = speedValues[which]
                // During a 2x hold the new speed is only stored; cancelHoldSpeedBoost applies it
                // when the finger lifts.
                if (!isLongPressBoostActive) player?.setPlaybackParameters(PlaybackParameters(selectedSpeed))
                btnSpeed?.text = speedLabels[which]
                showMiniNotice("Speed ${speedLabels[which]}")
                showControls()
                dialog.dismiss()
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /**
     * Moves to the next episode only when one exists and its URL is not blank; in both failure
     * cases the index and the current player are left as they were. Otherwise it pauses and
     * detaches the video surface, updates the title and Next state, and lets playVideo build a new
     * player.
     */
    private fun playNext() {
        if (!hasNextEpisode()) {
            binding.loadingSpinner.visibility = View.GONE
            updateNextButtonState()
            Toast.makeText(this, "No more episodes", Toast.LENGTH_SHORT).show()
            return
        }

        val nextIndex = currentIndex + 1
        val nextUrl = getEpUrl(episodes[nextIndex])

        if (nextUrl.isBlank()) {
            binding.loadingSpinner.visibility = View.GONE
            Toast.makeText(this, "Next episode is not available", Toast.LENGTH_SHORT).show()
            return
        }

        currentIndex = nextIndex
        // Episodes reached this way are played as network streams: HTTP data source, spinner while
        // buffering, keyframe seeks and saved watch time.
        isDownloadedFile = false
        isSeeking = false

        binding.loadingSpinner.visibility = View.VISIBLE
        binding.loadingSpinner.bringToFront()

        player?.pause()
        player?.clearVideoSurface()
        showControls()

        updateEpInfo()
        playVideo(nextUrl)
    }

    /**
     * The servers value is a list of blocks split by "|", each split by "::" with the URL as the
     * third field. For example "name::type::URL|..." yields that URL from the first block. A
     * servers value without a third field falls back to videoUrl, then url, then an empty string.
     */
    private fun getEpUrl(ep: HashMap<String, String>): String {
        val serversStr = ep["servers"]
        if (serversStr != null) {
            val firstBlock = serversStr.split("|").firstOrNull()
            val url = firstBlock?.split("::")?.getOrNull(2)
            if (url != null) return url
        }
        return ep["videoUrl"] ?: ep["url"] ?: ""
    }

    /**
     * Refreshes everything that depends on the episode index: the title text, the top bar layout
     * and the Next button.
     */
    private fun updateEpInfo() {
        fullEpisodeTitle = resolveCurrentEpisodeTitle()
        applyTopBarLayout()
        updateNextButtonState()
    }

    private fun hasNextEpisode(): Boolean {
        // Next is only offered for premium playback.
        if (!isPremiumPlayback) return false
        // True only while at least one episode follows the current one; with 5 episodes (lastIndex
        // 4) it holds for indexes 0 to 3.
        return episodes.isNotEmpty() && currentIndex in 0 until episodes.lastIndex
    }

    /**
     * A disabled Next button also stops taking clicks and is dimmed to 45% opacity with a
     * different text color.
     */
    private fun updateNextButtonState() {
        val canGoNext = hasNextEpisode()
        binding.tvNext.isEnabled = canGoNext
        binding.tvNext.isClickable = canGoNext
        binding.tvNext.alpha = if (canGoNext) 1f else 0.45f
        binding.tvNext.setTextColor(if (canGoNext) Color.WHITE else 0xFF8E403A.toInt())
    }

    /**
     * Builds the display title from the current episode's map, with intent extras as later
     * fallbacks for each part. The order is "Drama - Episode N" when both are known, then the
     * episode's own title, then "Episode N", then the drama title alone, then "Episode". For
     * example, dramaTitle "Rain" and number "3" give "Rain - Episode 3" even if a title is also
     * present.
     */
    private fun resolveCurrentEpisodeTitle(): String {
        if (episodes.isNotEmpty() && currentIndex in episodes.indices) {
            val ep = episodes[currentIndex]
            val dramaTitle = firstNotBlank(
                ep["dramaTitle"],
                ep["drama_name"],
                ep["seriesTitle"],
                ep["seriesName"],
                intent.getStringExtra("dramaTitle"),
                intent.getStringExtra("seriesTitle")
            )
            val epNumber = firstNotBlank(
                ep["number"],
                ep["episodeNumber"],
                ep["epNumber"],
                ep["episode"],
                intent.getStringExtra("number"),
                intent.getStringExtra("episodeNumber"),
                intent.getStringExtra("epNumber")
            )
            val epTitle = firstNotBlank(
                ep["title"],
                ep["episodeTitle"],
                intent.getStringExtra("episodeTitle"),
                intent.getStringExtra("title")
            )

            return when {
                !dramaTitle.isNullOrBlank() && !epNumber.isNullOrBlank() -> "$dramaTitle - Episode $epNumber"
                !epTitle.isNullOrBlank() -> epTitle
                !epNumber.isNullOrBlank() -> "Episode $epNumber"
                !dramaTitle.isNullOrBlank() -> dramaTitle
                else -> "Episode"
            }
        }

        // Used when there is no episode list or the index is out of range; the same priority is
        // applied to intent extras only.
        val directDramaTitle = firstNotBlank(
            intent.getStringExtra("dramaTitle"),
            intent.getStringExtra("seriesTitle")
        )
        val directEpNumber = firstNotBlank(
            intent.getStringExtra("number"),
            intent.getStringExtra("episodeNumber"),
            intent.getStringExtra("epNumber")
        )
        val directEpTitle = firstNotBlank(
            intent.getStringExtra("episodeTitle"),
            intent.getStringExtra("title")
        )

        return when {
            !directDramaTitle.isNullOrBlank() && !directEpNumber.isNullOrBlank() -> "$directDramaTitle - Episode $directEpNumber"
            !directEpTitle.isNullOrBlank() -> directEpTitle
            !directEpNumber.isNullOrBlank() -> "Episode $directEpNumber"
            !directDramaTitle.isNullOrBlank() -> directDramaTitle
            else -> "Episode"
        }
    }

    /**
     * Returns the first value that is neither null nor blank, so an empty string in an earlier key
     * does not hide a later one.
     */
    private fun firstNotBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }

    private fun speedToLabel(speed: Float): String {
        return speedLabels[speedIndexOrDefault(speed)]
    }

    /**
     * Strings with a content, http, https or file scheme are parsed as they are. Any other string
     * is treated as a file path when such a file exists; otherwise it is parsed as is.
     */
    private fun resolveMediaUri(raw: String): Uri {
        return when {
            raw.startsWith("content://") -> Uri.parse(raw)
            raw.startsWith("http://") || raw.startsWith("https://") || raw.startsWith("file://") -> Uri.parse(raw)
            else -> {
                val file = File(raw)
                if (file.exists()) Uri.fromFile(file) else Uri.parse(raw)
            }
        }
    }

    /**
     * Checks that a downloaded source can still be opened before a player is built for it. A
     * content URI counts as readable unless its reported size is exactly 0, and a file URI or bare
     * path must exist. Any exception, or any other scheme, counts as unreadable.
     */
    private fun isDownloadedMediaReadable(uri: Uri): Boolean {
        return try {
            when (uri.scheme?.lowercase()) {
                "content" -> {
                    contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                        pfd.statSize != 0L
                    } ?: false
                }
                "file", "", null -> {
                    val path = if (uri.scheme.isNullOrBlank()) uri.toString() else uri.path.orEmpty()
                    File(path).exists()
                }
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

/**
 * Builds and starts a new player for one URL. It stops the security loop, shows the spinner and
 * releases the previous player first, then checks that a local file is still present, picks the
 * data source and buffer sizes by source type, attaches the listener and media item, and starts
 * playback. The security loop is started again only after playback has been started.
 */
@SuppressLint("SourceLockedOrientationActivity")
    private fun playVideo(url: String) {
        handler.removeCallbacks(liveSecurityRunnable)
        handler.removeCallbacks(hideSeekLoadingFallbackRunnable)
        try {
            binding.loadingSpinner.visibility = View.VISIBLE
            binding.loadingSpinner.bringToFront()
        } catch (_: Exception) {
        }
        val defaultBuffering: ProgressBar? = binding.playerView.findViewById(R.id.exo_buffering)
        defaultBuffering?.visibility = View.GONE

        // Releasing before building keeps a single player decoding at a time; the previous
        // listener goes with the released instance.
        player?.release()
        player = null

        val mediaUri = resolveMediaUri(url)
        // A removed local file ends the activity with a notice instead of letting the player fail
        // with an error.
        if (isDownloadedFile && !isDownloadedMediaReadable(mediaUri)) {
            binding.loadingSpinner.visibility = View.GONE
            Toast.makeText(this, "Downloaded file was removed from storage.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val lowerUrl = url.lowercase()
        // HLS is recognized from the URL text alone, case-insensitively: ".m3u8" anywhere or a
        // "/m3u8" path segment. A stream served as HLS under any other URL is treated as
        // progressive.
        val isHls = lowerUrl.contains(".m3u8") || lowerUrl.contains("/m3u8")

// The top-right 720p/1080p button must only show for HLS streams.
        // Clear quality options left over from the previous video.
        isCurrentStreamHls = isHls
        selectedQualityLabel = "Auto"
        hideQualityButton()

        // Local sources use the default data source; network sources use an HTTP factory with a 12
        // s connect timeout, a 20 s read timeout, a fixed user agent and redirects allowed between
        // http and https.
        val mediaSourceFactory = if (isDownloadedFile) {
            DefaultMediaSourceFactory(DefaultDataSource.Factory(this))
        } else {
            val httpFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(12000)
                .setReadTimeoutMs(20000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("Mozilla/5.0 (Linux; Android) EvlaTra/1.0")

            DefaultMediaSourceFactory(DefaultDataSource.Factory(this, httpFactory))
        }

        // HLS keeps 30 to 300 s buffered, starts after 1 s and resumes after 3 s of rebuffering;
        // progressive sources keep 50 to 300 s with 1.2 s and 4 s. With no byte target and time
        // prioritized, these millisecond limits decide how much is loaded.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (isHls) HLS_MIN_BUFFER_MS else MP4_MIN_BUFFER_MS,
                if (isHls) HLS_MAX_BUFFER_MS else MP4_MAX_BUFFER_MS,
                if (isHls) HLS_BUFFER_FOR_PLAYBACK_MS else MP4_BUFFER_FOR_PLAYBACK_MS,
                if (isHls) HLS_BUFFER_FOR_REBUFFER_MS else MP4_BUFFER_FOR_REBUFFER_MS
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // The 10 s back and forward increments here are what double-tap seekBack and seekForward
        // use.
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)
            .build()
            .also { exo ->
                exo.setSeekParameters(if (isDownloadedFile) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
                exo.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                // The listener only drives UI state; every callback body runs through
                // runOnUiThread before touching views.
                exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                runOnUiThread {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            stopSeekLoadingUi()
                            // Each new player starts at normal speed, so READY applies 2x during a
                            // hold and the chosen speed otherwise.
                            if (isLongPressBoostActive) {
                                player?.setPlaybackParameters(PlaybackParameters(2f))
                            } else {
                                player?.setPlaybackParameters(PlaybackParameters(selectedSpeed))
                            }
                            updateControllerTimeout(player?.isPlaying == true)
                            updateDurationDisplay()

// Resume from the saved position once
                            if (resumePositionMs > 0 && !hasResumed && player != null) {
                                // Resuming happens once and only when the saved position lies
                                // inside the known duration; a position at or past the end is
                                // skipped and left for a later READY to try again.
                                val duration = player?.duration ?: 0L
                                if (duration > 0 && resumePositionMs < duration) {
                                    player?.seekTo(resumePositionMs)
                                    hasResumed = true
                                }
                            }
                        }
                        // Network buffering shows the custom spinner while local buffering hides
                        // it; the PlayerView's own buffering bar is always kept hidden.
                        Player.STATE_BUFFERING -> {
                            if (!isDownloadedFile) {
                                binding.loadingSpinner.visibility = View.VISIBLE
                            } else {
                                binding.loadingSpinner.visibility = View.GONE
                            }
                            defaultBuffering?.visibility = View.GONE
                            updateControllerTimeout(false)
                        }
                        Player.STATE_ENDED -> {
                            stopSeekLoadingUi()
                            updateControllerTimeout(false)
                            // Network sources move to the next episode when one ends. When there
                            // is none, playNext hides the spinner and shows "No more episodes".
                            if (!isDownloadedFile) playNext()
                        }
                        Player.STATE_IDLE -> {
                            stopSeekLoadingUi()
                            updateControllerTimeout(false)
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                runOnUiThread {
                    updateControllerTimeout(isPlaying)
                    updateDurationDisplay()
                    // Showing a visible controller again restarts its hide countdown with the
                    // timeout just set for the new play state.
                    if (binding.playerView.isControllerFullyVisible) {
                        binding.playerView.showController()
                    }
                }
            }

            // Track changes rebuild the quality list, since HLS variants are only known once the
            // playlist has loaded.
            override fun onTracksChanged(tracks: Tracks) {
                runOnUiThread {
                    updateQualityButtonFromTracks()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Seeks from any source, including the controller's own progress bar, show the
                // network spinner; beginSeekLoadingForNetwork does nothing for local files.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    runOnUiThread {
                        beginSeekLoadingForNetwork()
                    }
                }
            }

            // Errors clear the spinner and bring up the controls so the user can leave or try
            // again; the message differs for local and network sources.
            override fun onPlayerError(error: PlaybackException) {
                runOnUiThread {
                    stopSeekLoadingUi()
                    showControls()
                    updateControllerTimeout(false)
                    Toast.makeText(
                        this@PlayerActivity,
                        if (isDownloadedFile) "Downloaded video cannot be played" else "Playback Error - Try another server",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
            }
        player = exoPlayer
        binding.playerView.player = player
        // Runs again now that a player exists, so the new player gets the scaling mode that
        // matches the saved resize mode.
        applySelectedResizeMode(showFeedback = false)
        syncTopControlsVisibility(false)
        binding.playerView.hideController()

        // The MIME type of a local file is guessed from ".mkv", ".webm" or ".avi" appearing
        // anywhere in the URI, case-insensitively, with MP4 otherwise. HLS is marked explicitly
        // and other network URLs are left to the player to detect.
        val mediaItem = if (isDownloadedFile) {
            val mime = when {
                mediaUri.toString().contains(".mkv", true) -> "video/x-matroska"
                mediaUri.toString().contains(".webm", true) -> "video/webm"
                mediaUri.toString().contains(".avi", true) -> "video/avi"
                else -> "video/mp4"
            }
            MediaItem.Builder().setUri(mediaUri).setMimeType(mime).build()
        } else if (isHls) {
            MediaItem.Builder().setUri(mediaUri).setMimeType(MimeTypes.APPLICATION_M3U8).build()
        } else {
            MediaItem.fromUri(mediaUri)
        }

        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
        // Applies the chosen speed right away; the READY handler applies it again once the media
        // is prepared.
        player?.setPlaybackParameters(PlaybackParameters(selectedSpeed))
        showControls()
        // Controls are shown at start and hidden 1.8 s later, but only if playback has begun and
        // the activity is not closing.
        handler.postDelayed({
            if (!isFinishing && !isDestroyed) {
                if (player?.isPlaying == true) {
                    hideControls()
                }
            }
        }, 1800L)

        handler.post(liveSecurityRunnable)
    }

    // ======================================================
// TOP BAR LOGIC
// Portrait: compact two-word title
// Landscape: full title
// ======================================================

    private fun applyTopBarLayout() {
        // Portrait shows the shortened title in smaller text and an icon-only Next button;
        // landscape shows the full title and "Next" with wider padding. The title is hidden when
        // there is no title text.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val compactTitle = buildCompactTitle(fullEpisodeTitle)
        binding.tvEpisodeTitle.text = if (isPortrait) compactTitle else fullEpisodeTitle
        binding.tvEpisodeTitle.isVisible = fullEpisodeTitle.isNotBlank()
        binding.tvEpisodeTitle.textSize = if (isPortrait) 14f else 15.5f

// Portrait: icon-only Next button with narrower padding.
        // Landscape: text label with wider padding.
        binding.tvNext.text = if (isPortrait) "⏭" else "Next ⏭"
        binding.tvNext.setPadding(
            if (isPortrait) dp(10) else dp(18),
            0,
            if (isPortrait) dp(8) else dp(12),
            0
        )
    }

    /**
     * Keeps the part before " - " and shortens it to two words plus "..." when it has more. For
     * example "The Long Road Home - Episode 4" becomes "The Long...", while "Rain - Episode 3"
     * gives "Rain". A title starting with " - " falls back to the whole trimmed title.
     */
    private fun buildCompactTitle(title: String): String {
        val cleanTitle = title.substringBefore(" - ").trim().ifBlank { title.trim() }
        if (cleanTitle.isBlank()) return ""

        val parts = cleanTitle.split(Regex("\\s+")).filter { it.isNotBlank() }
        return if (parts.size <= 2) cleanTitle else parts.take(2).joinToString(" ") + "..."
    }

    /**
     * Converts dp to whole pixels by truncation, for example 18 dp at density 2.75 gives 49 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * The top bar is raised each time it is shown so views brought to the front later do not cover
     * it.
     */
    private fun syncTopControlsVisibility(isVisible: Boolean) {
        binding.topControls.isVisible = isVisible
        if (isVisible) {
            binding.topControls.bringToFront()
        }
    }

    /**
     * Switches from the current orientation: portrait requests sensor landscape, and anything else
     * requests fixed portrait. The notice shows the compact title when entering portrait, or
     * "Portrait mode" when there is none.
     */
    private fun toggleOrientationMode() {
        val wantsLandscape = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        isLandscape = wantsLandscape
        requestedOrientation = if (wantsLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val portraitLabel = buildCompactTitle(fullEpisodeTitle).ifBlank { "Portrait mode" }
        showMiniNotice(if (wantsLandscape) "Landscape mode" else portraitLabel)
    }

    /**
     * Blank text is ignored. A new notice replaces the current one and restarts the hide timer,
     * 850 ms by default.
     */
    private fun showMiniNotice(text: String, durationMillis: Long = 850L) {
        if (text.isBlank()) return
        binding.actionNotice.text = text
        binding.actionNotice.isVisible = true
        binding.actionNotice.bringToFront()
        handler.removeCallbacks(hideActionNoticeRunnable)
        handler.postDelayed(hideActionNoticeRunnable, durationMillis)
    }

    /**
     * Each distinct reason code from SecurityGuard becomes one bullet line, and unknown codes are
     * shown as they are. The dialog cannot be dismissed; its only button closes every activity in
     * the task.
     */
    private fun showSecurityBlockedDialog(reasons: List<String>) {
        val description = reasons.distinct().joinToString(separator = "\n") { reason ->
            when (reason) {
                "vpn_or_proxy_active" -> "• VPN or proxy detected"
                "proxy_flag" -> "• System proxy detected"
                "root_detected" -> "• Rooted device detected"
                "test_keys" -> "• Modified ROM / test keys detected"
                "debugger_attached" -> "• Debugging detected"
                "frida_detected" -> "• Frida / hooking detected"
                "xposed_detected" -> "• Xposed / Magisk Xposed detected"
                "magisk_no_api" -> "• API blocked on Magisk device"
                "emulator_strict" -> "• Emulator detected"
                "suspicious_environment" -> "• Suspicious environment detected"
                "developer_options_enabled" -> "• Developer Options active"
                "usb_debugging_enabled" -> "• USB Debugging active"
                "pin_mismatch" -> "• SSL certificate mismatch"
                else -> "• $reason"
            }
        }

        AlertDialog.Builder(this)
            .setTitle("Security Blocked")
            .setMessage("Protected playback blocked:\n\n$description\n\nPlease close VPN / proxy / capture tools and open the app again.")
            .setPositiveButton("Exit") { _, _ ->
                finishAffinity()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The loop is removed first so it cannot fire again while playback is torn down; the player is
     * then stopped, emptied and released before the dialog opens.
     */
    private fun forceStopForSecurity(reasons: List<String>) {
        handler.removeCallbacks(liveSecurityRunnable)
        binding.loadingSpinner.visibility = View.GONE

        player?.pause()
        player?.stop()
        player?.clearMediaItems()
        player?.release()
        player = null

        runOnUiThread {
            showSecurityBlockedDialog(reasons)
        }
    }

    /**
     * Adds system bar insets to the top bar and bottom bar padding and to the overlay margins. The
     * original padding and margins are captured once here, so each inset pass adds to the layout
     * values instead of stacking on the previous pass.
     */
    private fun setupWindowInsetAdjustments() {
        bottomControlsContainer = findControl(R.id.bottomControlsContainer)

        val topStart = binding.topControls.paddingStart
        val topTop = binding.topControls.paddingTop
        val topEnd = binding.topControls.paddingEnd
        val topBottom = binding.topControls.paddingBottom

        val bottomView = bottomControlsContainer
        val bottomStart = bottomView?.paddingStart ?: 0
        val bottomTop = bottomView?.paddingTop ?: 0
        val bottomEnd = bottomView?.paddingEnd ?: 0
        val bottomBottom = bottomView?.paddingBottom ?: 0

        // These casts require the overlay views to sit directly in a FrameLayout; the same
        // LayoutParams objects are changed and set again on each inset pass.
        val actionTopMargin = (binding.actionNotice.layoutParams as FrameLayout.LayoutParams).topMargin
        val seekBottomMargin = (binding.seekHint.layoutParams as FrameLayout.LayoutParams).bottomMargin
        val volumeLp = binding.volumeOverlay.layoutParams as FrameLayout.LayoutParams
        val brightnessLp = binding.brightnessOverlay.layoutParams as FrameLayout.LayoutParams
        val volumeBottomMargin = volumeLp.bottomMargin
        val volumeEndMargin = volumeLp.marginEnd
        val brightnessBottomMargin = brightnessLp.bottomMargin
        val brightnessStartMargin = brightnessLp.marginStart
        val actionNoticeLp = binding.actionNotice.layoutParams as FrameLayout.LayoutParams
        val seekHintLp = binding.seekHint.layoutParams as FrameLayout.LayoutParams

        // Left and right insets are added to start and end padding as they are. The insets are
        // returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            binding.topControls.setPaddingRelative(
                topStart + systemBars.left,
                topTop + systemBars.top,
                topEnd + systemBars.right,
                topBottom
            )

            bottomView?.setPaddingRelative(
                bottomStart + systemBars.left,
                bottomTop,
                bottomEnd + systemBars.right,
                bottomBottom + systemBars.bottom
            )

            actionNoticeLp.topMargin = actionTopMargin + systemBars.top
            binding.actionNotice.layoutParams = actionNoticeLp

            seekHintLp.bottomMargin = seekBottomMargin + systemBars.bottom
            binding.seekHint.layoutParams = seekHintLp

            volumeLp.bottomMargin = volumeBottomMargin + systemBars.bottom
            volumeLp.marginEnd = volumeEndMargin + systemBars.right
            binding.volumeOverlay.layoutParams = volumeLp

            brightnessLp.bottomMargin = brightnessBottomMargin + systemBars.bottom
            brightnessLp.marginStart = brightnessStartMargin + systemBars.left
            binding.brightnessOverlay.layoutParams = brightnessLp

            insets
        }

        // Asks for an inset pass at once so the adjusted padding is applied before the bars next
        // change.
        ViewCompat.requestApplyInsets(binding.root)
    }

    /**
     * Draws edge to edge behind hidden system bars, which come back briefly on a swipe. On Android
     * 9 and newer the video may also extend into display cutouts on the short edges. It runs again
     * on resume, configuration change and focus gain, because the system can show the bars again
     * at those points.
     */
    private fun enableImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    /**
     * Uses H:MM:SS once an hour is reached and MM:SS below that; for example 3,725,000 ms gives
     * "1:02:05" and 65,000 ms gives "01:05".
     */
    private fun formatTime(timeMs: Long): String {
        val totalSeconds = (timeMs / 1000).toInt()
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Restarts the duration loop and, when a player exists, the security loop; both were stopped
     * in onPause.
     */
    override fun onResume() {
        super.onResume()
        enableImmersiveMode()
        applyTopBarLayout()
        updateDurationDisplay()
        handler.removeCallbacks(durationUpdateRunnable)
        handler.post(durationUpdateRunnable)
        if (player != null) {
            handler.removeCallbacks(liveSecurityRunnable)
            handler.post(liveSecurityRunnable)
        }
    }

    /**
     * Updates the orientation flag and redraws the top bar for the new orientation, keeping it in
     * step with the controller's visibility.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        isLandscape = newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
        enableImmersiveMode()
        applyTopBarLayout()
        syncTopControlsVisibility(binding.playerView.isControllerFullyVisible)
    }

    /**
     * Stops both loops and pauses before saving, so the saved position is the point where playback
     * stopped.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(durationUpdateRunnable)
        handler.removeCallbacks(liveSecurityRunnable)
        player?.pause()
        saveWatchTime()
    }

    /**
     * Keeps the position of the episode being played under recent_watch_prefs / watch_time_<id>
     * (the drama page sends it back as resumePositionMs) and the recent-watch entry Home lists.
     */
    private fun saveWatchTime() {
        // Without a player there is no position to save, so nothing is written.
        val p = player ?: return
        // While the one seek to resumePositionMs is still to come (READY not reached), it stays the saved point.
        val seekPending = resumePositionMs > 0 && !hasResumed && (p.duration <= 0 || resumePositionMs < p.duration)
        val position = if (seekPending) resumePositionMs else p.currentPosition
        // Local files, a missing episode list, an index out of range and an episode without an id
        // all end without writing anything.
        if (isDownloadedFile || episodes.isEmpty() || currentIndex !in episodes.indices) return
        val ep = episodes[currentIndex]
        val episodeId = ep["id"].orEmpty()
        if (episodeId.isBlank()) return
        val prefs = getSharedPreferences("recent_watch_prefs", MODE_PRIVATE)
        // Missing fields fall back to intent extras or defaults: season to the "season" extra or
        // 1, episodeNumber to 1 when "number" is not an integer, and the poster to "poster" when
        // "thumbnail" is blank.
        val entry = JSONObject()
            .put("dramaId", ep["dramaId"] ?: intent.getStringExtra("dramaId").orEmpty())
            .put("dramaTitle", ep["dramaTitle"] ?: intent.getStringExtra("dramaTitle").orEmpty())
            .put("season", (ep["season"]?.toIntOrNull() ?: intent.getIntExtra("season", 1)))
            .put("episodeNumber", ep["number"]?.toIntOrNull() ?: 1)
            .put("episodeId", episodeId)
            .put("episodeTitle", ep["title"].orEmpty())
            .put("poster", ep["thumbnail"].orEmpty().ifBlank { ep["poster"].orEmpty() })
            .put("positionMs", position)
            .put("time", System.currentTimeMillis())
        // One entry a drama: the newest episode watched replaces the older one.
        val old = runCatching { JSONArray(prefs.getString("recent_watch_list", "[]")) }.getOrDefault(JSONArray())
        // The new entry goes first, then older entries from other dramas in their old order, up to
        // 20 entries in total. Entries that cannot be read as objects are skipped, and a stored
        // list that does not parse is replaced.
        val list = JSONArray().put(entry)
        for (i in 0 until old.length()) {
            val e = old.optJSONObject(i) ?: continue
            if (e.optString("dramaId") != entry.optString("dramaId") && list.length() < 20) list.put(e)
        }
        // The position is saved twice: per episode id, and inside the recent-watch entry.
        prefs.edit().putLong("watch_time_$episodeId", position).putString("recent_watch_list", list.toString()).apply()
    }

    /**
     * Regaining focus after a dialog or a system panel hides the system bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableImmersiveMode()
    }

    /**
     * All pending callbacks are dropped first so no runnable touches a released player.
     * saveWatchTime runs before release because it returns early when the player is null.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        saveWatchTime()
        player?.release()
        player = null
    }

    /**
     * One selectable screen mode: an AspectRatioFrameLayout resize constant, the glyph on the mode
     * button and the name used in the notice and content description.
     */
    private data class ResizeModeOption(
        val mode: Int,
        val shortLabel: String,
        val feedbackLabel: String,
        val iconGlyph: String
    )

    /**
     * One row in the quality dialog. group and trackIndex identify the track for a
     * TrackSelectionOverride; the Auto row uses null and -1 and is the only row with isAuto set.
     */
    internal data class VideoQualityOption(
        val label: String,
        val height: Int,
        val bitrate: Int,
        val group: Tracks.Group?,
        val trackIndex: Int,
        val isAuto: Boolean = false
    )

/**
 * Keys for the player preferences and the timing and buffer values used above.
 */
companion object {
        private const val PREFS_PLAYER = "player_prefs"
        private const val KEY_RESIZE_MODE_INDEX = "resize_mode_index"
        /**
         * Measured in raw pixels, not dp, so the distance needed to start a drag looks smaller on
         * denser screens.
         */
        private const val GESTURE_TRIGGER_THRESHOLD_PX = 14f
        /**
         * Controller timeouts in milliseconds, chosen by updateControllerTimeout from the play
         * state.
         */
        private const val CONTROLS_TIMEOUT_PLAYING_MS = 2_200
        private const val CONTROLS_TIMEOUT_PAUSED_MS = 1_600
        private const val CLICK_OVERLAY_HIDE_MS = 3_000L

        /**
         * Passed to DefaultLoadControl for HLS sources, in order: minimum buffer, maximum buffer,
         * buffer needed to start and buffer needed to resume after a stall.
         */
        private const val HLS_MIN_BUFFER_MS = 30_000
        private const val HLS_MAX_BUFFER_MS = 300_000
        private const val HLS_BUFFER_FOR_PLAYBACK_MS = 1_000
        private const val HLS_BUFFER_FOR_REBUFFER_MS = 3_000

        /**
         * The same four buffer values for progressive and local sources; the larger minimum keeps
         * more media loaded ahead of the play position.
         */
        private const val MP4_MIN_BUFFER_MS = 50_000
        private const val MP4_MAX_BUFFER_MS = 300_000
        private const val MP4_BUFFER_FOR_PLAYBACK_MS = 1_200
        private const val MP4_BUFFER_FOR_REBUFFER_MS = 4_000
    }

}
