/*
 * Turns Android audio-focus changes into module events. Transient and permanent loss both emit an
 * "interruption" with action "pause" and then a "pause" remoteCommand, but only permanent loss
 * records the focus as lost. Gain records the focus as regained and emits an interruption with
 * action "none", without any command. Any other change value, such as a duckable loss, is ignored.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.media.AudioManager
import io.dcloud.uts._uO

open class AudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
  override fun onAudioFocusChange(focusChange: Int) {
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      emit(
        "interruption",
        _uO(
          "reason" to "audio_focus_loss_transient",
          "action" to "pause"
        )
      )
      emit("remoteCommand", _uO("command" to "pause"))
      return
    }
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      setHasAudioFocus(false)
      emit(
        "interruption",
        _uO(
          "reason" to "audio_focus_loss",
          "action" to "pause"
        )
      )
      emit("remoteCommand", _uO("command" to "pause"))
      return
    }
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      setHasAudioFocus(true)
      emit(
        "interruption",
        _uO(
          "reason" to "audio_focus_gain",
          "action" to "none"
        )
      )
    }
  }
}
