/*
 * Routes system media-session transport callbacks (play, pause, stop, next, previous, seek, media
 * buttons, commands and custom actions) into the module's playback functions. Once the JS runtime
 * is initialized and an event handler exists, each callback is also reported as a "remoteCommand"
 * event with source "mediaSession". Play and pause pass a debounce check and then a duplicate-key
 * check; stop, next and previous pass only the duplicate check, and seek passes neither.
 * Media-button intents and command or action strings go to shared handlers, and the framework
 * default runs when those return false.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.content.Intent
import android.media.session.MediaSession
import android.os.Bundle
import android.os.ResultReceiver
import android.view.KeyEvent
import io.dcloud.uts._uO

open class AndroidMediaSessionCallback : MediaSession.Callback() {
  override fun onPlay() {
    debugLogAndroid(
      "[lizhao-bg-audio][android] MediaSession onPlay enter",
      "lastSessionStatus=" + (lastSessionStatus),
      "ownPlaying=" + (isPlayingForOwnSession())
    )
    // A true result from either guard ends the callback with no playback change and no event.
    if (shouldDebounceTransportCommand("play")) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPlay skipped (debounced)")
      return
    }
    if (shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_PLAY)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPlay skipped (duplicate)")
      return
    }
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPlay")
    // onPlay acts as a toggle: if this session is already playing, a play press pauses it instead.
    // The state is read once, so the emitted command names the action actually taken, not the
    // state after it.
    val playingNow = isPlayingForOwnSession()
    if (playingNow) {
      pauseByAndroid(null)
    } else {
      playByNotification()
    }
    // Events go out only when the JS side has initialized the runtime and set a handler; the
    // playback change happens either way.
    if (runtimeInitializedByJs && eventHandler != null) {
      emit(
        "remoteCommand",
        _uO(
          "command" to if (playingNow) "pause" else "play",
          "source" to "mediaSession",
          "handled" to true
        )
      )
    }
  }

  override fun onPause() {
    debugLogAndroid(
      "[lizhao-bg-audio][android] MediaSession onPause enter",
      "lastSessionStatus=" + (lastSessionStatus),
      "ownPlaying=" + (isPlayingForOwnSession())
    )
    if (shouldDebounceTransportCommand("pause")) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPause skipped (debounced)")
      return
    }
    if (shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_PAUSE)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPause skipped (duplicate)")
      return
    }
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onPause")
    pauseByAndroid(null)
    if (runtimeInitializedByJs && eventHandler != null) {
      emit("remoteCommand", _uO(
      "command" to "pause",
      "source" to "mediaSession",
      "handled" to true
    ))
    }
  }

  override fun onStop() {
    if (shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_STOP)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onStop skipped (duplicate)")
      return
    }
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onStop")
    stopByAndroid(null)
    if (runtimeInitializedByJs && eventHandler != null) {
      emit("remoteCommand", _uO(
      "command" to "stop",
      "source" to "mediaSession",
      "handled" to true
    ))
    }
  }

  override fun onSkipToNext() {
    if (shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_NEXT)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onSkipToNext skipped (duplicate)")
      return
    }
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onSkipToNext")
    // handled is whatever skipToNextByNotification returns, so the event can report false. The
    // queue index, queue length and current track id are read after the skip, so they describe the
    // state after it.
    val handled = skipToNextByNotification()
    if (runtimeInitializedByJs && eventHandler != null) {
      emit("remoteCommand", _uO(
      "command" to "next",
      "source" to "mediaSession",
      "handled" to handled,
      "queueIndex" to queueIndexByJs,
      "queueLength" to queueTracksByJs.length,
      "currentTrackId" to getCurrentTrackIdForDiagnostics()
    ))
    }
  }

  override fun onSkipToPrevious() {
    if (shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onSkipToPrevious skipped (duplicate)")
      return
    }
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onSkipToPrevious")
    // Reported the same way as onSkipToNext, using the result of the previous-track skip.
    val handled = skipToPrevByNotification()
    if (runtimeInitializedByJs && eventHandler != null) {
      emit("remoteCommand", _uO(
      "command" to "prev",
      "source" to "mediaSession",
      "handled" to handled,
      "queueIndex" to queueIndexByJs,
      "queueLength" to queueTracksByJs.length,
      "currentTrackId" to getCurrentTrackIdForDiagnostics()
    ))
    }
  }

  override fun onSeekTo(pos: Long) {
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onSeekTo", pos)
    // MediaSession delivers pos in milliseconds; the toSeconds result is both the seek target and
    // the reported position.
    val position = toSeconds(pos.toDouble())
    seekToPositionByNotification(position)
    if (runtimeInitializedByJs && eventHandler != null) {
      emit("remoteCommand", _uO(
      "command" to "seek",
      "position" to position,
      "source" to "mediaSession",
      "handled" to true
    ))
    }
  }

  override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onMediaButtonEvent", mediaButtonIntent.action)
    // If no key event can be read from the extras, the framework default handling runs.
    val event = readMediaButtonKeyEventFromExtras(mediaButtonIntent.extras)
    if (event == null) {
      return super.onMediaButtonEvent(mediaButtonIntent)
    }
    // Non-down actions such as ACTION_UP are consumed with true, so a single press triggers one
    // action instead of two.
    if (event.action != KeyEvent.ACTION_DOWN) {
      return true
    }
    // Returning true once the shared key-code handler acts keeps the framework from also
    // dispatching onPlay or onPause for the same press.
    if (handleMediaButtonKeyCode(event.keyCode)) {
      return true
    }
    return super.onMediaButtonEvent(mediaButtonIntent)
  }

  override fun onCommand(command: String, extras: Bundle?, cb: ResultReceiver?) {
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onCommand", command)
    // Command names that the shared handler recognizes stop here; all others go to the framework,
    // which may answer through cb.
    if (handleTransportCommandName(command)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onCommand handled", command)
      return
    }
    super.onCommand(command, extras, cb)
  }

  override fun onCustomAction(action: String, extras: Bundle?) {
    debugLogAndroid("[lizhao-bg-audio][android] MediaSession onCustomAction", action)
    // Custom actions go through the same name handler as onCommand.
    if (handleTransportCommandName(action)) {
      debugLogAndroid("[lizhao-bg-audio][android] MediaSession onCustomAction handled", action)
      return
    }
    super.onCustomAction(action, extras)
  }
}
