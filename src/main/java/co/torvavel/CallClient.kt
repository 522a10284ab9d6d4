/*
 * Wraps a native call engine that is reached through a Long handle. Construction initializes the
 * WebRTC peer connection factory, stores a weak application context, creates the native object and
 * registers it as a listener. Instance methods turn settings into JSON, pass them with the handle
 * to external functions, and decode the JSON that comes back. The on* methods pass events to every
 * registered listener. The companion's @JvmStatic methods build camera and audio tracks from JSON
 * constraints and list devices as JSON, sharing one camera capturer across all clients. onDestroy
 * must come last, because it zeroes the handle and disposes the shared capturer.
 */
package co.torvavel

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Capturer
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer

class CallClient internal constructor(
    private var appContext: Context
) {
    /**
     * Stays 0 until the constructor sets it from new(), and goes back to 0 in onDestroy. Every
     * external call that takes a handle is given this value.
     */
    private var nativeHandle: Long = 0
    /**
     * Starts managing audio after a successful join and stops when leave is called.
     */
    private val audioManager: DailyAudioManager = DailyAudioManager(appContext)

    private val tag = this::class.java.simpleName
    /**
     * CopyOnWriteArrayList makes each dispatch loop iterate a snapshot, so adding or removing a
     * listener during a callback does not break the loop.
     */
    private val listeners = CopyOnWriteArrayList<CallClientListener>()

    init {
        val options = PeerConnectionFactory.InitializationOptions.builder(appContext)
            .createInitializationOptions()

        // The peer connection factory must be initialized before the native engine is set up
        // below.
        PeerConnectionFactory.initialize(options)

        // runBlocking holds the constructing thread until native setup finishes on
        // Dispatchers.Default, so nativeHandle is set by the time the constructor returns.
        runBlocking {
            withContext(Dispatchers.Default) {
                // Set before initialize() and new() because the companion methods read this
                // context for the camera enumerator and the audio service. It is shared, so the
                // most recently constructed client replaces it.
                contextLeak = WeakReference(appContext)
                initialize()
                nativeHandle = new(this@CallClient)
                // Registration needs the handle, so it must come after new().
                nativeAddListener(nativeHandle)
            }
        }
    }

    /**
     * The companion is passed as the events handler to each capturer it creates. Only
     * onFirstFrameAvailable does any work.
     */
    companion object : CameraVideoCapturer.CameraEventsHandler {
        /**
         * There is one capturer for the whole process. createCapturer replaces it, and onDestroy
         * disposes it.
         */
        var capturer: VideoCapturer? = null
        lateinit var enumerator:CameraEnumerator

        /**
         * Capture textures use the same EGL context as VideoView's renderer.
         */
        private var sharedEglBase: EglBase = VideoView.eglBase

        /**
         * Companion properties initialize in textual order, so sharedEglBase is read before the
         * library loads and the texture helper is created after.
         */
        init {
            System.loadLibrary("daily-android-sdk")
        }

        /**
         * Created once, together with the companion, on a thread named VideoCapturerThread. Every
         * capturer is initialized with this same helper.
         */
        private var surfaceTextureHelper: SurfaceTextureHelper =
            SurfaceTextureHelper.create(
                "VideoCapturerThread",
                sharedEglBase.eglBaseContext
            )
        /**
         * Reading this before any CallClient has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var contextLeak: WeakReference<Context>

        /** The public way to make a client, as the constructor is internal. */
        fun create(context: Context) = CallClient(context.applicationContext)

        /**
         * Synchronized on the companion, the same lock onDestroy takes around the capturer. Wraps
         * the native stream pointer and adds at most one video track and one audio track to it.
         */
        @JvmStatic
        @Synchronized
        fun getUserMedia(
            peerConnectionFactory: PeerConnectionFactory,
            nativeStream: Long,
            jsonConstraints: String
        ) {
            val stream =  MediaStream(nativeStream)
            Log.d("StaticCallClient", "json constraints: $jsonConstraints")
            // The default Json instance throws on malformed input and on unknown keys.
            val mediaConstraints =
                Json.decodeFromString<MediaConstraints>(jsonConstraints)
            Log.d("StaticCallClient", "media constraints: $mediaConstraints")
            if (mediaConstraints.video != null) {
                val deviceId = mediaConstraints.video.deviceId?.exact
                val facingMode = mediaConstraints.video.facingMode
                val frameRate = mediaConstraints.video.frameRate
                val cWidth = mediaConstraints.video.width
                val cHeight = mediaConstraints.video.height
                enumerator = if (Camera2Enumerator.isSupported(contextLeak.get())) Camera2Enumerator(contextLeak.get()) else Camera1Enumerator()
                val deviceNames = enumerator.deviceNames
                if (deviceId != null) {
                    // single throws NoSuchElementException if no camera name equals
                    // deviceId.exact.
                    val device = deviceNames.single(){it == deviceId}
                    Log.d("StaticCallClient", "Selected camera is $device")
                    capturer = createCapturer(device)
                } else {
                    // Each matching camera replaces the previous capturer, so the last match wins.
                    // wants is true only when facingMode.ideal is user, so a missing facingMode
                    // selects back-facing cameras.
                    for(device in enumerator.deviceNames) {
                        val front = enumerator.isFrontFacing(device)
                        val wants = facingMode?.ideal == FacingMode.user
                        if (front == wants)
                            capturer = createCapturer(device)
                    }
                }
                val videoTrackId = UUID.randomUUID()
                // Arguments are isScreencast = false and alignTimestamps = true.
                val videoSource = peerConnectionFactory.createVideoSource(false,true)
                val videoTrack =
                    peerConnectionFactory.createVideoTrack(videoTrackId.toString(), videoSource)
                // Frames from the capturer go through the source's capturerObserver into
                // videoSource, and from there into videoTrack.
                capturer?.initialize(
                    surfaceTextureHelper,
                    contextLeak.get(),
                    videoSource.capturerObserver
                )

                capturer?.let {
                    // Any missing ideal becomes Int.MAX_VALUE. For example, width ideal 1280 with
                    // no height and no frameRate requests 1280 × MAX_VALUE × MAX_VALUE, and WebRTC
                    // picks the closest supported format.
                    val width = cWidth?.ideal ?: Int.MAX_VALUE
                    val height = cHeight?.ideal ?: Int.MAX_VALUE
                    val fps = frameRate?.ideal?.toInt() ?: Int.MAX_VALUE
                    it.changeCaptureFormat(width, height, fps)
                }
                stream.addTrack(videoTrack)
            }
            if (mediaConstraints.audio != null){
                val audioTrackId = UUID.randomUUID()
                // The name is fully qualified because this package's MediaConstraints type would
                // otherwise shadow WebRTC's. The empty constraints give a default audio source.
                val audioTrack = peerConnectionFactory.createAudioTrack(
                    audioTrackId.toString(),
                    peerConnectionFactory.createAudioSource(org.webrtc.MediaConstraints())
                )
                stream.addTrack(audioTrack)
            }
        }

        /**
         * Returns a JSON array that lists audio inputs, then audio outputs, then cameras.
         */
        @JvmStatic
        @Synchronized
        fun enumerateDevices (
        ): String {

            // If the weak reference has been cleared, get() is null and this cast throws.
            val audioManager = contextLeak.get()?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val deviceList = mutableListOf<MediaDeviceInfo>()
            // Numbers built-in mics in the order the system reports them. Two mics become "…
            // Built-in Microphone 1" and "… Built-in Microphone 2".
            var builtinMic: Int = 1
            for (devInfo in audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                var audioDeviceName: String = ""

                when (devInfo.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_MIC -> audioDeviceName = "${devInfo.productName} Built-in Microphone ${builtinMic++}"
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> audioDeviceName = "${devInfo.productName} Bluetooth Microphone"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> audioDeviceName = "${devInfo.productName} Wired Microphone"
                }
                // Device types without a case above keep an empty name and are left out.
                if (audioDeviceName.length > 0) {
                    val mediaDevice = MediaDeviceInfo(devInfo.id.toString(), "", "audioinput", audioDeviceName)
                    deviceList.add(mediaDevice)
                }
            }

            for (devInfo in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                var audioDeviceName: String = ""
                when (devInfo.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> audioDeviceName = "${devInfo.productName} Earphone Speaker"
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> audioDeviceName = "${devInfo.productName} Built-in Speaker"
                    // SCO and A2DP are both labeled Bluetooth Speaker, so one headset can appear
                    // twice with different ids.
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> audioDeviceName = "${devInfo.productName} Bluetooth Speaker"
                }
                if (audioDeviceName.length > 0) {
                    val mediaDevice = MediaDeviceInfo(devInfo.id.toString(), "", "audiooutput", audioDeviceName)
                    deviceList.add(mediaDevice)
                }
            }

            // Camera failures are caught, so the audio devices found so far are still returned.
            // This also reassigns the enumerator shared with getUserMedia.
            try {
                enumerator = if (Camera2Enumerator.isSupported(contextLeak.get())) Camera2Enumerator(contextLeak.get()) else Camera1Enumerator()
                for(device in enumerator.deviceNames) {
                    var cameraDeviceName = "Front Camera"
                    if (!enumerator.isFrontFacing(device))
                        cameraDeviceName = "Back Camera"
                    // The id is the enumerator's device name, which is what getUserMedia compares
                    // against deviceId.exact.
                    val mediaCameraDevice = MediaDeviceInfo(device, "", "videoinput", cameraDeviceName)
                    deviceList.add(mediaCameraDevice)
                }
            } catch (e: Exception) {
                Log.e("StaticCallClient", "enumerate CameraList exception: $e")
            }
            val jstr = Json.encodeToString(deviceList)
            Log.d("StaticCallClient", jstr)

            return jstr
        }

        override fun onCameraClosed() {

        }

        override fun onCameraDisconnected() {

        }

        /**
         * Only logs the resolved capture format. Both exceptions are swallowed, so a reflection
         * failure never propagates into the capture callback.
         */
        override fun onFirstFrameAvailable() {
            try {
                if (capturer is Camera2Capturer){
                    // Reads the capturer's private session and its capture format to log the resolved format
                    val cfg = (Camera2Capturer::class.java.superclass.getFieldValue(capturer as Camera2Capturer, "currentSession")?.let { it.javaClass.getFieldValue(it, "captureFormat") } as? CameraEnumerationAndroid.CaptureFormat)
                    Log.d("StaticCallClient", "Resolved width:${cfg?.width} height:${cfg?.height} fps:${cfg?.framerate}")
                }
            }  catch (e: NoSuchFieldException) {
            }  catch (e: java.lang.RuntimeException) {
            }
        }

        /**
         * A null receiver gives null. The field is made accessible before it is read. A missing
         * field is rethrown with just its name, and an access failure is wrapped in
         * RuntimeException; onFirstFrameAvailable catches both.
         */
        private fun Class<*>?.getFieldValue(obj: Any, name: String): Any? {
            try {
                return this?.getDeclaredField(name)?.let {
                    it.isAccessible = true
                    it[obj]
                }
            } catch (e: NoSuchFieldException) {
                throw NoSuchFieldException(name)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            }
        }

        override fun onCameraError(errorDescription: String?) {
        }

        override fun onCameraFreezed(errorDescription: String?) {
        }

        override fun onCameraOpening(cameraName: String?) {
        }

        /**
         * Stops and disposes any existing capturer before creating a new one, so at most one
         * capturer is open at a time. The companion becomes its events handler.
         */
        private fun createCapturer(device: String) : VideoCapturer {
            capturer?.stopCapture()
            capturer?.dispose()
            capturer = null
            return enumerator.createCapturer(device, this)
        }

    }

    /**
     * Each dispatch locks this client, so events reach listeners one at a time, on the thread that
     * delivered them. The other on* methods follow the same pattern.
     */
    internal fun onParticipantUpdated(participant: Participant) {
        synchronized(this) {
            listeners.forEach {
                it.onParticipantUpdated(participant)
            }
        }
    }

    fun onParticipantJoined(participant: Participant) {
        synchronized(this) {
            listeners.forEach {
                it.onParticipantJoined(participant)
            }
        }
    }

    fun onError(message: String) {
        synchronized(this) {
            listeners.forEach {
                it.onError(message)
            }
        }
    }

    fun onCallStateUpdated(state: CallState) {

        synchronized(this) {
            listeners.forEach {
                it.onCallStateUpdated(state)
            }
        }
    }

    fun onInputsUpdated(inputSettings: InputSettings) {
        synchronized(this) {
            listeners.forEach {
                it.onInputsUpdated(inputSettings)
            }
        }
    }

    fun onPublishingUpdated(publishingSettings: PublishingSettings) {
        synchronized(this) {
            listeners.forEach {
                it.onPublishingUpdated(publishingSettings)
            }
        }
    }

    fun onParticipantLeft(participant: Participant) {
        synchronized(this) {
            listeners.forEach {
                it.onParticipantLeft(participant)
            }
        }
    }

    /**
     * The returned Int is Log.d's result for the native response. Audio management starts only
     * when the native join answers.
     */
    suspend fun join(url: String, clientSettings: ClientSettingsUpdate? = null): Int = coroutineScope {
        var json: String? = null
        if(clientSettings != null) {
            json = Json.encodeToString(clientSettings)
            Log.d(tag, json)
        }
        // The blocking native join runs on Dispatchers.IO. A null result means failure and leads
        // to UnknownCallClientError.
        val join = async(Dispatchers.IO) { joinRequest(this@CallClient, url, json) }
            .await()

        if (join != null) audioManager.startManagingAudio()

        return@coroutineScope if (join != null)
            Log.d(tag, join)
        else throw UnknownCallClientError()
    }

    /**
     * All the work is done by updateInputsTask, which receives this client.
     */
    suspend fun updateInputs(inputSettings: Update<InputSettingsUpdate>?): InputSettings = coroutineScope {
        updateInputsTask(inputSettings, this@CallClient)
    }

    /**
     * Builds a lenient Json instance on each call, so extra native fields are ignored.
     * publishing() uses the default Json instead, which rejects them.
     */
    fun inputs(): InputSettings = Json { ignoreUnknownKeys = true }.decodeFromString(nativeInputs(nativeHandle))

    suspend fun updatePublishing(
        publishSettings: Update<PublishingSettingsUpdate>,
        inputSettings: Update<InputSettingsUpdate>? = null
        ): PublishingSettings = coroutineScope {
        val publisherJson = Json.encodeToString(UpdateSerializer(PublishingSettingsUpdate.serializer()), publishSettings)
        Log.d(tag, "Update publishing: ${publisherJson}")
        val inputsJson = if(inputSettings != null) Json.encodeToString(UpdateSerializer(InputSettingsUpdate.serializer()), inputSettings ) else null
        // The three-argument call resolves to the top-level external function, not this member,
        // because only its parameter types fit.
        val publishingJson = async(Dispatchers.Default) { updatePublishing(nativeHandle, publisherJson, inputsJson) }
            .await()
        Log.d(tag, "Returned publishing: ${publishingJson}")
        return@coroutineScope Json.decodeFromString<PublishingSettings>(publishingJson)
    }

    fun publishing(): PublishingSettings = Json.decodeFromString(nativePublishing(nativeHandle))
    /**
     * Indexes CallState by the native integer, so native values must follow the enum's declaration
     * order. A value outside that range throws ArrayIndexOutOfBoundsException.
     */
    fun callState() = CallState.values()[nativeCallState(nativeHandle)]
    fun participants():Participants = nativeParticipants(nativeHandle).toParticipants()

    /**
     * The contains check skips duplicates, so each listener receives each event once.
     */
    fun addListener(callClientListener: CallClientListener) {
        listeners.let {
            if(!it.contains(callClientListener))
                it.add(callClientListener)
        }
    }

    fun removeListener(callClientListener: CallClientListener) {
        listeners.let {
            if(it.contains(callClientListener))
                it.remove(callClientListener)
        }
    }

    fun eventListener(jsonEvent: String) {
        // Each event gets a new MainScope, so eventListenerTask runs on the main thread while this
        // method returns at once.
        MainScope().launch { eventListenerTask(jsonEvent, this@CallClient) }
    }

    fun leave() {
        // Leaves natively first, then releases audio management.
        nativeLeave(nativeHandle)
        audioManager.stopManagingAudio()
    }

    fun availableDevices(): AvailableDevices {
        return Json { ignoreUnknownKeys = true }.decodeFromString(nativeAvailableDevices(nativeHandle))
    }

    fun onDestroy() {
        // The native listener is removed before destruction, so no callbacks arrive on a destroyed
        // engine. After this, the zeroed handle must not be used by any other method.
        nativeRemoveListener(nativeHandle)
        nativeDestroy(nativeHandle)
        nativeHandle = 0
        // Locks the companion, which the @Synchronized getUserMedia also uses, so the capturer
        // cannot be replaced while it is being disposed.
        synchronized(Companion) {
            capturer?.stopCapture()
            capturer?.dispose()
            capturer = null
        }
        nativeCleanup()
    }

}

/**
 * These bind to the library loaded in the companion's init. Each one that takes a handle expects
 * nativeHandle.
 */
private external fun nativeCallState(handle: Long): Int
private external fun nativePublishing(handle: Long): String
private external fun nativeInputs(handle: Long): String
private external fun nativeParticipants(handle: Long): CppParticipants
private external fun nativeAddListener(handle: Long)
private external fun nativeRemoveListener(handle: Long)
private external fun nativeLeave(handle: Long)
private external fun nativeDestroy(handle: Long)
private external fun updatePublishing(handle: Long, publisherUpdate: String, inputsUpdate: String?): String
private external fun nativeAvailableDevices(handle: Long): String
private external fun nativeCleanup()

/**
 * Receives the client that native events will target, and returns the handle stored in
 * nativeHandle.
 */
private external fun new(eventListener: CallClient): Long

private external fun initialize()

private external fun joinRequest(eventListener: CallClient, url: String, clientSettings: String?): String?
