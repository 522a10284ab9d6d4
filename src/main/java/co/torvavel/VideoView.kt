/*
 * Keeps one EGL base per process, created on first use of the companion.
 */
package co.torvavel

import org.webrtc.EglBase

/** Video rendering shares one EGL context with the camera capturer. */
class VideoView {
    companion object {
        val eglBase: EglBase = EglBase.create()
    }
}
