/*
 * Forwards playback commands from the web page to a single NativeVideoSurface, running every
 * surface call on the Android UI thread. Most command methods read and check their arguments on
 * the calling thread, then pass a lambda to onMainThread. That helper creates the surface on first
 * use, runs the lambda, and resolves or rejects the call. Only stop and release never create a
 * surface. Release and destroy clear the field, so the next command builds a fresh surface.
 * Surface events reach the page through notifyListeners.
 */
package com.zenlalix.tv.player

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.LinkedHashMap

/**
 * The command surface the web player drives the native video stack through.
 */
@CapacitorPlugin(name = "NativePlayer")
class NativePlayerPlugin : Plugin() {
    /**
     * The shared surface is set and cleared only inside UI-thread blocks. Null means the next
     * command through onMainThread builds a new one.
     */
    @Volatile
    private var surface: NativeVideoSurface? = null

    @PluginMethod
    fun load(call: PluginCall) {
        // orEmpty folds a missing url into "", so absent and empty urls are both rejected before
        // any UI-thread work.
        val url = call.getString("url").orEmpty()
        if (url.isEmpty()) {
            call.reject("A url is required to load a stream.")
            return
        }
        val userAgent = call.getString("userAgent")
        // A missing start position or loadId becomes 0.
        val startPositionMs = call.getWholeNumber("startPositionMs") ?: 0L
        val loadId = call.getWholeNumber("loadId") ?: 0L
        val headers = LinkedHashMap<String, String>()
        // optString turns each value into text. Entries whose text is empty are dropped, and the
        // LinkedHashMap keeps the page's key order.
        call.getObject("headers")?.let { obj ->
            for (key in obj.keys()) {
                val value = obj.optString(key, "")
                if (value.isNotEmpty()) headers[key] = value
            }
        }
        onMainThread(call) { it.load(url, headers, userAgent, startPositionMs, loadId) }
    }

    @PluginMethod
    fun play(call: PluginCall) = onMainThread(call) { it.play() }

    @PluginMethod
    fun pause(call: PluginCall) = onMainThread(call) { it.pause() }

    @PluginMethod
    fun seek(call: PluginCall) {
        // Only an absent position is rejected. A value such as 5000 that arrives as an Integer
        // still counts through getWholeNumber.
        val position = call.getWholeNumber("positionMs")
        if (position == null) {
            call.reject("A positionMs is required to seek.")
            return
        }
        onMainThread(call) { it.seek(position) }
    }

    @PluginMethod
    fun setRate(call: PluginCall) {
        // A missing rate falls back to 1.
        val rate = call.getFloat("rate") ?: 1f
        onMainThread(call) { it.setRate(rate) }
    }

    @PluginMethod
    fun setVolume(call: PluginCall) {
        val volume = call.getFloat("volume") ?: 1f
        val muted = call.getBoolean("muted", false) ?: false
        onMainThread(call) { it.setVolume(volume, muted) }
    }

    @PluginMethod
    fun selectAudioTrack(call: PluginCall) {
        // A missing index becomes -1 and is passed to the surface unchanged.
        val index = call.getInt("index") ?: -1
        onMainThread(call) { it.selectAudioTrack(index) }
    }

    @PluginMethod
    fun selectTextTrack(call: PluginCall) {
        val index = call.getInt("index") ?: -1
        onMainThread(call) { it.selectTextTrack(index) }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // With no activity this resolves rather than rejecting, unlike onMainThread. Stop before
        // any load just resolves, because it never creates a surface.
        val activity = activity
        if (activity == null) {
            call.resolve()
            return
        }
        activity.runOnUiThread {
            try {
                surface?.stop()
                call.resolve()
            } catch (error: Throwable) {
                call.reject(error.message ?: error.javaClass.simpleName)
            }
        }
    }

    @PluginMethod
    fun release(call: PluginCall) {
        val activity = activity
        if (activity == null) {
            call.resolve()
            return
        }
        activity.runOnUiThread {
            try {
                surface?.release()
                call.resolve()
            } catch (error: Throwable) {
                call.reject(error.message ?: error.javaClass.simpleName)
            } finally {
                // This runs even when release throws, so a half-released surface is never reused.
                surface = null
            }
        }
    }

    override fun handleOnPause() {
        // Pause playback when the app goes to the background.
        val activity = activity ?: return
        // Any error is swallowed, since nothing waits on a result here.
        activity.runOnUiThread {
            try {
                surface?.pause()
            } catch (error: Throwable) {
                // Best-effort pause on the way to background.
            }
        }
    }

    override fun handleOnDestroy() {
        val activity = activity ?: return
        activity.runOnUiThread {
            try {
                surface?.release()
            } catch (error: Throwable) {
                // Best-effort teardown.
            }
            surface = null
        }
    }

    /** The page's whole numbers arrive as Integer when they fit an int, and getLong returns null for those. */
    private fun PluginCall.getWholeNumber(name: String): Long? = getLong(name) ?: getInt(name)?.toLong()

    /** Runs a command on the UI thread, creating the surface lazily on first use. */
    private fun onMainThread(call: PluginCall, block: (NativeVideoSurface) -> Unit) {
        val activity = activity
        if (activity == null) {
            call.reject("The player has no activity to draw into.")
            return
        }
        activity.runOnUiThread {
            try {
                // The emit callback is what routes surface events back to the page's listeners.
                val surface = this.surface ?: NativeVideoSurface(
                    activity = activity,
                    webView = bridge.webView,
                    emit = { event, data -> notifyListeners(event, data) },
                ).also { this.surface = it }
                block(surface)
                // The call resolves only after the block returns. A throw instead rejects with its
                // message, or the class name when the message is null.
                call.resolve()
            } catch (error: Throwable) {
                call.reject(error.message ?: error.javaClass.simpleName)
            }
        }
    }
}
