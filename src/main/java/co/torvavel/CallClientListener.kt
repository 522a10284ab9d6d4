/*
 * Declares the callbacks for call state, participants joining, changing and leaving, input and
 * publishing changes, and errors; a listener overrides only the ones it needs.
 */
package co.torvavel

/** Receives a CallClient's events on the main thread; each callback does nothing unless overridden. */
interface CallClientListener {
    fun onCallStateUpdated(state: CallState) {}
    fun onParticipantJoined(participant: Participant) {}
    fun onParticipantUpdated(participant: Participant) {}
    fun onParticipantLeft(participant: Participant) {}
    fun onInputsUpdated(inputSettings: InputSettings) {}
    fun onPublishingUpdated(publishingSettings: PublishingSettings) {}
    fun onError(message: String) {}
}
