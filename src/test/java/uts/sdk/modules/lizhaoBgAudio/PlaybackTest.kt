/*
 * Checks the module's playback API against Robolectric's fake MediaPlayer and AudioManager: the
 * results of play, seek and skip, what happens at a track's end in each loop mode, rate and volume
 * carrying over, preloading, timeout with auto recovery, debug logging, and audio focus. Each test
 * starts from ModuleTest's reset state and registers fake media. It then calls the API and
 * advances the main looper so prepare delays and playback time take effect. Only after that does
 * it assert on getPlayerState and the recorded events.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.media.AudioManager
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer

class PlaybackTest : ModuleTest() {
  /**
   * A getter, so each use reads the AudioManager shadow of the current test's application.
   */
  private val audio get() = shadowOf(app.getSystemService(AudioManager::class.java))
  /**
   * Status of every stateChange event in the order emitted; tests compare only the tail.
   */
  private val statuses get() = eventsNamed("stateChange").map { it["status"] }

  private fun init(configure: InitPlayerOptionsImpl.() -> Unit) = initPlayer(InitPlayerOptionsImpl().apply(configure))

  @Test
  fun playSucceedsOnceTrackPlaysAndResumesAfterPause() {
    playlist("a")
    val play = object : Recorder(), PlayOptions { override var startPosition: Number? = 12 }
    play(play)
    // play reports only once preparation finishes, and registered media needs 100 ms to prepare,
    // so nothing has arrived before the clock moves.
    assertNull(play.result)
    advance(200)
    assertEquals("playing", (play.result as BackgroundAudioPlayerState).status)
    pauseByAndroid(null)
    advance(1000)
    // Starting at 12 s, the 200 ms advance gives 100 ms of preparation and 100 ms of playing, so
    // 12.1. The pause holds that through 1000 ms, and resuming with playNow's 200 ms gives 12.3.
    assertEquals(12.1, state.currentTime.toDouble(), 0.01)
    playNow()
    assertEquals(12.3, state.currentTime.toDouble(), 0.01)
    assertEquals(listOf("loading", "playing", "paused", "playing"), statuses.takeLast(4))
    assertEquals("a", eventsNamed("stateChange").last()["currentTrackId"])
  }

  @Test
  fun unknownSourceFailsWithPlaybackFailedAndEmitsError() {
    setTrack(SetTrackOptionsImpl(track("unregistered")))
    // The track's URL has no registered media info, and play fails with 9010004.
    assertEquals(9010004, playNow().errCode)
    assertEquals("error", state.status)
    assertEquals(9010004, eventsNamed("error").single()["errCode"])
  }

  @Test
  fun stopReleasesThePlayerAbandonsFocusAndStopsTheService() {
    playlist("a")
    playNow()
    val player = mediaPlayer!!
    stopByAndroid(null)
    assertEquals("stopped", state.status)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    // The focus request abandoned on stop must be the very object requested on play.
    assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    assertEquals("uts.lizhaobackgroundaudio.BackgroundAudioForegroundService", shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun seekTakesSecondsAndNeedsALoadedTrack() {
    playlist("a")
    playNow()
    // Seek positions are in seconds: 42 plus 100 ms of playing gives 42.1, and
    // seekToPositionByNotification takes seconds too.
    val seek = Recorder().also { seek(SeekOptions(42, it.success, it.fail, it.complete)) }
    advance(100)
    assertEquals(42.1, state.currentTime.toDouble(), 0.01)
    seekToPositionByNotification(10.0)
    advance(100)
    assertEquals(10.1, state.currentTime.toDouble(), 0.01)
    assertTrue(seek.result is BackgroundAudioPlayerState)
    val negative = Recorder().also { seek(SeekOptions(-1, it.success, it.fail, it.complete)) }
    stop()
    val unloaded = Recorder().also { seek(SeekOptions(1, it.success, it.fail, it.complete)) }
    // A negative position fails with 9010002, and a seek after stop, with no loaded track, fails
    // with 9010003.
    assertEquals(listOf(9010002, 9010003), listOf(negative.errCode, unloaded.errCode))
  }

  @Test
  fun skipMovesThroughTheQueueAndWrapsOnlyInListLoop() {
    playlist("a", "b")
    val failed = mutableListOf<Number>()
    // In loop mode "none", previous from the first track and next from the last track both fail
    // with 9010003, and the queue stays where it was.
    skipToPrevious(ActionOptions(fail = { failed.add(it.errCode) }))
    skipToNext()
    skipToNext(ActionOptions(fail = { failed.add(it.errCode) }))
    assertEquals(listOf(9010003, 9010003), failed)
    assertEquals("b", getCurrentTrackIdForDiagnostics())
    // In list mode the queue wraps: next from b gives a, and previous from a gives b again.
    loop("list")
    skipToNext()
    assertEquals("a", getCurrentTrackIdForDiagnostics())
    skipToPrevious()
    advance(200)
    assertEquals(listOf("playing", "b"), listOf(state.status, state.currentTrack?.id))
  }

  @Test
  fun trackEndFollowsTheLoopMode() {
    playlist("a", "b", durationMs = 1000)
    loop("single")
    playNow()
    // A 1000 ms track after its 100 ms preparation has ended by 1500 ms, and single mode has
    // replayed a.
    advance(1500)
    assertEquals(listOf("playing", "a"), listOf(state.status, state.currentTrack?.id))
    loop("list")
    skipToNext()
    // b needs about 1100 ms to prepare and finish, so by 1300 ms list mode has wrapped back to a.
    advance(1300)
    assertEquals(listOf("playing", "a"), listOf(state.status, state.currentTrack?.id))
    loop("none")
    advance(1000)
    assertEquals("b", state.currentTrack?.id)
    advance(1200)
    // With "none", the end of the last track leaves status "ended" and b still current.
    assertEquals(listOf("ended", "b"), listOf(state.status, state.currentTrack?.id))
  }

  @Test
  fun rateAndVolumeApplyToThePlayingPlayerAndTheNextTrack() {
    playlist("a", "b")
    playNow()
    setPlaybackRate(SetPlaybackRateOptionsImpl(2))
    setVolume(object : Recorder(), SetVolumeOptions { override var volume: Number? = 0.5 })
    // A null volume leaves the earlier 0.5 in place, as the next assertion shows.
    setVolume(object : Recorder(), SetVolumeOptions { override var volume: Number? = null })
    assertEquals(0.5f, shadowOf(mediaPlayer!!).leftVolume)
    skipToNext()
    advance(200)
    // The new player for b gets the same volume, and the rate of 2 carries over.
    assertEquals(0.5f, shadowOf(mediaPlayer!!).leftVolume)
    assertEquals(2f, state.playbackRate)
  }

  @Test
  fun preloadNextPreparesTheNextTrackAheadAndUsesItAtTheEnd() {
    // With preloadNextTime 2, b is prepared before a ends, so the switch emits "playing" with no
    // "loading" between.
    init { preloadNext = true; preloadNextTime = 2 }
    playlist("a", "b", durationMs = 5000)
    playNow()
    advance(5000)
    assertEquals(listOf("playing", "b"), listOf(state.status, state.currentTrack?.id))
    assertEquals(listOf("loading", "playing", "playing"), statuses.takeLast(3))
  }

  @Test
  fun timeoutCountsAsFailureAndAutoRecoverReloadsOnceAtTheLastPosition() {
    // After an error, autoRecover reloads a at its last position, which is playing at 3.2 s after
    // 200 ms. The "slow" media never prepares: the status is still "loading" 800 ms after play and
    // is "error" with 9010004 by 1100 ms.
    init { autoRecover = true; nextTrackTimeout = 500 }
    playlist("a")
    playNow(startPosition = 3)
    shadowOf(mediaPlayer!!).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    advance(200)
    assertEquals(listOf("playing", 3.2), listOf(state.status, state.currentTime.toDouble()))
    registerMedia("slow", delayMs = -1)
    setTrack(SetTrackOptionsImpl(track("slow")))
    val play = playNow()
    advance(600)
    assertEquals("loading", state.status)
    advance(300)
    assertEquals(listOf("error", 9010004), listOf(state.status, play.errCode))
  }

  @Test
  fun debugTurnsLoggingOn() {
    playlist("a")
    playNow()
    // Nothing is logged under this tag until init turns on debug; stop and play again then produce
    // log lines.
    assertTrue(ShadowLog.getLogsForTag("lizhaoBgAudio").isEmpty())
    init { debug = true }
    stop()
    playNow()
    assertFalse(ShadowLog.getLogsForTag("lizhaoBgAudio").isEmpty())
  }

  @Test
  fun audioFocusIsRequestedOnPlayAndItsChangesReachOnEvent() {
    playlist("a")
    playNow()
    // A simulated focus loss must produce one interruption event with reason audio_focus_loss and
    // one remoteCommand "pause".
    audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals("audio_focus_loss", eventsNamed("interruption").single()["reason"])
    assertEquals("pause", eventsNamed("remoteCommand").single()["command"])
  }
}
