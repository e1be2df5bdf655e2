/*
 * Drives the module end to end under Robolectric the way the app's JS side would, and prints each
 * callback result, each forwarded event, the foreground service's notification and the player
 * state after every step. Two URLs are first registered as fake media with ShadowMediaPlayer. Each
 * step then calls a bridge function, idles the main looper for a set number of milliseconds so the
 * simulated playback moves on, and starts or destroys the service according to the intents the
 * application has queued. The steps must run in order because they share one module state and one
 * service controller.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.app.Notification
import android.app.Service
import android.os.Looper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The example host: the app's JS side and Android around the module. Run: mvn -q test -Dtest=ExampleHost */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * Controller for the one foreground service instance. It stays set across steps until a stop
   * request is seen, so later start intents reach the same service.
   */
  private var service: ServiceController<out Service>? = null

  private fun describe(value: Any?): String = when (value) {
    is BackgroundAudioPlayerState -> "${value.status} track=${value.currentTrack?.id} at ${value.currentTime}s of " +
      "${value.duration}s, queue ${value.queueIndex}/${value.queueLength}, background ${value.backgroundActive}"
    is BackgroundAudioQueueState -> "queue=${value.tracks.map { it.id }} index=${value.currentIndex}"
    is BackgroundAudioFailImpl -> "fail ${value.errCode} ${value.errMsg}"
    else -> value.toString()
  }

  /**
   * playMs is simulated time: idleFor runs the main-looper tasks due within it, so "play" with
   * 5000 moves the fake player about five seconds ahead before the state is printed.
   */
  private fun step(name: String, playMs: Long, call: (callback: UTSCallback) -> Unit) {
    println("$name:")
    call(UTSCallback { args -> println("  callback: ${describe(args[0])}") })
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(playMs))
    val android = shadowOf(RuntimeEnvironment.getApplication())
    var started: Service? = null
    // Drains every start intent queued since the last step. The service is built only for the
    // first one, and each intent goes through startCommand, so the notification read below belongs
    // to the last start.
    while (true) {
      val intent = android.nextStartedService ?: break
      service = service ?: Robolectric.buildService(uts.lizhaobackgroundaudio.BackgroundAudioForegroundService::class.java, intent).create()
      started = service!!.withIntent(intent).startCommand(0, 1).get()
    }
    started?.let { shadowOf(it).lastForegroundNotification }?.let { notification ->
      val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
      println("  notification: $title, actions ${notification.actions.map { it.title }}")
    }
    // A queued stop request means the module asked the service to end, so the controller is
    // destroyed and cleared, and a later play builds a fresh one.
    if (android.nextStoppedService != null) {
      service?.destroy()?.let { println("  service stopped") }
      service = null
    }
    println("  state: ${describe(getPlayerState())}")
  }

  @Test
  fun run() {
    for (id in listOf("one", "two")) {
      // MediaInfo(180000, 300) makes each track last 180 seconds and finish preparing 300 ms after
      // preparation starts.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.test/$id.mp3"), ShadowMediaPlayer.MediaInfo(180000, 300))
    }
    step("initPlayer", 0) { initPlayerBridgeByJs(InitPlayerBridgeOptionsJSONObject().apply { success = it }) }
    // Registered after initPlayer, so events are printed from setPlaylist onward.
    onEvent { println("  event: ${it.name} ${it.payload}") }
    step("setPlaylist", 0) { callback ->
      setPlaylistBridgeByJs(SetPlaylistBridgeOptionsJSONObject().apply {
        tracks = UTSArray(listOf(
          _uO("id" to "one", "url" to "https://example.test/one.mp3", "title" to "First Song", "singer" to "Singer A"),
          _uO("id" to "two", "url" to "https://example.test/two.mp3", "title" to "Second Song", "singer" to "Singer B")
        ))
        success = callback
      })
    }
    step("play", 5000) { playBridgeByJs(PlayBridgeOptionsJSONObject().apply { success = it }) }
    step("seek to 90", 1000) { seekByJs(SeekOptionsJSONObject().apply { position = 90; success = it }) }
    step("skipToNext", 2000) { skipToNextByJs(ActionOptionsJSONObject().apply { success = it }) }
    step("pause", 1000) { pauseByJs(ActionOptionsJSONObject().apply { success = it }) }
    step("stop", 0) { stopByJs(ActionOptionsJSONObject().apply { success = it }) }
  }
}
