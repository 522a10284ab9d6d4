// Stand-in for the WebRTC Android API, which is served only as Android native code: the members
// that CallClient calls. Cameras come from Android's CameraManager or android.hardware.Camera; a
// capturer records its session's format and captures no frames; tracks carry no media.
package org.webrtc

import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class EglBase private constructor() {
    class Context
    val eglBaseContext = Context()
    /**
     * Builds an empty object with no EGL context, unlike WebRTC's EglBase.create(), which creates
     * a real one.
     */
    companion object { fun create() = EglBase() }
}

class SurfaceTextureHelper {
    companion object { fun create(threadName: String, sharedContext: EglBase.Context) = SurfaceTextureHelper() }
}

class PeerConnectionFactory {
    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { fun builder(context: Context) = Builder() }
    }
    /**
     * Does nothing here, whereas WebRTC loads and initializes its native library in this call.
     */
    companion object { fun initialize(options: InitializationOptions) {} }

    fun createVideoSource(isScreencast: Boolean, alignTimestamps: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = MediaStreamTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = MediaStreamTrack(id)
}

class MediaConstraints
class CapturerObserver
class VideoSource { val capturerObserver = CapturerObserver() }
class AudioSource
class MediaStreamTrack(val id: String)

class MediaStream(nativeStream: Long) {
    val tracks = mutableListOf<MediaStreamTrack>()
    fun addTrack(track: MediaStreamTrack) = tracks.add(track)
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context?, capturerObserver: CapturerObserver)
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler): CameraVideoCapturer
}

object CameraEnumerationAndroid {
    class CaptureFormat(val width: Int, val height: Int, val framerate: Int)
}

class CameraSession(val captureFormat: CameraEnumerationAndroid.CaptureFormat)

/** The stand-in camera offers formats up to 1920x1080 at 30 fps. */
open class CameraCapturer(val cameraName: String, private val events: CameraVideoCapturer.CameraEventsHandler) :
    CameraVideoCapturer {
    private var currentSession: CameraSession? = null

    /**
     * Ignores its arguments, whereas WebRTC's camera capturer keeps them for capturing.
     */
    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, context: Context?, capturerObserver: CapturerObserver) {}

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        currentSession = CameraSession(
            CameraEnumerationAndroid.CaptureFormat(minOf(width, 1920), minOf(height, 1080), minOf(framerate, 30))
        )
        // Reports a first frame at once on the caller's thread, whereas WebRTC reports it only
        // when the camera delivers a frame.
        events.onFirstFrameAvailable()
    }

    override fun stopCapture() {
        currentSession = null
    }

    override fun dispose() = stopCapture()
}

class Camera2Capturer(cameraName: String, events: CameraVideoCapturer.CameraEventsHandler) : CameraCapturer(cameraName, events)

class Camera2Enumerator(context: Context?) : CameraEnumerator {
    private val cameras = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    override val deviceNames: Array<String> get() = cameras.cameraIdList
    override fun isFrontFacing(deviceName: String) =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler) =
        Camera2Capturer(deviceName, eventsHandler)

    companion object {
        /** Camera2 serves when no camera is a legacy one. */
        fun isSupported(context: Context?) = Camera2Enumerator(context).run {
            deviceNames.none {
                cameras.getCameraCharacteristics(it).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                    CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        }
    }
}

class Camera1Enumerator : CameraEnumerator {
    /**
     * Names are bare indexes here; WebRTC's Camera1Enumerator names cameras like "Camera 0, Facing
     * back, Orientation 90".
     */
    override val deviceNames get() = Array(Camera.getNumberOfCameras()) { it.toString() }
    override fun isFrontFacing(deviceName: String) =
        Camera.CameraInfo().also { Camera.getCameraInfo(deviceName.toInt(), it) }.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler) =
        CameraCapturer(deviceName, eventsHandler)
}
