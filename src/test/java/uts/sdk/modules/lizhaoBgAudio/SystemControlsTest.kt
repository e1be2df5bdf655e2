/*
 * Tests how the module answers Android's system media controls: MediaSession transport callbacks,
 * media-button intents and key codes, the debounce windows on repeated commands, the foreground
 * service with its media notification, and loading a remote cover. Commands arrive either through
 * the session callback, taken out by reflection, or as intents delivered to a
 * BackgroundAudioForegroundService that Robolectric builds. Each command acts on the queue or the
 * player and emits a remoteCommand event with the command and its source. Timing between commands
 * is set with advance so the debounce windows open or close as each test needs.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.app.Notification
import android.content.Intent
import android.view.KeyEvent
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SystemControlsTest : ModuleTest() {
  /**
   * Command names of all remoteCommand events, in order.
   */
  private val commands get() = eventsNamed("remoteCommand").map { it["command"] }

  /**
   * By default the service receives the intent the module last queued through startService; each
   * call builds a new service instance.
   */
  private fun startService(intent: Intent = shadowOf(app).nextStartedService) = Robolectric.buildService(
    uts.lizhaobackgroundaudio.BackgroundAudioForegroundService::class.java, intent
  ).create().startCommand(0, 1).get()

  /**
   * A media-button intent carries its KeyEvent under EXTRA_KEY_EVENT, as Android sends it.
   */
  private fun button(action: Int, keyCode: Int) = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

  @Test
  fun sessionTransportCallbacksActAndReportRemoteCommands() {
    playlist("a", "b")
    val callback = sessionCallback()!!
    callback.onPlay()
    // 400 ms after the first onPlay the track is playing, so the second onPlay pauses it and is
    // reported as "pause".
    advance(400)
    callback.onPlay()
    assertEquals("paused", lastSessionStatus)
    callback.onSkipToNext()
    assertEquals("b", getCurrentTrackIdForDiagnostics())
    callback.onSkipToPrevious()
    advance(200)
    // onSeekTo takes milliseconds: 5000 becomes 5 s, plus 100 ms of playing gives 5.1.
    callback.onSeekTo(5000)
    advance(100)
    assertEquals(5.1, state.currentTime.toDouble(), 0.01)
    callback.onPause()
    callback.onStop()
    assertEquals(listOf("play", "pause", "next", "prev", "seek", "pause", "stop"), commands)
    assertEquals("stopped", lastSessionStatus)
  }

  @Test
  fun mediaButtonsCommandsAndServiceIntentsActOnce() {
    playlist("a", "b")
    val callback = sessionCallback()!!
    // Both phases of a media key are consumed and a volume key is not. Of the four NEXT/PREVIOUS
    // deliveries before the session commands, only two appear as mediaButton events in the last
    // assertion, so a key-up and a repeated NEXT in quick succession do not act again.
    assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)))
    assertTrue(callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)))
    assertFalse(callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    startService(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
    assertEquals("b", getCurrentTrackIdForDiagnostics())
    advance(600)
    startService(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
    // onCommand and onCustomAction take the command name as a string; next then prev leaves the
    // queue on a.
    callback.onCommand("next", null, null)
    callback.onCustomAction("prev", null)
    assertEquals("a", getCurrentTrackIdForDiagnostics())
    assertEquals(listOf("mediaButton", "mediaButton", "mediaSession", "mediaSession"), eventsNamed("remoteCommand").map { it["source"] })
  }

  @Test
  fun keyCodesMapToCommandsAndRepeatsInsideTheWindowsAreDropped() {
    // A command repeated at once is dropped, a different command passes, and after 300 ms the same
    // command passes again.
    assertEquals(listOf(false, true, false), listOf("play", "play", "pause").map(::shouldDebounceTransportCommand))
    advance(300)
    assertFalse(shouldDebounceTransportCommand("pause"))
    playlist("a", "b")
    playNow()
    val keys = listOf(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_HEADSETHOOK,
      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP)
    // The 600 ms gaps keep each key outside the debounce window. HEADSETHOOK and PLAY_PAUSE
    // toggle, which gives pause, then play.
    keys.forEach { assertTrue(handleMediaButtonKeyCode(it)); advance(600) }
    assertFalse(handleMediaButtonKeyCode(KeyEvent.KEYCODE_A))
    assertEquals(listOf("pause", "play", "pause", "play", "next", "prev", "stop"), commands)
    handleMediaButtonKeyCode(KeyEvent.KEYCODE_HEADSETHOOK)
    // Just after HEADSETHOOK, a PAUSE transport callback is to be skipped but NEXT is not; 500 ms
    // later even HEADSETHOOK is no longer skipped.
    assertTrue(shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_PAUSE))
    assertFalse(shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_MEDIA_NEXT))
    advance(500)
    assertFalse(shouldSkipTransportCallbackFor(KeyEvent.KEYCODE_HEADSETHOOK))
  }

  @Test
  fun playbackRunsTheForegroundServiceWithItsMediaNotification() {
    playlist("a", "b")
    playNow()
    val service = startService()
    val notification = shadowOf(service).lastForegroundNotification
    // The notification must use MEDIA_NOTIFICATION_ID, take its title and text from the track,
    // carry Previous, Pause and Next actions, and hold the session token.
    assertEquals(MEDIA_NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
    assertEquals(listOf("Title a", "Singer a"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { notification.extras.getCharSequence(it) })
    assertEquals(listOf("Previous", "Pause", "Next"), notification.actions.map { it.title })
    assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, android.media.session.MediaSession.Token::class.java))
    assertTrue(state.backgroundActive)
    // actions[2] is Next. Delivering its PendingIntent's saved intent to a service moves the queue
    // to b.
    startService(shadowOf(notification.actions[2].actionIntent).savedIntent)
    assertEquals("b", getCurrentTrackIdForDiagnostics())
    stop()
    assertEquals(service.javaClass.name, shadowOf(app).nextStoppedService.component!!.className)
    listOf("a", "b").forEach { id -> remove(id) }
    // With an empty queue no notification is built, and a service started with a bare intent stops
    // itself.
    assertNull(buildMediaNotification(app))
    assertTrue(shadowOf(startService(Intent())).isStoppedBySelf)
  }

  @Test
  fun remoteCoverIsFetchedOnceThenServedFromMemoryAndDisk() {
    // A 4x4 PNG served from an ephemeral local port; fetches counts the requests that reach the
    // server.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    var fetches = 0
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/cover.png") { exchange ->
      fetches++
      exchange.sendResponseHeaders(200, png.size.toLong())
      exchange.responseBody.use { it.write(png) }
    }
    server.start()
    val url = "http://127.0.0.1:${server.address.port}/cover.png"
    registerMedia("a")
    setTrack(SetTrackOptionsImpl(track("a", cover = url)))
    playNow()
    // The cover loads off the main thread, so the loop polls until the loading flag for url reads
    // false.
    while (remoteNotificationCoverLoading[url] != false) Thread.sleep(20)
    assertNotNull(shadowOf(startService()).lastForegroundNotification.getLargeIcon())
    // The memory cache entry and the current cover bitmap must be one object.
    assertSame(remoteNotificationCoverCache[url], cachedNotificationCoverBitmap)
    // Clearing the memory cache and the cached key makes the next build read the cover from disk.
    // fetches staying at 1 shows that no second request was made.
    remoteNotificationCoverCache.clear()
    cachedNotificationCoverKey = null
    assertNotNull(buildMediaNotification(app)!!.getLargeIcon())
    assertEquals(1, fetches)
    server.stop(0)
  }
}
