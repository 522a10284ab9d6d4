/*
 * Prepares the Robolectric device state that the tests and the example rely on. audioDevice builds
 * AudioDeviceInfo objects and patches their hidden port fields by reflection, and setAudioDevices
 * installs them in the shadow AudioManager. addHostDevices adds two cameras plus one microphone
 * and one speaker, idle runs the queued main-looper work, and EventLog turns each listener
 * callback into one line of text.
 */
package co.torvavel

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioSystem
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers

// The host's part on Robolectric, for the tests and the example: devices, the main looper, events.

val context get() = RuntimeEnvironment.getApplication()

fun audioDevice(type: Int, id: Int, name: String): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
    // Robolectric's builder sets only the type, so the name and id are written into the device's
    // port and into its handle, which getId reads.
    val port = ReflectionHelpers.getField<Any>(it, "mPort")
    ReflectionHelpers.setField(port, "mName", name)
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    // The builder maps types as outputs, which leaves a built-in microphone unknown.
    if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC)
}

/**
 * Replaces both device lists at once; the device-listing test calls it again to replace the pair
 * from addHostDevices.
 */
fun setAudioDevices(inputs: List<AudioDeviceInfo>, outputs: List<AudioDeviceInfo>) =
    shadowOf(context.getSystemService(AudioManager::class.java)).run {
        setInputDevices(inputs)
        setOutputDevices(outputs)
    }

/** A back camera "0", a front camera "1", a microphone and a speaker. */
fun addHostDevices() {
    for (facing in listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT)) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        // LENS_FACING_BACK is 1 and LENS_FACING_FRONT is 0, so the back camera gets id "0" and the
        // front camera gets "1".
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("${1 - facing}", characteristics)
    }
    // One built-in microphone with id 1 and one built-in speaker with id 2, both named Phone.
    setAudioDevices(
        listOf(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Phone")),
        listOf(audioDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Phone"))
    )
}

/**
 * Runs every task queued on the main looper; until then, listener events posted there are not
 * delivered.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Each callback records a prefix naming the event followed by the data's toString, for example
 * "call state joined" or "participant left Participant(id=…, local=false, …)".
 */
class EventLog(private val record: (String) -> Unit) : CallClientListener {
    override fun onCallStateUpdated(state: CallState) = record("call state $state")
    override fun onParticipantJoined(participant: Participant) = record("participant joined $participant")
    override fun onParticipantUpdated(participant: Participant) = record("participant updated $participant")
    override fun onParticipantLeft(participant: Participant) = record("participant left $participant")
    override fun onInputsUpdated(inputSettings: InputSettings) = record("inputs $inputSettings")
    override fun onPublishingUpdated(publishingSettings: PublishingSettings) = record("publishing $publishingSettings")
    override fun onError(message: String) = record("error $message")
}
