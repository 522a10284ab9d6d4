/*
 * Switches audio to communication mode and holds focus during a call, then on stop drops the focus
 * and restores the earlier mode.
 */
package co.torvavel

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Puts the device's audio in call mode while a call lasts, and gives back what it changed. */
class DailyAudioManager(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
    private var previousMode: Int? = null

    fun startManagingAudio() {
        // The mode is saved only on the first start, so a second start keeps the pre-call mode
        // rather than MODE_IN_COMMUNICATION.
        if (previousMode == null) previousMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.requestAudioFocus(focusRequest)
    }

    fun stopManagingAudio() {
        audioManager.abandonAudioFocusRequest(focusRequest)
        // A stop with no earlier start finds null and leaves the mode alone; clearing the saved
        // mode lets the next start save it afresh.
        previousMode?.let { audioManager.mode = it }
        previousMode = null
    }
}
