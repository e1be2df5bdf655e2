/*
 * Tests the module's public calls through the JS bridge, the typed bridge and the direct APIs, on
 * top of the ModuleTest base and its helpers. results collects what the js callback receives, so
 * each test reads back the object that a success, fail or complete callback got. The tests cover
 * option defaults and session callback registration, event delivery, queue editing and index
 * keeping, skipping, state values, and the 9010001 and 9010002 failure codes.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : ModuleTest() {
  private val results = mutableListOf<Any?>()
  /**
   * Records the first argument of each callback call. JUnit creates a new instance per test, so
   * results starts empty in each one.
   */
  private val js = UTSCallback { args -> results.add(args[0]) }
  private val queueIds get() = getQueueState().tracks.map { it.id }

  @Test
  fun initPlayerByJsKeepsDefaultsAndRegistersTheSessionCallback() {
    mediaSession = null
    initPlayerBridgeByJs(InitPlayerBridgeOptionsJSONObject().apply { preloadNext = true; success = js })
    assertTrue(runtimeInitializedByJs && mediaSession!!.isActive && sessionCallback() is AndroidMediaSessionCallback)
    assertTrue((results.single() as BackgroundAudioPlayerState).initialized)
    val kept = playerOptions!!
    assertEquals(
      listOf(false, true, 10, 10000, false, true, listOf("prev", "playPause", "next")),
      listOf(kept.debug, kept.preloadNext, kept.preloadNextTime, kept.nextTrackTimeout, kept.autoRecover,
        kept.autoRegisterRemoteCommand, kept.notificationActions)
    )
    // Re-initialising with remote commands off must remove the session callback and show up in
    // getCapabilities.
    initPlayerBridge(InitPlayerBridgeOptions(autoRegisterRemoteCommand = false))
    assertNull(sessionCallback())
    assertEquals(false, getCapabilities().remoteCommand)
  }

  @Test
  fun onEventDeliversEmittedEventsUntilOffEvent() {
    emit("remoteCommand", _uO("command" to "next"))
    offEvent()
    emit("remoteCommand", _uO("command" to "prev"))
    assertEquals(listOf("next"), eventsNamed("remoteCommand").map { it["command"] })
  }

  @Test
  fun setPlaylistByJsTakesJsonObjectsAndPayloadJsonWins() {
    setPlaylistBridgeByJs(SetPlaylistBridgeOptionsJSONObject().apply {
      tracks = UTSArray(listOf(_uO("id" to "a", "url" to "https://media.test/a.mp3", "headers" to _uO("X-Key" to "1")), track("b")))
      startIndex = 1
      success = js
    })
    val queue = results.single() as BackgroundAudioQueueState
    assertEquals(listOf(listOf("a", "b"), 1, _uO("X-Key" to "1")), listOf(queue.tracks.map { it.id }, queue.currentIndex, queue.tracks[0].headers))
    val options = SetPlaylistOptionsImpl(UTSArray(listOf(track("ignored"))))
    options.tracksPayloadJson = """[{"id":"j1","url":"https://media.test/j1.mp3","title":"J","durationHint":42}]"""
    setPlaylist(options)
    assertEquals(listOf("j1"), queueIds)
    assertEquals(42.0, state.duration.toDouble(), 0.0)
  }

  @Test
  fun setTrackAppendTrackAndRemoveTrackKeepTheIndexOnItsTrack() {
    setTrack(SetTrackOptionsImpl(track("a")))
    listOf("b", "c").forEach { id -> appendTrack(object : Recorder(), AppendTrackOptions { override var track = track(id) }) }
    registerMedia("b")
    skipToIndex(SkipToIndexOptionsImpl(1))
    remove("a")
    assertEquals(listOf(listOf("b", "c"), "b", "loading"), listOf(queueIds, getCurrentTrackIdForDiagnostics(), state.status))
    remove("b")
    assertEquals(listOf("c", "stopped"), listOf(getCurrentTrackIdForDiagnostics(), state.status))
    remove("c")
    assertEquals(-1, getQueueState().currentIndex)
    appendTrack(object : Recorder(), AppendTrackOptions { override var track = track("d") })
    assertEquals("d", getCurrentTrackIdForDiagnostics())
  }

  @Test
  fun skipToIndexByJsPlaysThatIndex() {
    playlist("a", "b", "c")
    skipToIndexBridgeByJs(SkipToIndexBridgeOptionsJSONObject().apply { index = 2; success = js })
    advance(200)
    assertEquals(listOf("c", "playing"), (results.single() as BackgroundAudioPlayerState).let { listOf(it.currentTrack?.id, it.status) })
    skipToIndexBridgeByJs(SkipToIndexBridgeOptionsJSONObject().apply { fail = js })
    assertEquals(9010002, (results.last() as BackgroundAudioFail).errCode)
  }

  @Test
  fun capabilitiesStateAndQueueAreComputedFromTheModule() {
    val caps = getCapabilities()
    assertTrue(caps.supported && caps.queue && caps.playbackRate && caps.remoteCommand)
    assertEquals(listOf("system", "android", "MediaPlayer"), listOf(caps.sessionLevel, caps.platform, caps.adapter))
    playlist("a", "b", startIndex = 1)
    playNow(startPosition = 3)
    advance(2000)
    val now = getPlayerState()
    assertEquals(listOf("playing", "b", 1, 2, 60.0, 5.1), listOf(now.status, now.currentTrack?.id, now.queueIndex, now.queueLength, now.duration, now.currentTime))
  }

  @Test
  fun remainingJsCallsReachTheirTypedCalls() {
    playlist("a", "b")
    playBridgeByJs(PlayBridgeOptionsJSONObject().apply { success = js })
    advance(200)
    seekByJs(SeekOptionsJSONObject().apply { position = 30; complete = js })
    advance(100)
    assertEquals(30.1, state.currentTime.toDouble(), 0.01)
    skipToNextByJs(ActionOptionsJSONObject().apply { success = js })
    skipToPreviousByJs(ActionOptionsJSONObject().apply { success = js })
    advance(200)
    pauseByJs(ActionOptionsJSONObject().apply { success = js })
    stopByJs(ActionOptionsJSONObject().apply { success = js })
    val states = results.map { it as BackgroundAudioPlayerState }
    assertEquals(listOf("playing", "playing", "loading", "loading", "paused", "stopped"), states.map { it.status })
    assertEquals(listOf("a", "a", "b", "a", "a", "a"), states.map { it.currentTrack?.id })
  }

  @Test
  fun callsBeforeInitPlayerFailNotInitialized() {
    runtimeInitializedByJs = false
    val recorders = List(3) { Recorder() }
    setPlaylist(SetPlaylistOptionsImpl(UTSArray(listOf(track("a"))), null, recorders[0].success, recorders[0].fail, recorders[0].complete))
    pause(ActionOptions(null, recorders[1].fail, { recorders[1].completed = it }))
    seek(SeekOptions(1, null, recorders[2].fail, recorders[2].complete))
    for (recorder in recorders) {
      assertEquals(9010001, recorder.errCode)
      assertSame(recorder.result, recorder.completed)
      assertEquals("lizhao-bg-audio", (recorder.result as BackgroundAudioFailImpl).errSubject)
    }
  }

  @Test
  fun invalidParametersFailInvalidParameter() {
    playlist("a")
    val invalid = listOf(
      Recorder().also { setTrack(SetTrackOptionsImpl(BackgroundAudioTrack("", "https://media.test/x.mp3", "X"), it.success, it.fail)) },
      Recorder().also { setPlaylist(SetPlaylistOptionsImpl(UTSArray(listOf(track("a"))), 1, it.success, it.fail)) },
      Recorder().also { setPlaylist(SetPlaylistOptionsImpl(UTSArray(), null, it.success, it.fail).apply { tracksPayloadJson = "{" }) },
      Recorder().also { skipToIndex(SkipToIndexOptionsImpl(5, it.success, it.fail)) },
      object : Recorder(), RemoveTrackOptions { override var trackId = "missing" }.also { removeTrack(it) },
      object : Recorder(), SetLoopModeOptions { override var loopMode = "shuffle" }.also { setLoopMode(it) },
      Recorder().also { setPlaybackRate(SetPlaybackRateOptionsImpl(2.5, it.success, it.fail)) },
      object : Recorder(), SetVolumeOptions { override var volume: Number? = 1.5 }.also { setVolume(it) }
    )
    assertEquals(List(8) { 9010002 }, invalid.map { it.errCode })
    assertEquals(listOf("a"), queueIds)
    assertEquals(listOf("none", 1f, 1f), listOf(state.loopMode, state.playbackRate, state.volume))
  }
}
