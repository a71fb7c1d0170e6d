/*
 * Plays a media URL with an ExoPlayer that draws into a SurfaceView placed behind the WebView, and
 * reports player state to the page through `emit`. `load` builds the player and surface on first
 * use through `ensurePlayer`, resets per-load state, sets the HTTP user agent and headers,
 * prepares the item paused and starts a 250 ms tick that sends `timeupdate` while playing. The
 * listener turns state, track and error changes into named events, and every event goes through
 * `send`, which stamps the current `loadId`. The track lists built in `onTracksChanged` are the
 * tables that `selectAudioTrack` and `selectTextTrack` index into. `stop` keeps the player and
 * surface for reuse, while `release` removes both.
 */
package com.zenlalix.tv.player

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

/**
 * The native video layer.
 *
 * Renders into a `SurfaceView` inserted **behind** the Capacitor WebView.
 * While video is shown the WebView background is made transparent so the
 * page UI is drawn on top of the video; otherwise it is painted black.
 */
class NativeVideoSurface(
    private val activity: Activity,
    private val webView: WebView,
    private val emit: (String, JSObject) -> Unit
) {

    /**
     * Null until the first `load`; `release` sets it back to null so the next `load` builds a
     * fresh player and surface.
     */
    private var player: ExoPlayer? = null
    private var surfaceView: SurfaceView? = null

    /** Id of the active load, attached to every emitted event. */
    private var loadId: Long = 0L
    /**
     * Limits behind-live-window recovery to one attempt per load; `load` resets it.
     */
    private var recoveredFromLiveWindow = false
    /**
     * STATE_READY recurs after every rebuffer or seek, so this flag keeps `ready` to once per
     * load.
     */
    private var announcedReady = false

    /**
     * Main-looper handler that runs the tick loop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each entry is a group plus a track index within it, and its list position is the `index`
     * sent to the page. For example, two audio groups with two and one supported tracks give
     * entries 0, 1 and 2.
     */
    private val audioTracks: MutableList<Pair<Tracks.Group, Int>> = mutableListOf()
    private val textTracks: MutableList<Pair<Tracks.Group, Int>> = mutableListOf()

    /**
     * Reads the player on each run but emits only while it is playing, so a paused player posts
     * ticks without sending anything.
     */
    private val tick = object : Runnable {
        override fun run() {
            player?.let {
                if (it.isPlaying) {
                    send(
                        "timeupdate",
                        JSObject()
                            .put("positionMs", it.currentPosition)
                            .put("durationMs", it.duration)
                            .put("bufferedMs", it.bufferedPosition)
                    )
                }
            }
            // Reschedules whether or not a player exists, so only `stopTicking` ends the loop.
            handler.postDelayed(this, TICK_MS)
        }
    }

    // HTTP data source; user agent and headers are set per load
    private val httpFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(15_000)

    // Player
    private fun ensurePlayer(): ExoPlayer {
        player?.let { return it }

        // Created hidden; `load` makes it visible through `setVideoLayerVisible`.
        val view = SurfaceView(activity).apply { visibility = GONE }

        // Requires the WebView to be attached to a ViewGroup; otherwise the exception propagates
        // out of `load` before any load state changes.
        val parent = webView.parent as? ViewGroup
            ?: throw IllegalStateException("The Capacitor WebView has no parent view to draw behind.")
        // Index 0 makes the surface the first child, so it is drawn beneath the WebView sibling.
        parent.addView(view, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        surfaceView = view

        // The media source factory wraps the shared `httpFactory`, so the user agent and headers
        // set in `load` reach the data sources the player opens.
        val p = ExoPlayer.Builder(activity)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
            .apply {
                setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus = */ true)
                setWakeMode(C.WAKE_MODE_NETWORK) // Tvde CPU açık kalsın
                setVideoSurfaceView(view)
                // `listener` is declared further down but is initialized during construction, so
                // it is already set by the time `load` reaches this call.
                addListener(listener)
            }

        player = p
        return p
    }

    /**
     * A transparent WebView background lets the video show through the page, and keepScreenOn
     * follows visibility.
     */
    private fun setVideoLayerVisible(visible: Boolean) {
        surfaceView?.visibility = if (visible) VISIBLE else GONE
        surfaceView?.keepScreenOn = visible
        webView.setBackgroundColor(if (visible) Color.TRANSPARENT else Color.BLACK)
    }

    // API

    fun load(url: String, headers: Map<String, String>, userAgent: String?, startPositionMs: Long, loadId: Long) {
        val p = ensurePlayer()
        this.loadId = loadId
        recoveredFromLiveWindow = false
        announcedReady = false
        // After this clear, track selection calls do nothing until the next `tracks` event fills
        // the lists again.
        audioTracks.clear(); textTracks.clear()

        // A null or empty user agent passes null, leaving the factory's default.
        httpFactory.setUserAgent(userAgent.takeUnless { it.isNullOrEmpty() })
        // Replaces the headers from the previous load rather than adding to them.
        httpFactory.setDefaultRequestProperties(headers)

        val item = MediaItem.Builder().setUri(url).build()
        // Zero or a negative value becomes TIME_UNSET, which starts at the item's default
        // position.
        val start = if (startPositionMs > 0) startPositionMs else C.TIME_UNSET
        p.setMediaItem(item, start)
        // Prepared paused, so nothing plays until the page calls `play`.
        p.playWhenReady = false
        p.prepare()

        setVideoLayerVisible(true)
        // `startTicking` first removes any pending tick, so repeated loads never stack loops.
        startTicking()
    }

    fun play()  { player?.play() }
    fun pause() { player?.pause() }
    fun seek(positionMs: Long) { player?.seekTo(positionMs) }
    fun setRate(rate: Float) { player?.setPlaybackSpeed(rate) }

    fun setVolume(volume: Float, muted: Boolean) {
        // Muting writes 0 and does not keep `volume`, so unmuting needs the desired volume passed
        // again.
        player?.volume = if (muted) 0f else volume
    }

    /**
     * Unlike `release`, this keeps the player and surface attached for the next `load`.
     */
    fun stop() {
        stopTicking()
        // Any event sent after this point carries loadId 0.
        loadId = 0
        player?.apply { stop(); clearMediaItems() }
        audioTracks.clear(); textTracks.clear()
        setVideoLayerVisible(false)
    }

    fun release() {
        stopTicking()
        loadId = 0
        // The listener is removed before `release`, so teardown produces no events.
        player?.apply { removeListener(listener); release() }
        player = null

        setVideoLayerVisible(false)
        surfaceView?.let { sv -> (sv.parent as? ViewGroup)?.removeView(sv) }
        surfaceView = null
    }

    /** @param index enumerated position from the last `tracks` event. */
    fun selectAudioTrack(index: Int) {
        val p = player ?: return
        // An out-of-range index is ignored and leaves the current selection as it is.
        val (group, trackIndex) = audioTracks.getOrNull(index) ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
    }

    /** A negative or unknown `index` disables subtitles entirely. */
    fun selectTextTrack(index: Int) {
        val p = player ?: return
        val builder = p.trackSelectionParameters.buildUpon()
        // For example, with three text tracks an index of -1 or 5 turns subtitles off.
        val target = if (index >= 0) textTracks.getOrNull(index) else null
        if (target == null) {
            builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        } else {
            // Re-enabling is needed because an earlier call may have disabled the text type.
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(target.first.mediaTrackGroup, target.second))
        }
        p.trackSelectionParameters = builder.build()
    }

    // ==================== Dinleyici ====================

    private val listener = object : Player.Listener {

        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> {
                    // Every READY sends `buffering` false, including the first one, which also
                    // sends `ready`.
                    send("buffering", JSObject().put("buffering", false))
                    if (!announcedReady) {
                        announcedReady = true
                        send(
                            "ready",
                            JSObject()
                                .put("durationMs", player?.duration ?: C.TIME_UNSET)
                                .put("positionMs", player?.currentPosition ?: 0L)
                        )
                    }
                }
                Player.STATE_BUFFERING -> send("buffering", JSObject().put("buffering", true))
                Player.STATE_ENDED    -> send("ended", JSObject())
                else -> Unit
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            send("playing", JSObject().put("playing", isPlaying))
        }

        override fun onRenderedFirstFrame() {
            send("firstframe", JSObject())
        }

        // Rebuilds both lookup tables from scratch. Each `index` is the list size before the add,
        // so it equals that entry's position.
        override fun onTracksChanged(tracks: Tracks) {
            audioTracks.clear()
            textTracks.clear()

            val audio = JSArray()
            val text = JSArray()
            for (group in tracks.groups) {
                for (i in 0 until group.length) {
                    // Unsupported tracks are skipped, so a sent index can differ from the track's
                    // position inside its group.
                    if (!group.isTrackSupported(i)) continue
                    val f = group.getTrackFormat(i)
                    when (group.type) {
                        C.TRACK_TYPE_AUDIO -> {
                            audio.put(
                                JSObject()
                                    .put("index", audioTracks.size)
                                    .put("lang", f.language ?: "")
                                    .put("label", f.label ?: "")
                                    .put("codec", f.sampleMimeType ?: "")
                                    .put("channels", f.channelCount)
                                    .put("selected", group.isTrackSelected(i))
                            )
                            audioTracks.add(group to i)
                        }
                        C.TRACK_TYPE_TEXT -> {
                            text.put(
                                JSObject()
                                    .put("index", textTracks.size)
                                    .put("lang", f.language ?: "")
                                    .put("label", f.label ?: "")
                                    .put("codec", f.sampleMimeType ?: "")
                                    .put("selected", group.isTrackSelected(i))
                            )
                            textTracks.add(group to i)
                        }
                        else -> Unit
                    }
                }
            }
            send("tracks", JSObject().put("audio", audio).put("text", text))
        }

        override fun onPlayerError(error: PlaybackException) {
            // On the first behind-live-window error of a load, playback jumps to the default
            // position and is prepared again instead of reporting the error.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW &&
                !recoveredFromLiveWindow
            ) {
                // Set before the retry, so a second such error in the same load is reported.
                recoveredFromLiveWindow = true
                // Fall through to reporting the error if the recovery attempt throws
                try { player?.apply { seekToDefaultPosition(); prepare() }; return } catch (_: Throwable) {}
            }
            send("error", describe(error))
        }
    }

    // ==================== Yardımcılar ====================

    private fun send(event: String, data: JSObject) {
        // Exceptions thrown by `emit` are swallowed, so the tick loop and listener callbacks keep
        // running.
        try {
            // `put` changes `data` in place, adding the loadId to the object passed in.
            emit.invoke(event, data.put("loadId", loadId))
        } catch (_: Throwable) {
            // Önemsiz
        }
    }

    private fun startTicking() {
        stopTicking()
        handler.postDelayed(tick, TICK_MS)
    }

    private fun stopTicking() {
        handler.removeCallbacks(tick)
    }

    /**
     * Maps an error code to a coarse kind. For example, ERROR_CODE_IO_BAD_HTTP_STATUS gives
     * "http", plus `httpStatus` when the cause chain holds the response code.
     */
    private fun describe(error: PlaybackException): JSObject {
        val kind = when (error.errorCode) {
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED    -> "network"
            PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED    -> "http"
            PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND             -> "missing"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED   -> "decode"
            PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
            PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
            PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
            PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
            PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
            PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
            PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED           -> "drm"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED  -> "container"
            else                                                       -> "unknown"
        }
        val data = JSObject()
            .put("kind", kind)
            .put("code", error.errorCode)
            .put("name", error.errorCodeName)
            .put("message", error.message ?: "")
        httpStatusOf(error)?.let { data.put("httpStatus", it) }
        return data
    }

    /**
     * Starts from the cause, not the error itself, and returns the first
     * InvalidResponseCodeException's code found, or null.
     */
    private fun httpStatusOf(error: Throwable): Int? {
        var t: Throwable? = error.cause
        while (t != null) {
            if (t is HttpDataSource.InvalidResponseCodeException) {
                return t.responseCode
            }
            t = t.cause
        }
        return null
    }

    private companion object {
        /**
         * 250 ms gives four `timeupdate` events per second while playing.
         */
        const val TICK_MS = 250L
    }
}
