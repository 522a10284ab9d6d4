/*
 * Carries a client's calls and events across the native boundary as JSON. updateInputsTask encodes
 * an input update, runs the native updateInputs off the caller's thread and decodes the inputs it
 * returns. eventListenerTask decodes one native event and passes its payload to the client
 * callback that its action names.
 */
package co.torvavel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** A native event: its action and its one payload. */
@Serializable
internal data class Event(
    val action: String,
    val state: CallState? = null,
    val participant: Participant? = null,
    val inputs: InputSettings? = null,
    val publishing: PublishingSettings? = null,
    val message: String? = null
)

/** A null update changes nothing and returns the current inputs. */
suspend fun updateInputsTask(update: Update<InputSettingsUpdate>?, client: CallClient): InputSettings {
    /**
     * UpdateSerializer writes only the wrapped value, so the native side receives a bare
     * InputSettingsUpdate object.
     */
    val json = update?.let { Json.encodeToString(UpdateSerializer(InputSettingsUpdate.serializer()), it) }
    /**
     * The blocking native call runs on Dispatchers.IO, and its JSON result is decoded back on the
     * caller's dispatcher.
     */
    return Json.decodeFromString(withContext(Dispatchers.IO) { updateInputs(client, json) })
}

fun eventListenerTask(jsonEvent: String, client: CallClient) {
    val event = Json.decodeFromString<Event>(jsonEvent)
    // An action not listed here is ignored. A listed action without its field throws at !!; for
    // example, "error" with no message throws.
    when (event.action) {
        "call-state-updated" -> client.onCallStateUpdated(event.state!!)
        "participant-joined" -> client.onParticipantJoined(event.participant!!)
        "participant-updated" -> client.onParticipantUpdated(event.participant!!)
        "participant-left" -> client.onParticipantLeft(event.participant!!)
        "inputs-updated" -> client.onInputsUpdated(event.inputs!!)
        "publishing-updated" -> client.onPublishingUpdated(event.publishing!!)
        "error" -> client.onError(event.message!!)
    }
}

private external fun updateInputs(eventListener: CallClient, inputsUpdate: String?): String
