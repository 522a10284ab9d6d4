// Stand-in for the native call library libdaily-android-sdk, the maker's call engine and server,
// which cannot be had: daily-android-sdk.c forwards each JNI function here. An in-memory call core
// with no server and no media; clients that join the same URL in one process are in one room.
package co.torvavel

import java.net.URI
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.webrtc.PeerConnectionFactory

/**
 * Keeps a table from numeric handles to per-client records holding call state, input and
 * publishing settings, and answers each call with JSON strings for the JNI side. Joining, leaving
 * and updates send JSON events to the client's own eventListener only while it listens, and to
 * every other client with an equal URL. Every entry point is synchronized on the object, so the
 * table and counters change under one lock.
 */
object NativeCallCore {
    private class Client(val callClient: CallClient) {
        val id = UUID.randomUUID().toString()
        var listening = false
        var url: String? = null
        var state = CallState.initialized
        var inputs = InputSettings(CameraInput(false), MicrophoneInput(false))
        var publishing = PublishingSettings(Publishing(false), Publishing(false))

        fun participant(local: Boolean) = Participant(id, local, inputs.camera.isEnabled && publishing.camera.isPublishing,
            inputs.microphone.isEnabled && publishing.microphone.isPublishing)

        fun send(event: Event) {
            if (listening) callClient.eventListener(Json.encodeToString(event))
        }

        fun changeState(newState: CallState) {
            state = newState
            send(Event("call-state-updated", state = state))
        }
    }

    private val clients = mutableMapOf<Long, Client>()
    private var lastHandle = 0L
    private var lastStream = 0L
    private val factory = PeerConnectionFactory()

    private fun client(callClient: CallClient) = clients.values.first { it.callClient === callClient }

    private fun Client.others() = clients.values.filter { it !== this && url != null && it.url == url }

    /** Each input that an update enables gets its media; where that fails, it stays disabled. */
    private fun Client.update(inputsUpdate: InputSettingsUpdate?, publishingUpdate: PublishingSettingsUpdate?) {
        inputsUpdate?.let { update ->
            val camera = update.camera?.let { if (it.isEnabled && !media(MediaConstraints(it.settings))) it.copy(isEnabled = false) else it }
            val microphone = update.microphone?.let { if (it.isEnabled && !media(MediaConstraints(audio = true))) it.copy(isEnabled = false) else it }
            inputs = InputSettings(camera ?: inputs.camera, microphone ?: inputs.microphone)
            send(Event("inputs-updated", inputs = inputs))
        }
        publishingUpdate?.let {
            publishing = PublishingSettings(it.camera ?: publishing.camera, it.microphone ?: publishing.microphone)
            send(Event("publishing-updated", publishing = publishing))
        }
        others().forEach { it.send(Event("participant-updated", participant = participant(false))) }
    }

    private fun Client.media(constraints: MediaConstraints) = try {
        CallClient.getUserMedia(factory, ++lastStream, Json.encodeToString(constraints))
        true
    } catch (e: Exception) {
        send(Event("error", message = "$e"))
        false
    }

    @JvmStatic @Synchronized fun create(callClient: CallClient): Long {
        clients[++lastHandle] = Client(callClient)
        return lastHandle
    }

    @JvmStatic @Synchronized fun setListening(handle: Long, listening: Boolean) {
        clients.getValue(handle).listening = listening
    }

    @JvmStatic @Synchronized fun destroy(handle: Long) {
        clients.remove(handle)
    }

    /** An http(s) URL with a host and a room path joins that room; anything else is an error. */
    @JvmStatic @Synchronized fun join(callClient: CallClient, url: String, clientSettings: String?): String? = client(callClient).run {
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme !in setOf("http", "https") || uri.host == null || uri.path.orEmpty().length < 2) {
            send(Event("error", message = "Not a call URL: $url"))
            return null
        }
        // State passes from joining to joined at once, with no server round trip or room check,
        // unlike the real engine, which waits on its server.
        changeState(CallState.joining)
        clientSettings?.let { Json.decodeFromString<ClientSettingsUpdate>(it) }?.let { update(it.inputs, it.publishing) }
        this.url = url
        changeState(CallState.joined)
        others().forEach { it.send(Event("participant-joined", participant = participant(false))) }
        Json.encodeToString(participant(true))
    }

    @JvmStatic @Synchronized fun leave(handle: Long) = clients.getValue(handle).run {
        changeState(CallState.leaving)
        others().forEach { it.send(Event("participant-left", participant = participant(false))) }
        url = null
        changeState(CallState.left)
    }

    @JvmStatic @Synchronized fun callState(handle: Long) = clients.getValue(handle).state.ordinal

    @JvmStatic @Synchronized fun inputs(handle: Long) = Json.encodeToString(clients.getValue(handle).inputs)

    @JvmStatic @Synchronized fun publishing(handle: Long) = Json.encodeToString(clients.getValue(handle).publishing)

    @JvmStatic @Synchronized fun updateInputs(callClient: CallClient, inputsUpdate: String?) = client(callClient).run {
        inputsUpdate?.let { update(Json.decodeFromString(it), null) }
        Json.encodeToString(inputs)
    }

    @JvmStatic @Synchronized fun updatePublishing(handle: Long, publishingUpdate: String, inputsUpdate: String?) =
        clients.getValue(handle).run {
            update(inputsUpdate?.let { Json.decodeFromString(it) }, Json.decodeFromString(publishingUpdate))
            Json.encodeToString(publishing)
        }

    @JvmStatic @Synchronized fun participants(handle: Long) = clients.getValue(handle).run {
        CppParticipants(Json.encodeToString(participant(true)), others().map { Json.encodeToString(it.participant(false)) }.toTypedArray())
    }

    @JvmStatic @Synchronized fun availableDevices(handle: Long): String {
        val devices = Json.decodeFromString<List<MediaDeviceInfo>>(CallClient.enumerateDevices())
        fun ofKind(kind: String) = devices.filter { it.kind == kind }
        return Json.encodeToString(AvailableDevices(ofKind("videoinput"), ofKind("audioinput"), ofKind("audiooutput")))
    }
}
