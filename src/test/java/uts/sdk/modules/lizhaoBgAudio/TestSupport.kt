/*
 * Shared fixtures for the module tests. Recorder captures callback results. track and
 * registerMedia build matching tracks and fake media by id, sessionCallback pulls the MediaSession
 * callback out by reflection, and advance moves the main-looper clock. ModuleTest resets the
 * module's global state before every test and records each event.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.media.session.MediaSession
import android.os.Looper
import io.dcloud.uts.UTSArray
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Records what a call hands to its callbacks. */
open class Recorder : BackgroundAudioCallbacks {
  var result: Any? = null
  var completed: Any? = null
  /**
   * success and fail both write result, so result holds whichever fired last; complete is kept
   * apart.
   */
  override var success: ((res: Any) -> Unit)? = { result = it }
  override var fail: ((res: BackgroundAudioFail) -> Unit)? = { result = it }
  override var complete: ((res: Any) -> Unit)? = { completed = it }
  /**
   * Null when the last result was a success or no result arrived.
   */
  val errCode get() = (result as? BackgroundAudioFail)?.errCode
}

/**
 * The URL is the same one registerMedia registers for the id, so the track can play only once its
 * media is registered.
 */
fun track(id: String, cover: String? = null) = BackgroundAudioTrack(id, "https://media.test/$id.mp3", "Title $id", "Singer $id", cover = cover)

/** The device's media files: a registered url plays for durationMs once prepared after delayMs (never when negative). */
fun registerMedia(id: String, durationMs: Int = 60000, delayMs: Int = 100) {
  // delayMs is the prepare delay in milliseconds, and -1 means preparation never completes.
  ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.test/$id.mp3"), ShadowMediaPlayer.MediaInfo(durationMs, delayMs))
}

/** The callback Android drives: the one registered on the module's MediaSession. */
fun sessionCallback(): MediaSession.Callback? =
  ReflectionHelpers.getField<Any?>(mediaSession, "mCallback")?.let { ReflectionHelpers.getField(it, "mCallback") }

fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Module state outlives a test in Robolectric's sandbox, so each test starts from a reset one. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
  val events = mutableListOf<BackgroundAudioEvent>()
  val app get() = RuntimeEnvironment.getApplication()

  fun eventsNamed(name: String) = events.filter { it.name == name }.map { it.payload as Map<*, *> }

  @Before
  fun freshModule() {
    // The order matters: globals are cleared and initPlayer, stop and the loop, rate and volume
    // resets run first. onEvent is registered last, so the reset itself adds nothing to events.
    mediaSession = null
    lastTransportCommand = ""
    lastMediaButtonKeyCode = 0
    initPlayer(InitPlayerOptionsImpl())
    stop()
    loop("none")
    setPlaybackRate(SetPlaybackRateOptionsImpl(1))
    setVolume(object : Recorder(), SetVolumeOptions { override var volume: Number? = 1 })
    queueTracksByJs = UTSArray()
    queueIndexByJs = -1
    playerStatus = "idle"
    onEvent { events.add(it) }
  }

  fun playlist(vararg ids: String, startIndex: Int = 0, durationMs: Int = 60000) {
    ids.forEach { registerMedia(it, durationMs) }
    setPlaylist(SetPlaylistOptionsImpl(UTSArray(ids.map { track(it) }), startIndex))
  }

  // Always advances 200 ms, enough for the default 100 ms prepare delay and 100 ms of playing.
  fun playNow(startPosition: Number? = null): Recorder = object : Recorder(), PlayOptions {
    override var startPosition = startPosition
  }.also { play(it); advance(200) }

  fun loop(mode: String) = setLoopMode(object : Recorder(), SetLoopModeOptions { override var loopMode = mode })

  fun remove(id: String) = removeTrack(object : Recorder(), RemoveTrackOptions { override var trackId = id })

  val state get() = getPlayerState()
}
