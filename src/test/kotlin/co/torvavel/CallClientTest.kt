/*
 * Tests the call client on Robolectric against the cameras and audio devices from addHostDevices.
 * The tests cover joining and leaving together with the audio mode, camera choice and capture
 * format, publishing, participants across two clients, listener delivery, bad URLs, device listing
 * and release of the camera. Listener events are queued on the main looper, so tests call idle()
 * before checking them. Every client made through client() is recorded and destroyed after the
 * test.
 */
package co.torvavel

import android.media.AudioDeviceInfo as Device
import android.media.AudioManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.CameraCapturer

@RunWith(RobolectricTestRunner::class)
class CallClientTest {
    private val url = "https://calls.example.test/room"
    private val events = mutableListOf<String>()
    private val clients = mutableListOf<CallClient>()
    /**
     * Reads the live mode from the system audio service, so it shows whatever the client set.
     */
    private val audioMode get() = context.getSystemService(AudioManager::class.java)!!.mode

    @Before
    fun setUp() = addHostDevices()

    @After
    fun tearDown() = clients.forEach { it.onDestroy() }

    /**
     * By default each client logs its events into events; passing null gives a client with no
     * listener. Recording the client in clients lets tearDown destroy it even when the test fails.
     */
    private fun client(listener: CallClientListener? = EventLog(events::add)) =
        CallClient.create(context).also { clients += it; listener?.let(it::addListener) }

    /**
     * Turns the camera on with the given constraints and returns whether the resulting inputs
     * report it as enabled.
     */
    private suspend fun CallClient.camera(settings: VideoConstraints) =
        updateInputs(Update(InputSettingsUpdate(camera = CameraInput(true, settings)))).camera.isEnabled

    /**
     * addHostDevices names the back camera "0" and the front camera "1".
     */
    private val cameraName get() = (CallClient.capturer as CameraCapturer).cameraName

    @Test
    fun createsAClientFromAContext() {
        assertEquals(CallState.initialized, client().callState())
    }

    @Test
    fun joinsACallWithAudioInCommunicationMode() = runBlocking<Unit> {
        val client = client()
        client.join(url, ClientSettingsUpdate(InputSettingsUpdate(CameraInput(true), MicrophoneInput(true))))
        idle()
        assertEquals(CallState.joined, client.callState())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode)
        assertTrue(client.inputs().camera.isEnabled && client.inputs().microphone.isEnabled)
    }

    @Test
    fun leavesTheCallAndGivesAudioBack() = runBlocking<Unit> {
        val client = client()
        client.join(url)
        // leave follows join with nothing idled between them, and the mode must still end as
        // MODE_NORMAL, Robolectric's starting mode.
        client.leave()
        idle()
        assertEquals(CallState.left, client.callState())
        assertEquals(AudioManager.MODE_NORMAL, audioMode)
    }

    @Test
    fun turnsTheCameraOnInTheFormatAskedFor() = runBlocking<Unit> {
        val client = client(null)
        // Asks for the front camera at 29.97 fps and width 640, with no height.
        val settings = VideoConstraints(null, Constraint(ideal = FacingMode.user), Constraint(ideal = 29.97), Constraint(ideal = 640))
        val inputs = client.updateInputs(Update(InputSettingsUpdate(CameraInput(true, settings), MicrophoneInput(true))))
        assertEquals(InputSettings(CameraInput(true, settings), MicrophoneInput(true)), client.inputs())
        assertEquals(inputs, client.inputs())
        assertEquals("1", cameraName)
        // No height asks for the largest, which the stand-in camera limits to 1080.
        val resolved = ShadowLog.getLogsForTag("StaticCallClient").last { it.msg.startsWith("Resolved") }
        // The requested 29.97 fps is logged as 29, so it is cut to a whole number rather than
        // rounded to 30.
        assertEquals("Resolved width:640 height:1080 fps:29", resolved.msg)
    }

    @Test
    fun picksTheCameraByDeviceIdElseByFacingMode() = runBlocking<Unit> {
        val client = client()
        // An exact deviceId wins over facingMode: the back camera "0" is chosen even though the
        // front camera is asked for.
        client.camera(VideoConstraints(Constraint(exact = "0"), Constraint(ideal = FacingMode.user)))
        assertEquals("0", cameraName)
        client.camera(VideoConstraints(facingMode = Constraint(ideal = FacingMode.user)))
        assertEquals("1", cameraName)
        // With no constraints at all, the back camera "0" is chosen.
        client.camera(VideoConstraints())
        assertEquals("0", cameraName)
        // A device id that no camera has leaves the camera disabled and posts an error event,
        // which is delivered once the looper runs.
        assertFalse(client.camera(VideoConstraints(Constraint(exact = "7"))))
        idle()
        assertTrue(events.any { it.startsWith("error") })
    }

    @Test
    fun publishesTheCamera() = runBlocking<Unit> {
        val client = client()
        val publishing = client.updatePublishing(Update(PublishingSettingsUpdate(camera = Publishing(true))))
        idle()
        assertEquals(PublishingSettings(Publishing(true), Publishing(false)), publishing)
        assertEquals(publishing, client.publishing())
        // Only the publishing event appears, so updatePublishing sends no state or input events
        // here.
        assertEquals(listOf("publishing $publishing"), events)
    }

    @Test
    fun listsTheParticipantsInTheSameCall() = runBlocking<Unit> {
        val first = client(null)
        val second = client(null)
        first.join(url)
        // second turns its microphone on and publishes it, but never turns its camera on.
        second.join(url, ClientSettingsUpdate(InputSettingsUpdate(microphone = MicrophoneInput(true))))
        second.updatePublishing(Update(PublishingSettingsUpdate(microphone = Publishing(true))))
        val local = second.participants().local
        // participants() is read without idle(), so these values come straight from the clients,
        // not from events; first sees the same participant with local set to false.
        assertEquals(Participant(local.id, true, false, true), local)
        assertEquals(mapOf(local.id to local.copy(local = false)), first.participants().remote)
        assertEquals(setOf(first.participants().local.id), second.participants().remote.keys)
    }

    @Test
    fun sendsEventsOnceToEachListenerOnTheMainThread() = runBlocking<Unit> {
        // Tags each event with whether it ran on the main looper, so every expected entry ends in
        // " true".
        val listener = EventLog { events += "$it ${Looper.myLooper() == Looper.getMainLooper()}" }
        // This listener removes itself on the first call state event from inside delivery; the
        // expected list shows the other listener still gets that event.
        val first = client(object : CallClientListener { override fun onCallStateUpdated(state: CallState) = clients[0].removeListener(this) })
        first.addListener(listener)
        // The same listener is added twice but must receive each event only once.
        first.addListener(listener)
        first.join(url)
        val second = client(null)
        second.join(url)
        second.updatePublishing(Update(PublishingSettingsUpdate(camera = Publishing(true))))
        second.leave()
        idle()
        // The listener is removed before first leaves, so first's leaving and left states are not
        // in the list.
        first.removeListener(listener)
        first.leave()
        idle()
        // This is second as first sees it: not local, and camera false even though second
        // publishes it, because second never enabled its camera input.
        val other = Participant(second.participants().local.id, false, false, false)
        val expected = listOf("call state joining", "call state joined") + listOf("joined", "updated", "left").map { "participant $it $other" }
        assertEquals(expected.map { "$it true" }, events)
    }

    @Test
    fun failsToJoinWhatIsNotACallUrl() {
        val client = client()
        // An empty URL makes join throw UnknownCallClientError, and it also posts exactly one
        // error event.
        assertThrows(UnknownCallClientError::class.java) { runBlocking { client.join("") } }
        idle()
        assertTrue(events.single().startsWith("error"))
    }

    @Test
    fun listsMicrophonesSpeakersAndCameras() {
        val inputs = listOf(Device.TYPE_BUILTIN_MIC, Device.TYPE_BUILTIN_MIC, Device.TYPE_BLUETOOTH_SCO, Device.TYPE_WIRED_HEADSET, Device.TYPE_USB_DEVICE)
        val outputs = listOf(Device.TYPE_BUILTIN_EARPIECE, Device.TYPE_BUILTIN_SPEAKER, Device.TYPE_BLUETOOTH_SCO, Device.TYPE_BLUETOOTH_A2DP, Device.TYPE_HDMI)
        // Inputs get ids 0 to 4 and the name "I"; outputs get ids 5 to 9 and the name "O".
        setAudioDevices(inputs.mapIndexed { id, type -> audioDevice(type, id, "I") }, outputs.mapIndexed { id, type -> audioDevice(type, id + 5, "O") })
        val devices = client().availableDevices()
        val listed = listOf(devices.microphone, devices.speaker, devices.camera).flatten().joinToString { "${it.deviceId} ${it.label}" }
        // Labels are the device name plus a type label. The two built-in microphones are numbered
        // 1 and 2, the earpiece becomes Earphone Speaker, both Bluetooth outputs become Bluetooth
        // Speaker, and the USB input and HDMI output are not listed.
        val microphones = "0 I Built-in Microphone 1, 1 I Built-in Microphone 2, 2 I Bluetooth Microphone, 3 I Wired Microphone"
        val speakers = "5 O Earphone Speaker, 6 O Built-in Speaker, 7 O Bluetooth Speaker, 8 O Bluetooth Speaker"
        assertEquals("$microphones, $speakers, 0 Back Camera, 1 Front Camera", listed)
    }

    @Test
    fun destroyFreesTheCamera() = runBlocking<Unit> {
        val client = client()
        client.camera(VideoConstraints())
        client.onDestroy()
        // Removing the client from clients keeps tearDown from destroying it a second time.
        clients.remove(client)
        assertNull(CallClient.capturer)
    }
}
