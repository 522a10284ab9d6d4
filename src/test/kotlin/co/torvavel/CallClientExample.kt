/*
 * Runs a scripted session. One client joins with camera and microphone, and a second joins the
 * same room with its microphone published. Each stage is printed, then both clients leave and are
 * destroyed.
 */
package co.torvavel

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.CameraCapturer

/** The library in use: `mvn -B test -Dtest=CallClientExample [-Dcall.url=...]`. */
@RunWith(RobolectricTestRunner::class)
class CallClientExample {
    @Test
    fun run() = runBlocking<Unit> {
        addHostDevices()
        ShadowLog.stream = System.out
        val url = System.getProperty("call.url", "https://calls.example.test/hello")

        val client = CallClient.create(context)
        client.addListener(EventLog { println("event: $it") })
        // The arguments are deviceId, facingMode, frameRate, width and height: any device, ideally
        // the front camera at 30 fps and 1280x720.
        val camera = VideoConstraints(null, Constraint(ideal = FacingMode.user), Constraint(ideal = 30.0), Constraint(ideal = 1280), Constraint(ideal = 720))
        client.join(url, ClientSettingsUpdate(InputSettingsUpdate(CameraInput(true, camera), MicrophoneInput(true))))
        // Listener events run on the main looper, so idle() delivers them before the state is
        // read.
        idle()
        println("camera: ${(CallClient.capturer as CameraCapturer).cameraName}")
        println("call state: ${client.callState()}\ninputs: ${client.inputs()}\npublishing: ${client.publishing()}")

        val other = CallClient.create(context)
        other.join(url, ClientSettingsUpdate(InputSettingsUpdate(microphone = MicrophoneInput(true))))
        other.updatePublishing(Update(PublishingSettingsUpdate(microphone = Publishing(true))))
        idle()
        println("participants: ${client.participants()}\ndevices: ${client.availableDevices()}")

        // Both clients leave and the looper is idled before onDestroy, so the leave events are
        // printed first.
        other.leave()
        client.leave()
        idle()
        other.onDestroy()
        client.onDestroy()
    }
}
