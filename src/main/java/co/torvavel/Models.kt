/*
 * Defines the data exchanged with the native side as JSON through kotlinx.serialization: call
 * state, participants, input and publishing settings with their all-optional update forms, and
 * device lists. Enum constants are lower-case, so their names are the exact JSON strings, such as
 * "joined" or "environment".
 */
package co.torvavel

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

@Serializable
enum class CallState { initialized, joining, joined, leaving, left }

@Serializable
data class Participant(val id: String, val local: Boolean, val camera: Boolean, val microphone: Boolean)

@Serializable
data class Participants(val local: Participant, val remote: Map<String, Participant>)

/** What the native side returns: the local participant's JSON and the others' JSON. */
class CppParticipants(val local: String, val remote: Array<String>) {
    /**
     * Decodes the local JSON and each remote string, then keys the remotes by id; if two share an
     * id, the later one stays.
     */
    fun toParticipants() = Participants(
        Json.decodeFromString(local),
        remote.map { Json.decodeFromString<Participant>(it) }.associateBy { it.id }
    )
}

/**
 * Null fields equal their defaults, which kotlinx Json leaves out by default, so Constraint(ideal
 * = 30.0) encodes as {"ideal":30.0}.
 */
@Serializable
data class Constraint<T>(val exact: T? = null, val ideal: T? = null)

@Serializable
enum class FacingMode { user, environment }

@Serializable
data class VideoConstraints(
    val deviceId: Constraint<String>? = null,
    val facingMode: Constraint<FacingMode>? = null,
    val frameRate: Constraint<Double>? = null,
    val width: Constraint<Int>? = null,
    val height: Constraint<Int>? = null
)

@Serializable
data class MediaConstraints(val video: VideoConstraints? = null, val audio: Boolean? = null)

@Serializable
data class InputSettings(val camera: CameraInput, val microphone: MicrophoneInput)

/**
 * CameraInput(true) therefore turns the camera on with no constraints.
 */
@Serializable
data class CameraInput(val isEnabled: Boolean, val settings: VideoConstraints = VideoConstraints())

@Serializable
data class MicrophoneInput(val isEnabled: Boolean)

/**
 * Either field may be null, so an update can name the camera alone or the microphone alone.
 */
@Serializable
data class InputSettingsUpdate(val camera: CameraInput? = null, val microphone: MicrophoneInput? = null)

@Serializable
data class PublishingSettings(val camera: Publishing, val microphone: Publishing)

@Serializable
data class Publishing(val isPublishing: Boolean)

@Serializable
data class PublishingSettingsUpdate(val camera: Publishing? = null, val microphone: Publishing? = null)

@Serializable
data class ClientSettingsUpdate(val inputs: InputSettingsUpdate? = null, val publishing: PublishingSettingsUpdate? = null)

/**
 * Has no serializer of its own; it reaches JSON only through UpdateSerializer.
 */
class Update<T>(val value: T)

/** Writes an Update as its value alone. */
class UpdateSerializer<T>(private val valueSerializer: SerializationStrategy<T>) : SerializationStrategy<Update<T>> {
    /**
     * Reusing the value's descriptor leaves no trace of the wrapper:
     * Update(InputSettingsUpdate(microphone = MicrophoneInput(true))) encodes as
     * {"microphone":{"isEnabled":true}}.
     */
    override val descriptor = valueSerializer.descriptor
    override fun serialize(encoder: Encoder, value: Update<T>) = valueSerializer.serialize(encoder, value.value)
}

@Serializable
data class MediaDeviceInfo(val deviceId: String, val groupId: String, val kind: String, val label: String)

@Serializable
data class AvailableDevices(
    val camera: List<MediaDeviceInfo>,
    val microphone: List<MediaDeviceInfo>,
    val speaker: List<MediaDeviceInfo>
)

class UnknownCallClientError : Exception()
