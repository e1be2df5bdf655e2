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
  private fun jsCallback(results: MutableList<Any?>) = UTSCallback { args -> results.add(args[0]) }

  @Test
  fun initPlayerByJsKeepsDefaultsAndRegistersTheSessionCallback() {
    mediaSession = null
    runtimeInitializedByJs = false
    val results = mutableListOf<Any?>()
    initPlayerBridgeByJs(InitPlayerBridgeOptionsJSONObject().apply { preloadNext = true; success = jsCallback(results) })
    assertTrue(runtimeInitializedByJs && mediaSession!!.isActive)
    assertTrue(sessionCallback() is AndroidMediaSessionCallback)
    assertTrue((results.single() as BackgroundAudioPlayerState).initialized)
    val kept = playerOptions!!
    assertEquals(
      listOf(false, true, 10, 10000, false, true, listOf("prev", "playPause", "next")),
      listOf(kept.debug, kept.preloadNext, kept.preloadNextTime, kept.nextTrackTimeout, kept.autoRecover,
        kept.autoRegisterRemoteCommand, kept.notificationActions)
    )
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
    assertTrue(events.single().timestamp.toLong() > 0)
  }

  @Test
  fun setPlaylistByJsTakesJsonObjectsAndPayloadJsonWins() {
    val results = mutableListOf<Any?>()
    setPlaylistBridgeByJs(SetPlaylistBridgeOptionsJSONObject().apply {
      tracks = UTSArray(listOf(_uO("id" to "a", "url" to "https://media.test/a.mp3", "title" to "A", "headers" to _uO("X-Key" to "1")), track("b")))
      startIndex = 1
      success = jsCallback(results)
    })
    val queue = results.single() as BackgroundAudioQueueState
    assertEquals(listOf("a", "b"), queue.tracks.map { it.id })
    assertEquals(1, queue.currentIndex)
    assertEquals(_uO("X-Key" to "1"), queue.tracks[0].headers)
    val options = SetPlaylistOptionsImpl(UTSArray(listOf(track("ignored"))))
    options.tracksPayloadJson = """[{"id":"j1","url":"https://media.test/j1.mp3","title":"J","durationHint":42}]"""
    setPlaylist(options)
    assertEquals(listOf("j1"), getQueueState().tracks.map { it.id })
    assertEquals(42.0, state.duration.toDouble(), 0.0)
  }

  @Test
  fun setTrackAppendTrackAndRemoveTrackEditTheQueue() {
    setTrack(SetTrackOptionsImpl(track("a")))
    appendTrack(object : Recorder(), AppendTrackOptions { override var track = track("b") })
    appendTrack(object : Recorder(), AppendTrackOptions { override var track = track("c") })
    queueIndexByJs = 2
    removeTrack(object : Recorder(), RemoveTrackOptions { override var trackId = "a" })
    assertEquals(listOf("b", "c"), getQueueState().tracks.map { it.id })
    assertEquals("c", getCurrentTrackIdForDiagnostics())
    removeTrack(object : Recorder(), RemoveTrackOptions { override var trackId = "c" })
    assertEquals(0, queueIndexByJs)
    removeTrack(object : Recorder(), RemoveTrackOptions { override var trackId = "b" })
    assertEquals(-1, getQueueState().currentIndex)
    appendTrack(object : Recorder(), AppendTrackOptions { override var track = track("d") })
    assertEquals(0, queueIndexByJs)
  }

  @Test
  fun removingTheCurrentTrackStopsPlayback() {
    playlist("a", "b")
    playNow()
    removeTrack(object : Recorder(), RemoveTrackOptions { override var trackId = "a" })
    assertEquals("stopped", state.status)
    assertEquals("b", getCurrentTrackIdForDiagnostics())
  }

  @Test
  fun skipToIndexByJsPlaysThatIndex() {
    playlist("a", "b", "c")
    val results = mutableListOf<Any?>()
    skipToIndexBridgeByJs(SkipToIndexBridgeOptionsJSONObject().apply { index = 2; success = jsCallback(results) })
    advance(200)
    assertEquals("c", (results.single() as BackgroundAudioPlayerState).currentTrack!!.id)
    assertEquals("playing", state.status)
    skipToIndexBridgeByJs(SkipToIndexBridgeOptionsJSONObject().apply { fail = jsCallback(results) })
    assertEquals(9010002, (results.last() as BackgroundAudioFail).errCode)
  }

  @Test
  fun loopModeRateAndVolumeAreKeptInTheState() {
    setLoopMode(object : Recorder(), SetLoopModeOptions { override var loopMode = "list" })
    setPlaybackRate(SetPlaybackRateOptionsImpl(1.5))
    val volume = object : Recorder(), SetVolumeOptions { override var volume: Number? = 0.25 }
    setVolume(volume)
    assertEquals(0.25f, volume.result)
    setVolume(object : Recorder(), SetVolumeOptions { override var volume: Number? = null })
    assertEquals(listOf("list", 1.5f, 0.25f), listOf(state.loopMode, state.playbackRate, state.volume))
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
    assertEquals(listOf("playing", "b", 1, 2, 60.0), listOf(now.status, now.currentTrack?.id, now.queueIndex, now.queueLength, now.duration))
    assertEquals(5.1, now.currentTime.toDouble(), 0.01)
    val queue = getQueueState()
    queue.tracks.clear()
    assertEquals(2, getQueueState().tracks.size)
  }

  @Test
  fun remainingJsCallsReachTheirTypedCalls() {
    playlist("a", "b")
    val results = mutableListOf<Any?>()
    playBridgeByJs(PlayBridgeOptionsJSONObject().apply { success = jsCallback(results) })
    advance(200)
    seekByJs(SeekOptionsJSONObject().apply { position = 30; complete = jsCallback(results) })
    advance(100)
    assertEquals(30.1, state.currentTime.toDouble(), 0.05)
    skipToNextByJs(ActionOptionsJSONObject().apply { success = jsCallback(results) })
    skipToPreviousByJs(ActionOptionsJSONObject().apply { success = jsCallback(results) })
    advance(200)
    pauseByJs(ActionOptionsJSONObject().apply { success = jsCallback(results) })
    stopByJs(ActionOptionsJSONObject().apply { success = jsCallback(results) })
    val states = results.map { it as BackgroundAudioPlayerState }
    assertEquals(listOf("playing", "playing", "loading", "loading", "paused", "stopped"), states.map { it.status })
    assertEquals(listOf("a", "a", "b", "a", "a", "a"), states.map { it.currentTrack?.id })
  }

  @Test
  fun everyCallBeforeInitPlayerFailsNotInitialized() {
    runtimeInitializedByJs = false
    val calls = listOf<(Recorder) -> Unit>(
      { setPlaylist(SetPlaylistOptionsImpl(UTSArray(listOf(track("a"))), null, it.success, it.fail, it.complete)) },
      { play(PlayOptionsImpl(null, it.success, it.fail, it.complete)) },
      { pause(ActionOptions(null, it.fail, { res -> it.completed = res })) },
      { skipToNext(ActionOptions(null, it.fail, { res -> it.completed = res })) },
      { seek(SeekOptions(1, it.success, it.fail, it.complete)) },
      { setPlaybackRate(SetPlaybackRateOptionsImpl(1, it.success, it.fail, it.complete)) }
    )
    for (call in calls) {
      val recorder = Recorder()
      call(recorder)
      assertEquals(9010001, recorder.errCode)
      assertSame(recorder.result, recorder.completed)
      assertEquals("lizhao-bg-audio", (recorder.result as BackgroundAudioFailImpl).errSubject)
    }
  }

  @Test
  fun invalidParametersFailInvalidParameter() {
    playlist("a")
    val invalid = listOf(
      object : Recorder(), SetTrackOptions { override var track = BackgroundAudioTrack("", "https://media.test/x.mp3", "X") }
        .also { setTrack(it) },
      object : Recorder(), SetPlaylistOptions {
        override var tracks = UTSArray(listOf(track("a")))
        override var tracksPayloadJson: String? = "not json"
        override var startIndex: Number? = null
      }.also { setPlaylist(it) },
      object : Recorder(), SetPlaylistOptions {
        override var tracks = UTSArray(listOf(track("a")))
        override var tracksPayloadJson: String? = null
        override var startIndex: Number? = 1
      }.also { setPlaylist(it) },
      object : Recorder(), SkipToIndexOptions { override var index: Number = 5 }.also { skipToIndex(it) },
      object : Recorder(), RemoveTrackOptions { override var trackId = "missing" }.also { removeTrack(it) },
      object : Recorder(), SetLoopModeOptions { override var loopMode = "shuffle" }.also { setLoopMode(it) },
      object : Recorder(), SetPlaybackRateOptions { override var playbackRate: Number = 2.5 }.also { setPlaybackRate(it) },
      object : Recorder(), SetVolumeOptions { override var volume: Number? = 1.5 }.also { setVolume(it) }
    )
    assertEquals(List(8) { 9010002 }, invalid.map { it.errCode })
    assertEquals(listOf("a"), getQueueState().tracks.map { it.id })
    assertEquals(listOf("none", 1f, 1f), listOf(state.loopMode, state.playbackRate, state.volume))
  }
}
