/*
 * Runs one module-wide background audio player on Android. All of its state lives in top-level
 * variables: a queue with a current index, one MediaPlayer, an optional preload MediaPlayer and a
 * MediaSession. Every queue and transport call exported to JS fails with 9010001 until initPlayer
 * has set runtimeInitializedByJs, and it answers through success, fail and complete callbacks. A
 * load runs loadTrack, then preparePlayer, then startPrepared, then onPlaybackStarted, with a
 * timeout posted on the main Handler and an error path that can retry once. Status changes only in
 * setStatus, which emits stateChange, republishes session state and metadata, and starts or stops
 * the foreground service. Media buttons, session callbacks and notification taps all funnel into
 * runTransportCommand.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

val uniErrorSubject = "lizhao-bg-audio"

/**
 * Error messages keyed by errCode. failWith passes only the code, and onPlaybackError looks up
 * 9010004 here for the errMsg of its error event.
 */
val backgroundAudioErrors: Map<Number, String> = mapOf(
  9010001 to "player not initialized, call initPlayer first",
  9010002 to "invalid parameter",
  9010003 to "no track to play",
  9010004 to "playback failed"
)

const val MEDIA_NOTIFICATION_ID = 9010
private const val LOG_TAG = "lizhaoBgAudio"
private const val NOTIFICATION_CHANNEL_ID = "lizhao_bg_audio"
/**
 * A notification action intent carries this prefix plus the configured action name, for example
 * the prefix followed by "next". dispatchNotificationAction strips the prefix before running the
 * command, so the names must be ones runTransportCommand knows.
 */
private const val NOTIFICATION_ACTION_PREFIX = "uts.lizhaobackgroundaudio.action."

/**
 * Only one listener at a time: onEvent replaces any previous handler, and emit drops events while
 * this is null.
 */
var eventHandler: ((event: BackgroundAudioEvent) -> Unit)? = null

fun onEvent(handler: (event: BackgroundAudioEvent) -> Unit) {
  eventHandler = handler
}

fun offEvent() {
  eventHandler = null
}

/**
 * Each event is stamped with System.currentTimeMillis at the moment of emission.
 */
fun emit(name: String, payload: Any?) {
  eventHandler?.invoke(BackgroundAudioEvent(name, payload, System.currentTimeMillis()))
}

/**
 * Debug logs stay silent until initPlayer stores options with debug true. Warnings below are
 * logged regardless of that flag.
 */
fun debugLogAndroid(vararg args: Any?) {
  if (playerOptions?.debug == true) {
    Log.d(LOG_TAG, args.joinToString(" "))
  }
}

fun debugWarnAndroid(vararg args: Any?) {
  Log.w(LOG_TAG, args.joinToString(" "))
}

/**
 * Queue state shared by the JS calls, transport commands and notification building. queueIndexByJs
 * is -1 when no track is current, and currentTrack() reads through getOrNull, so an index with no
 * track behind it yields null rather than throwing.
 */
var runtimeInitializedByJs = false
var queueTracksByJs = UTSArray<BackgroundAudioTrack>()
var queueIndexByJs = -1
/**
 * Status last pushed to the MediaSession by publishSessionState.
 */
var lastSessionStatus = "idle"
/**
 * One-entry memo of the last cover that decoded, keyed by the cover string. Repeated metadata and
 * notification refreshes for the same track then skip decoding.
 */
var cachedNotificationCoverKey: String? = null
var cachedNotificationCoverBitmap: Bitmap? = null
/**
 * Concurrent maps, because notificationCover starts a background fetch thread for remote covers.
 * The in-flight flag per URL stops it from starting a second fetch for the same URL while one is
 * marked loading.
 */
val remoteNotificationCoverCache = ConcurrentHashMap<String, Bitmap>()
val remoteNotificationCoverLoading = ConcurrentHashMap<String, Boolean>()

internal var playerOptions: InitPlayerOptionsImpl? = null
internal var mediaSession: MediaSession? = null
internal var mediaPlayer: MediaPlayer? = null
/**
 * One of idle, loading, playing, paused, stopped, ended or error. It is assigned only in
 * setStatus, so events, session state and the service follow every change.
 */
internal var playerStatus = "idle"
/**
 * Bookkeeping for debouncing and duplicate presses. Times are SystemClock.uptimeMillis, which is
 * unaffected by wall-clock changes.
 */
internal var lastTransportCommand = ""
internal var lastMediaButtonKeyCode = KeyEvent.KEYCODE_UNKNOWN
private var lastTransportCommandAt = 0L
private var lastMediaButtonAt = 0L
/**
 * Queue index at the last stateChange event. setStatus emits again when the index moves even if
 * the status is the same, for example loading track 0 and then loading track 1.
 */
private var stateChangeIndex = -1
/**
 * True only from startPrepared until the next releasePlayers. While it is false, position reads as
 * 0 and duration falls back to the track's durationHint.
 */
private var playerPrepared = false
/**
 * Kept across tracks and applied by applyRateAndVolume each time a prepared player starts.
 */
private var playbackRate = 1f
private var playerVolume = 1f
private var loopMode = "none"
private var bufferedPercent = 0
private var hasAudioFocus = false
private var audioFocusRequest: AudioFocusRequest? = null
private var foregroundServiceRunning = false
/**
 * Set for the single automatic reload after an error. A second error while it is still set gives
 * up instead of reloading again; startPrepared clears it.
 */
private var recoveringTrack = false
/**
 * Callbacks of the call that started a load. They are answered once, by startPrepared with success
 * or by onPlaybackError with 9010004, and then cleared.
 */
private var pendingPlayCallbacks: BackgroundAudioCallbacks? = null
/**
 * Second player that prepares the next queue track near the end of the current one. On completion,
 * preloadTrack is matched by identity against the next queue entry.
 */
private var preloadPlayer: MediaPlayer? = null
private var preloadTrack: BackgroundAudioTrack? = null
private var preloadPrepared = false
/**
 * The runnables are fixed instances, so removeCallbacks cancels exactly the pending post of each.
 */
private val mainHandler = Handler(Looper.getMainLooper())
/**
 * Fires when a load has not prepared within nextTrackTimeout ms, and is handled as a playback
 * error.
 */
private val loadTimeout = Runnable { onPlaybackError("timeout") }
private val preloadCheck = Runnable { checkPreload() }

/**
 * Wraps loose callback lambdas into one callbacks object, so the shared succeedWith and failWith
 * paths can answer any entry point.
 */
private fun callbacksOf(
  success: ((res: Any) -> Unit)?,
  fail: ((res: BackgroundAudioFail) -> Unit)?,
  complete: ((res: Any) -> Unit)?
): BackgroundAudioCallbacks = BridgeCallbacksImpl().also {
  it.success = success
  it.fail = fail
  it.complete = complete
}

private fun callbacksOf(options: ActionOptions?) = callbacksOf(options?.success, options?.fail, options?.complete)

/**
 * success and then complete receive the same value. The default is a player-state snapshot taken
 * when the call answers, not when it began.
 */
private fun succeedWith(callbacks: BackgroundAudioCallbacks?, res: Any = getPlayerState()) {
  callbacks?.success?.invoke(res)
  callbacks?.complete?.invoke(res)
}

/**
 * Builds one error object from the code and details and hands that same instance to fail and then
 * complete.
 */
private fun failWith(callbacks: BackgroundAudioCallbacks?, errCode: Int, details: Any? = null) {
  val err = BackgroundAudioFailImpl(errCode, details)
  callbacks?.fail?.invoke(err)
  callbacks?.complete?.invoke(err)
}

/**
 * Reports the failure itself, so callers just return on false without reporting again.
 */
private fun requireInitialized(callbacks: BackgroundAudioCallbacks?): Boolean {
  if (!runtimeInitializedByJs) {
    failWith(callbacks, 9010001)
  }
  return runtimeInitializedByJs
}

/**
 * Unset options get defaults: preload off, preload 10 s before the end, 10000 ms load timeout, no
 * auto recovery, remote commands on, and prev/playPause/next notification buttons. It can be
 * called again; the existing session is reused and only its callback is swapped.
 */
fun initPlayer(options: InitPlayerOptions) {
  val kept = InitPlayerOptionsImpl().apply {
    debug = options.debug ?: false
    preloadNext = options.preloadNext ?: false
    preloadNextTime = options.preloadNextTime ?: 10
    nextTrackTimeout = options.nextTrackTimeout ?: 10000
    autoRecover = options.autoRecover ?: false
    autoRegisterRemoteCommand = options.autoRegisterRemoteCommand ?: true
    notificationActions = options.notificationActions ?: UTSArray(listOf("prev", "playPause", "next"))
  }
  playerOptions = kept
  // The session is created once and reused. Setting a null callback on re-init leaves it without a
  // handler for transport controls.
  val session = mediaSession ?: MediaSession(UTSAndroid.getAppContext()!!, "lizhao-bg-audio").also { mediaSession = it }
  session.setCallback(if (kept.autoRegisterRemoteCommand == true) AndroidMediaSessionCallback() else null)
  session.isActive = true
  runtimeInitializedByJs = true
  // The options object itself serves as the callbacks here. success therefore receives a state in
  // which initialized is already true.
  succeedWith(options)
}

/**
 * When tracksPayloadJson is present it replaces tracks entirely. A payload that does not parse
 * makes runCatching yield null, which replaceQueue reports as 9010002 instead of throwing.
 */
fun setPlaylist(options: SetPlaylistOptions) {
  val tracks = runCatching { options.tracksPayloadJson?.let(::tracksFromJson) ?: options.tracks }.getOrNull()
  replaceQueue(tracks, options.startIndex?.toInt() ?: 0, options)
}

/**
 * Becomes a one-track queue started at index 0, with the same validation and stop as setPlaylist.
 */
fun setTrack(options: SetTrackOptions) {
  replaceQueue(listOf(options.track), 0, options)
}

/**
 * Appending never touches the player. When the index is -1, for example after the last track was
 * removed, the new track becomes current at index 0 without being loaded.
 */
fun appendTrack(options: AppendTrackOptions) {
  if (!requireInitialized(options)) return
  if (!isValidTrack(options.track)) return failWith(options, 9010002)
  queueTracksByJs.add(options.track)
  queueIndexByJs = maxOf(queueIndexByJs, 0)
  succeedWith(options, getQueueState())
}

/**
 * Only the first track with a matching id is removed.
 */
fun removeTrack(options: RemoveTrackOptions) {
  if (!requireInitialized(options)) return
  val index = queueTracksByJs.indexOfFirst { it.id == options.trackId }
  if (index < 0) return failWith(options, 9010002)
  queueTracksByJs.removeAt(index)
  // Keeps the index on the same track. Removing an earlier track shifts the index down, and
  // removing a later one changes nothing. Removing the current track stops playback and makes
  // current the track that slid into its slot, or the new last track, or -1 on an empty queue.
  // Example: in [a,b,c] with b current at index 1, removing a gives index 0, still b. Removing b
  // then gives min(0,0)=0, which is c, stopped.
  if (index < queueIndexByJs) {
    queueIndexByJs -= 1
  } else if (index == queueIndexByJs) {
    queueIndexByJs = minOf(index, queueTracksByJs.size - 1)
    stopPlayback()
  }
  succeedWith(options, getQueueState())
}

fun play(options: PlayOptions) {
  if (requireInitialized(options)) {
    playOrLoad(options.startPosition, options)
  }
}

fun pause(options: ActionOptions? = null) = pauseByAndroid(options)

fun stop(options: ActionOptions? = null) = stopByAndroid(options)

/**
 * Both skips fail with 9010003 when there is no neighbouring track, that is, at either end of the
 * queue without list loop.
 */
fun skipToNext(options: ActionOptions? = null) = skipWith(options) { skipToNextByNotification() }

fun skipToPrevious(options: ActionOptions? = null) = skipWith(options) { skipToPrevByNotification() }

private fun skipWith(options: ActionOptions?, skip: () -> Boolean) {
  val callbacks = callbacksOf(options)
  if (!requireInitialized(callbacks)) return
  if (skip()) succeedWith(callbacks) else failWith(callbacks, 9010003)
}

/**
 * Success is reported later, from startPrepared once the track has started. A load error reports
 * 9010004 through fail instead.
 */
fun skipToIndex(options: SkipToIndexOptions) {
  if (!requireInitialized(options)) return
  val index = options.index.toInt()
  if (index !in queueTracksByJs.indices) return failWith(options, 9010002)
  loadTrack(index, 0.0, options)
}

/**
 * The position is in seconds. Success is answered right after the seek is issued. A track that is
 * still loading fails with 9010003 rather than having the seek kept for later.
 */
internal fun seek(options: SeekOptions) {
  val callbacks = callbacksOf(options.success, options.fail, options.complete)
  if (!requireInitialized(callbacks)) return
  val position = options.position.toDouble()
  if (position < 0) return failWith(callbacks, 9010002)
  if (!playerPrepared) return failWith(callbacks, 9010003)
  seekToPositionByNotification(position)
  succeedWith(callbacks)
}

/**
 * Takes effect at the next completion or skip, because nextIndex and previousIndex read loopMode
 * on each call.
 */
fun setLoopMode(options: SetLoopModeOptions) {
  if (!requireInitialized(options)) return
  if (options.loopMode !in listOf("none", "single", "list")) return failWith(options, 9010002)
  loopMode = options.loopMode
  succeedWith(options)
}

/**
 * The range is 0.5 to 2 inclusive. The rate reaches the current player only while it is playing.
 * Otherwise it is stored and applied when the next prepared player starts.
 */
fun setPlaybackRate(options: SetPlaybackRateOptions) {
  if (!requireInitialized(options)) return
  val rate = options.playbackRate.toFloat()
  if (rate !in 0.5f..2f) return failWith(options, 9010002)
  playbackRate = rate
  mediaPlayer?.takeIf { isPlayingForOwnSession() }?.let(::applyRateAndVolume)
  succeedWith(options)
}

/**
 * A null volume only reads the current value. In every successful case, success receives the
 * stored volume (0 to 1) instead of a player state.
 */
fun setVolume(options: SetVolumeOptions) {
  if (!requireInitialized(options)) return
  val volume = options.volume?.toFloat()
  if (volume != null) {
    if (volume !in 0f..1f) return failWith(options, 9010002)
    playerVolume = volume
    mediaPlayer?.setVolume(volume, volume)
  }
  succeedWith(options, playerVolume)
}

/**
 * remoteCommand reports true before initPlayer, since the default is on. playbackRate is true from
 * API 23, where PlaybackParams is available.
 */
fun getCapabilities(options: GetCapabilitiesOptions? = null): BackgroundAudioCapabilities {
  return BackgroundAudioCapabilities(
    supported = true, sessionLevel = "system", backgroundAudio = true, mediaSession = true,
    remoteCommand = playerOptions?.autoRegisterRemoteCommand ?: true, queue = true,
    playbackRate = Build.VERSION.SDK_INT >= 23, volume = true,
    platform = "android", adapter = "MediaPlayer", requiresCustomBase = true
  ).also { succeedWith(options, it) }
}

/**
 * Times are in seconds. While loading, currentTime is 0 and duration is the track's durationHint.
 * buffered scales duration by the last buffering percent, for example 60 s at 25 gives 15 s.
 */
fun getPlayerState(options: GetPlayerStateOptions? = null): BackgroundAudioPlayerState {
  val duration = durationSeconds()
  return BackgroundAudioPlayerState(
    initialized = runtimeInitializedByJs,
    status = playerStatus,
    currentTrack = currentTrack(),
    currentTime = toSeconds(positionMs().toDouble()),
    duration = duration,
    buffered = duration * bufferedPercent / 100,
    playbackRate = playbackRate,
    volume = playerVolume,
    loopMode = loopMode,
    queueIndex = queueIndexByJs,
    queueLength = queueTracksByJs.size,
    backgroundActive = foregroundServiceRunning
  ).also { succeedWith(options, it) }
}

/**
 * Returns the queue with the current index, which is -1 when no track is current.
 */
fun getQueueState(options: GetQueueStateOptions? = null): BackgroundAudioQueueState {
  return BackgroundAudioQueueState(UTSArray(queueTracksByJs), queueIndexByJs).also { succeedWith(options, it) }
}

/**
 * Copies the bridge options field by field. Nulls become defaults inside initPlayer.
 */
fun initPlayerBridge(options: InitPlayerBridgeOptions) {
  initPlayer(InitPlayerOptionsImpl().apply {
    debug = options.debug
    preloadNext = options.preloadNext
    preloadNextTime = options.preloadNextTime
    nextTrackTimeout = options.nextTrackTimeout
    autoRecover = options.autoRecover
    autoRegisterRemoteCommand = options.autoRegisterRemoteCommand
    notificationActions = options.notificationActions
    success = options.success
    fail = options.fail
    complete = options.complete
  })
}

internal fun playBridge(options: PlayBridgeOptions) {
  play(PlayOptionsImpl(options.startPosition, options.success, options.fail, options.complete))
}

/**
 * Items arrive untyped from JS. Typed tracks pass through, and JSON objects are read key by key
 * through trackOf. Anything else becomes a track with an empty id and url, which then fails
 * validation with 9010002 unless tracksPayloadJson replaces the list.
 */
internal fun setPlaylistBridge(options: SetPlaylistBridgeOptions) {
  val tracks = options.tracks.map { item ->
    item as? BackgroundAudioTrack ?: trackOf { key -> (item as? UTSJSONObject)?.get(key) }
  }
  val playlistOptions = SetPlaylistOptionsImpl(UTSArray(tracks), options.startIndex, options.success, options.fail, options.complete)
  playlistOptions.tracksPayloadJson = options.tracksPayloadJson
  setPlaylist(playlistOptions)
}

/**
 * A missing index fails with 9010002 before skipToIndex is reached.
 */
internal fun skipToIndexBridge(options: SkipToIndexBridgeOptions) {
  val skipOptions = SkipToIndexOptionsImpl(options.index ?: -1, options.success, options.fail, options.complete)
  if (options.index == null) failWith(skipOptions, 9010002) else skipToIndex(skipOptions)
}

private fun actionOptionsByJs(options: ActionOptionsJSONObject?) = actionOptionsByJs(options?.success, options?.fail, options?.complete)

/**
 * Adapts each JS callback to a typed Kotlin lambda. Absent callbacks stay null, so the matching
 * invoke is skipped.
 */
private fun actionOptionsByJs(success: UTSCallback?, fail: UTSCallback?, complete: UTSCallback?) = ActionOptions(
  success?.let { callback -> { res: Any? -> callback(res) } },
  fail?.let { callback -> { res: BackgroundAudioFail -> callback(res) } },
  complete?.let { callback -> { res: Any? -> callback(res) } }
)

/**
 * The ByJs functions take JSON-object option bags from the JS side, convert their callbacks and
 * forward to the matching bridge or typed call.
 */
fun initPlayerBridgeByJs(options: InitPlayerBridgeOptionsJSONObject) {
  val js = actionOptionsByJs(options.success, options.fail, options.complete)
  initPlayerBridge(InitPlayerBridgeOptions(
    options.debug, options.preloadNext, options.preloadNextTime, options.nextTrackTimeout, options.autoRecover,
    options.autoRegisterRemoteCommand, options.notificationActions, js.success, js.fail, js.complete
  ))
}

internal fun playBridgeByJs(options: PlayBridgeOptionsJSONObject) {
  val js = actionOptionsByJs(options.success, options.fail, options.complete)
  playBridge(PlayBridgeOptions(options.startPosition, js.success, js.fail, js.complete))
}

internal fun setPlaylistBridgeByJs(options: SetPlaylistBridgeOptionsJSONObject) {
  val js = actionOptionsByJs(options.success, options.fail, options.complete)
  setPlaylistBridge(SetPlaylistBridgeOptions(options.tracks, options.tracksPayloadJson, options.startIndex, js.success, js.fail, js.complete))
}

internal fun skipToIndexBridgeByJs(options: SkipToIndexBridgeOptionsJSONObject) {
  val js = actionOptionsByJs(options.success, options.fail, options.complete)
  skipToIndexBridge(SkipToIndexBridgeOptions(options.index, js.success, js.fail, js.complete))
}

internal fun seekByJs(options: SeekOptionsJSONObject) {
  val js = actionOptionsByJs(options.success, options.fail, options.complete)
  seek(SeekOptions(options.position, js.success, js.fail, js.complete))
}

fun pauseByJs(options: ActionOptionsJSONObject?) = pause(actionOptionsByJs(options))

fun stopByJs(options: ActionOptionsJSONObject?) = stop(actionOptionsByJs(options))

fun skipToNextByJs(options: ActionOptionsJSONObject?) = skipToNext(actionOptionsByJs(options))

fun skipToPreviousByJs(options: ActionOptionsJSONObject?) = skipToPrevious(actionOptionsByJs(options))

/**
 * Builds a track from any key lookup. A missing id, url or title becomes an empty string, and
 * singer, album and cover are kept only if they are already strings. headers and extras pass
 * through untyped.
 */
private fun trackOf(field: (key: String) -> Any?) = BackgroundAudioTrack(
  field("id")?.toString() ?: "",
  field("url")?.toString() ?: "",
  field("title")?.toString() ?: "",
  field("singer") as? String,
  field("album") as? String,
  field("cover") as? String,
  field("durationHint") as? Number,
  field("headers"),
  field("extras")
)

/**
 * Each array element must be an object; otherwise getJSONObject throws, and setPlaylist's
 * runCatching turns that into 9010002. JSON null becomes null, and a nested object such as headers
 * is copied key by key into a UTSJSONObject.
 */
private fun tracksFromJson(json: String): List<BackgroundAudioTrack> {
  val items = JSONArray(json)
  return (0 until items.length()).map { i ->
    val item = items.getJSONObject(i)
    trackOf { key ->
      when (val value = item.opt(key)) {
        JSONObject.NULL -> null
        is JSONObject -> UTSJSONObject().apply { value.keys().forEach { put(it, value.get(it)) } }
        else -> value
      }
    }
  }
}

/**
 * Only id and url are required; the title may be empty.
 */
private fun isValidTrack(track: BackgroundAudioTrack) = track.id.isNotEmpty() && track.url.isNotEmpty()

/**
 * Validates before changing anything. A null or empty list, any track without an id or url, or a
 * start index outside the list fails with 9010002 and leaves the old queue and player untouched. A
 * valid queue stops the current player without starting the new one. The status stays idle if it
 * was idle and otherwise becomes stopped.
 */
private fun replaceQueue(tracks: List<BackgroundAudioTrack>?, startIndex: Int, callbacks: BackgroundAudioCallbacks) {
  if (!requireInitialized(callbacks)) return
  if (tracks.isNullOrEmpty() || !tracks.all(::isValidTrack) || startIndex !in tracks.indices) {
    return failWith(callbacks, 9010002)
  }
  queueTracksByJs = UTSArray(tracks)
  queueIndexByJs = startIndex
  stopPlayback(if (playerStatus == "idle") "idle" else "stopped")
  succeedWith(callbacks, getQueueState())
}

private fun currentTrack() = queueTracksByJs.getOrNull(queueIndexByJs)

fun getCurrentTrackIdForDiagnostics(): String? = currentTrack()?.id

/**
 * Returns -1 when there is no next track. With list loop the last track wraps around, for example
 * index 2 of 3 gives 0. Single loop is handled at completion, so here it acts like none.
 */
private fun nextIndex() = when {
  queueIndexByJs + 1 < queueTracksByJs.size -> queueIndexByJs + 1
  loopMode == "list" && queueTracksByJs.isNotEmpty() -> 0
  else -> -1
}

/**
 * Mirrors nextIndex. Index 0 of 3 with list loop gives 2; without list loop it gives -1.
 */
private fun previousIndex() = when {
  queueIndexByJs > 0 -> queueIndexByJs - 1
  loopMode == "list" && queueTracksByJs.isNotEmpty() -> queueTracksByJs.size - 1
  else -> -1
}

fun toSeconds(ms: Double) = ms / 1000.0

fun isPlayingForOwnSession() = playerStatus == "playing"

/** The toggle name stands for the action it takes now. */
private fun resolvePlayPause(name: String) = if (name == "playPause") (if (isPlayingForOwnSession()) "pause" else "play") else name

/**
 * Transport play carries no callbacks and no start position, so a paused player resumes in place.
 */
fun playByNotification() = playOrLoad(null, null)

/**
 * Pausing when not playing is not an error; success is still reported with the unchanged state.
 */
fun pauseByAndroid(options: ActionOptions?) {
  val callbacks = callbacksOf(options)
  if (!requireInitialized(callbacks)) return
  if (isPlayingForOwnSession()) {
    mediaPlayer?.pause()
    setStatus("paused")
  }
  succeedWith(callbacks)
}

/**
 * Releases both players and audio focus but keeps the queue and index. A later play therefore
 * reloads the current track from the start.
 */
fun stopByAndroid(options: ActionOptions?) {
  val callbacks = callbacksOf(options)
  if (!requireInitialized(callbacks)) return
  stopPlayback()
  succeedWith(callbacks)
}

/**
 * Returns false when there is no neighbour, so callers can fail with 9010003 or report
 * handled=false.
 */
fun skipToNextByNotification() = loadQueueIndex(nextIndex())

fun skipToPrevByNotification() = loadQueueIndex(previousIndex())

private fun loadQueueIndex(index: Int): Boolean {
  if (index < 0) return false
  loadTrack(index)
  return true
}

/**
 * The position is in seconds, for example 30.5 gives seekTo(30500). It is ignored while nothing is
 * prepared. Session state is republished so the system's position updates without a status change.
 */
fun seekToPositionByNotification(position: Double) {
  val player = mediaPlayer?.takeIf { playerPrepared } ?: return
  player.seekTo((position * 1000).toInt())
  publishSessionState()
}

fun setHasAudioFocus(value: Boolean) {
  hasAudioFocus = value
}

/**
 * Resumes the existing player only when paused and no start position is given. Any other case,
 * including a start position while paused, reloads the current track (index 0 if none is current).
 * Success then comes once playback starts.
 */
private fun playOrLoad(startPosition: Number?, callbacks: BackgroundAudioCallbacks?) {
  if (queueTracksByJs.isEmpty()) return failWith(callbacks, 9010003)
  val player = mediaPlayer
  if (player != null && playerStatus == "paused" && startPosition == null) {
    player.start()
    onPlaybackStarted()
    return succeedWith(callbacks)
  }
  loadTrack(maxOf(queueIndexByJs, 0), startPosition?.toDouble() ?: 0.0, callbacks)
}

private fun musicAttributes() = AudioAttributes.Builder()
  .setUsage(AudioAttributes.USAGE_MEDIA)
  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
  .build()

/**
 * Shared by the main and preload players. Completion and buffering count only for whichever player
 * is mediaPlayer at that moment, and an error on the preload player just drops the preload.
 * Returning true from the error listener marks the error handled, so MediaPlayer does not also
 * call onCompletion.
 */
private fun preparePlayer(player: MediaPlayer, track: BackgroundAudioTrack, onPrepared: (player: MediaPlayer) -> Unit) {
  player.setAudioAttributes(musicAttributes())
  player.setOnPreparedListener { onPrepared(it) }
  player.setOnCompletionListener { if (it === mediaPlayer) onTrackCompleted() }
  player.setOnBufferingUpdateListener { it, percent -> if (it === mediaPlayer) bufferedPercent = percent }
  player.setOnErrorListener { it, what, extra ->
    if (it === mediaPlayer) onPlaybackError("what=$what extra=$extra") else if (it === preloadPlayer) releasePreload()
    true
  }
  // Header values of any type are stringified. A headers value that is not a map means no headers
  // are sent.
  val headers = (track.headers as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() }
  // setDataSource and prepareAsync can throw; loadTrack and checkPreload catch that.
  player.setDataSource(UTSAndroid.getAppContext()!!, Uri.parse(track.url), headers ?: emptyMap())
  player.prepareAsync()
}

/**
 * The index must be valid for the queue; callers check it first. When no callbacks are given,
 * callbacks still waiting from an earlier load stay pending and are answered by this load's
 * outcome.
 */
private fun loadTrack(index: Int, startSeconds: Double = 0.0, callbacks: BackgroundAudioCallbacks? = null) {
  val track = queueTracksByJs[index]
  debugLogAndroid("[lizhao-bg-audio][android] load track", index, track.id, startSeconds)
  // Releasing first cancels the previous load's timeout, the preload polling and any preload
  // player.
  releasePlayers()
  queueIndexByJs = index
  pendingPlayCallbacks = callbacks ?: pendingPlayCallbacks
  // mediaPlayer is assigned before any listener can fire, so their identity checks accept this
  // player.
  val player = MediaPlayer().also { mediaPlayer = it }
  setStatus("loading")
  try {
    preparePlayer(player, track) { startPrepared(it, startSeconds) }
    // The timeout is posted only after prepareAsync has returned. If preparation throws,
    // onPlaybackError runs at once instead.
    mainHandler.postDelayed(loadTimeout, playerOptions?.nextTrackTimeout?.toLong() ?: 10000L)
  } catch (e: Exception) {
    onPlaybackError(e.toString())
  }
}

/**
 * Also starts an already-prepared preload player. The seek runs before start, in whole
 * milliseconds; for example 3.25 s gives 3250.
 */
private fun startPrepared(player: MediaPlayer, startSeconds: Double) {
  mainHandler.removeCallbacks(loadTimeout)
  playerPrepared = true
  recoveringTrack = false
  if (startSeconds > 0) player.seekTo((startSeconds * 1000).toInt())
  player.start()
  applyRateAndVolume(player)
  onPlaybackStarted()
  pendingPlayCallbacks?.let { pendingPlayCallbacks = null; succeedWith(it) }
}

/**
 * Below API 23 only the volume is applied.
 */
private fun applyRateAndVolume(player: MediaPlayer) {
  if (Build.VERSION.SDK_INT >= 23) {
    player.playbackParams = PlaybackParams().setSpeed(playbackRate)
  }
  player.setVolume(playerVolume, playerVolume)
}

/**
 * Focus is requested on every start but skipped when already held. The preload poll is restarted
 * from scratch, so only one chain of checks is pending.
 */
private fun onPlaybackStarted() {
  requestAudioFocus()
  setStatus("playing")
  if (playerOptions?.preloadNext == true) {
    mainHandler.removeCallbacks(preloadCheck)
    mainHandler.post(preloadCheck)
  }
}

/**
 * Polls every 500 ms until the time left in the current track is at most preloadNextTime seconds,
 * then prepares the next queue track once. Example: duration 180000, position 171000,
 * preloadNextTime 10 leaves 9000 ≤ 10000, so preloading starts. Polling stops when not playing,
 * when there is no next track, or when that track is already preloaded.
 */
private fun checkPreload() {
  val player = mediaPlayer
  val next = queueTracksByJs.getOrNull(nextIndex())
  if (player == null || playerStatus != "playing" || next == null || next === preloadTrack) return
  val preloadNextMs = (playerOptions?.preloadNextTime?.toDouble() ?: 10.0) * 1000
  if (player.duration - player.currentPosition > preloadNextMs) {
    mainHandler.postDelayed(preloadCheck, 500)
    return
  }
  releasePreload()
  preloadTrack = next
  try {
    preparePlayer(MediaPlayer().also { preloadPlayer = it }, next) { preloadPrepared = true }
  } catch (e: Exception) {
    releasePreload()
  }
}

/**
 * Single loop rewinds the same player. Otherwise a prepared preload whose track is the next queue
 * entry is swapped in and started at once. A preload still preparing, or one for another track, is
 * released by loadTrack instead. With no next track the status becomes ended and the finished
 * player stays in place.
 */
private fun onTrackCompleted() {
  val player = mediaPlayer ?: return
  if (loopMode == "single") {
    player.seekTo(0)
    player.start()
    return
  }
  val next = nextIndex()
  if (next < 0) return setStatus("ended")
  val preload = preloadPlayer
  if (preload != null && preloadPrepared && preloadTrack === queueTracksByJs[next]) {
    preloadPlayer = null
    preloadTrack = null
    // The preload is detached before the finished player is released, so releasePreload cannot
    // release the new current player.
    player.release()
    mediaPlayer = preload
    queueIndexByJs = next
    startPrepared(preload, 0.0)
  } else {
    loadTrack(next)
  }
}

/**
 * With autoRecover, the first error reloads the same track at the last position. That position is
 * read before loadTrack releases the player and is 0 if nothing was prepared, so a timed-out load
 * retries from the start. Otherwise both players are released, the status becomes error, an error
 * event is emitted and any waiting call fails with 9010004.
 */
private fun onPlaybackError(details: Any?) {
  mainHandler.removeCallbacks(loadTimeout)
  debugWarnAndroid("[lizhao-bg-audio][android] playback error", getCurrentTrackIdForDiagnostics(), details)
  if (playerOptions?.autoRecover == true && !recoveringTrack && currentTrack() != null) {
    recoveringTrack = true
    return loadTrack(queueIndexByJs, toSeconds(positionMs().toDouble()))
  }
  recoveringTrack = false
  releasePlayers()
  setStatus("error")
  emit("error", _uO("errCode" to 9010004, "errMsg" to backgroundAudioErrors[9010004]))
  pendingPlayCallbacks?.let { pendingPlayCallbacks = null; failWith(it, 9010004, details) }
}

private fun releasePreload() {
  preloadPlayer?.release()
  preloadPlayer = null
  preloadTrack = null
  preloadPrepared = false
}

/**
 * Does not change status or audio focus; stopPlayback adds those.
 */
private fun releasePlayers() {
  mainHandler.removeCallbacks(loadTimeout)
  mainHandler.removeCallbacks(preloadCheck)
  mediaPlayer?.release()
  mediaPlayer = null
  playerPrepared = false
  bufferedPercent = 0
  releasePreload()
}

private fun stopPlayback(status: String = "stopped") {
  releasePlayers()
  abandonAudioFocus()
  setStatus(status)
}

/**
 * Position in milliseconds, or 0 while nothing is prepared.
 */
private fun positionMs() = mediaPlayer?.takeIf { playerPrepared }?.currentPosition ?: 0

/**
 * The prepared player's duration in seconds, for example 183500 ms gives 183.5. Before that, the
 * track's durationHint, then 0.
 */
private fun durationSeconds(): Double {
  val player = mediaPlayer?.takeIf { playerPrepared }
  return if (player != null) toSeconds(player.duration.toDouble()) else currentTrack()?.durationHint?.toDouble() ?: 0.0
}

/**
 * An event is emitted only when the status or queue index changed. Session state, metadata and the
 * service are refreshed on every call, so positions and covers that changed in the meantime are
 * picked up.
 */
private fun setStatus(status: String) {
  if (status != playerStatus || queueIndexByJs != stateChangeIndex) {
    playerStatus = status
    stateChangeIndex = queueIndexByJs
    emit("stateChange", _uO(
      "status" to status,
      "queueIndex" to queueIndexByJs,
      "currentTrackId" to getCurrentTrackIdForDiagnostics()
    ))
  }
  publishSessionState()
  updateSessionMetaData()
  refreshMediaNotification()
}

/**
 * One AudioFocusRequest is built and reused, so abandonAudioFocus releases that same request. A
 * denied request only leaves the flag false; playback has already started and goes on.
 */
private fun requestAudioFocus() {
  if (hasAudioFocus) return
  val context = UTSAndroid.getAppContext() ?: return
  val request = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
    .setAudioAttributes(musicAttributes())
    .setOnAudioFocusChangeListener(AudioFocusChangeListener())
    .build()
    .also { audioFocusRequest = it }
  if (context.getSystemService(AudioManager::class.java)?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    setHasAudioFocus(true)
  }
}

/**
 * Does nothing unless focus is currently held.
 */
private fun abandonAudioFocus() {
  val request = audioFocusRequest?.takeIf { hasAudioFocus } ?: return
  UTSAndroid.getAppContext()?.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(request)
  setHasAudioFocus(false)
}

/**
 * stopped and ended both map to STATE_STOPPED. The action set is constant. The rate is 0 unless
 * playing, so the system does not advance the position while paused or loading.
 */
private fun publishSessionState() {
  val session = mediaSession ?: return
  val state = when (playerStatus) {
    "playing" -> PlaybackState.STATE_PLAYING
    "paused" -> PlaybackState.STATE_PAUSED
    "loading" -> PlaybackState.STATE_BUFFERING
    "error" -> PlaybackState.STATE_ERROR
    "idle" -> PlaybackState.STATE_NONE
    else -> PlaybackState.STATE_STOPPED
  }
  session.setPlaybackState(PlaybackState.Builder()
    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
      PlaybackState.ACTION_STOP or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
      PlaybackState.ACTION_SEEK_TO)
    .setState(state, positionMs().toLong(), if (isPlayingForOwnSession()) playbackRate else 0f)
    .build())
  lastSessionStatus = playerStatus
}

/**
 * Skipped when no track is current, leaving the previous metadata. Duration is the hint while
 * loading and the real length once prepared. Artwork is added only if a cover bitmap is available
 * right now.
 */
fun updateSessionMetaData() {
  val session = mediaSession ?: return
  val track = currentTrack() ?: return
  val metadata = MediaMetadata.Builder()
    .putString(MediaMetadata.METADATA_KEY_TITLE, track.title)
    .putString(MediaMetadata.METADATA_KEY_ARTIST, track.singer)
    .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
    .putLong(MediaMetadata.METADATA_KEY_DURATION, (durationSeconds() * 1000).toLong())
  UTSAndroid.getAppContext()?.let { notificationCover(it, track) }?.let {
    metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, it)
  }
  session.setMetadata(metadata.build())
}

/**
 * True when the same command name repeats within 300 ms of the last recorded one. A debounced call
 * does not move the recorded time. Example: next at 1000 ms and next at 1200 ms is debounced, and
 * a third next at 1350 ms is too, since 350 ≥ 300 is false only against 1000.
 */
fun shouldDebounceTransportCommand(command: String): Boolean {
  val now = SystemClock.uptimeMillis()
  if (command == lastTransportCommand && now - lastTransportCommandAt < 300) return true
  lastTransportCommand = command
  lastTransportCommandAt = now
  return false
}

/**
 * Within 500 ms of the last handled button, the same key counts as a duplicate. So does a plain
 * play or pause key following a play/pause toggle or headset hook key. Example: PLAY_PAUSE handled
 * at 0 ms, then PAUSE at 200 ms is skipped, and PAUSE at 600 ms is handled.
 */
fun shouldSkipTransportCallbackFor(keyCode: Int): Boolean {
  if (SystemClock.uptimeMillis() - lastMediaButtonAt >= 500) return false
  val toggleKeys = listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK)
  val playOrPause = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
  return lastMediaButtonKeyCode == keyCode || (playOrPause && lastMediaButtonKeyCode in toggleKeys)
}

/**
 * Unmapped keys return false and are not recorded. Mapped keys return true, even when skipped as
 * duplicates.
 */
fun handleMediaButtonKeyCode(keyCode: Int): Boolean {
  val command = when (keyCode) {
    KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
    KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK -> "playPause"
    KeyEvent.KEYCODE_MEDIA_NEXT -> "next"
    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "prev"
    KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
    else -> return false
  }
  // A second delivery of the same press (session and service both) is consumed without acting.
  if (shouldSkipTransportCallbackFor(keyCode)) return true
  // Only handled presses reset the window, so a burst of repeats is measured from the press that
  // acted.
  lastMediaButtonKeyCode = keyCode
  lastMediaButtonAt = SystemClock.uptimeMillis()
  return runTransportCommand(command, "mediaButton")
}

fun handleTransportCommandName(name: String) = runTransportCommand(name, "mediaSession")

/**
 * playPause is resolved against the current status first. Every known command returns true even
 * when next or prev found no neighbour; the handled field of the remoteCommand event tells those
 * cases apart. Unknown names return false and emit nothing.
 */
private fun runTransportCommand(name: String, source: String): Boolean {
  val command = resolvePlayPause(name)
  val handled = when (command) {
    "play" -> true.also { playByNotification() }
    "pause" -> true.also { pauseByAndroid(null) }
    "stop" -> true.also { stopByAndroid(null) }
    "next" -> skipToNextByNotification()
    "prev" -> skipToPrevByNotification()
    else -> return false
  }
  emit("remoteCommand", _uO("command" to command, "source" to source, "handled" to handled))
  return true
}

/**
 * Uses the untyped getParcelable overload, which is deprecated from API 33.
 */
fun readMediaButtonKeyEventFromExtras(extras: Bundle?): KeyEvent? {
  @Suppress("DEPRECATION")
  return extras?.getParcelable<KeyEvent>(Intent.EXTRA_KEY_EVENT)
}

/**
 * Only the key-down half of a press acts, so one press runs once; other actions return false.
 */
fun dispatchMediaButtonIntent(intent: Intent): Boolean {
  if (intent.action != Intent.ACTION_MEDIA_BUTTON) return false
  val event = readMediaButtonKeyEventFromExtras(intent.extras) ?: return false
  return event.action == KeyEvent.ACTION_DOWN && handleMediaButtonKeyCode(event.keyCode)
}

/**
 * The suffix is the configured action name, for example playPause, so runTransportCommand resolves
 * the toggle when the user taps rather than when the notification was built.
 */
fun dispatchNotificationAction(action: String?) {
  if (action != null && action.startsWith(NOTIFICATION_ACTION_PREFIX)) {
    runTransportCommand(action.removePrefix(NOTIFICATION_ACTION_PREFIX), "notification")
  }
}

private fun serviceIntent(context: Context) = Intent(context, uts.lizhaobackgroundaudio.BackgroundAudioForegroundService::class.java)

/**
 * Keeps the service requested while a current track is loading, playing or paused, and stops it
 * for any other status. From API 26 it uses startForegroundService, which requires the service to
 * call startForeground soon after. This runs again on every setStatus.
 */
fun refreshMediaNotification() {
  val context = UTSAndroid.getAppContext() ?: return
  if (currentTrack() != null && playerStatus in listOf("loading", "playing", "paused")) {
    if (Build.VERSION.SDK_INT >= 26) {
      context.startForegroundService(serviceIntent(context))
    } else {
      context.startService(serviceIntent(context))
    }
  } else {
    context.stopService(serviceIntent(context))
  }
}

/**
 * Returns null when no track is current. Whether the toggle shows play or pause is fixed at build
 * time from the status; setStatus triggers the refreshes that cover status changes. Each action's
 * PendingIntent uses its position in the list as request code.
 */
@Suppress("DEPRECATION")
fun buildMediaNotification(context: Context): Notification? {
  val track = currentTrack() ?: return null
  val builder = if (Build.VERSION.SDK_INT >= 26) {
    // Creating a channel whose ID already exists does not add a second channel, so this runs on
    // every build.
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
      NotificationChannel(NOTIFICATION_CHANNEL_ID, "Background audio", NotificationManager.IMPORTANCE_LOW)
    )
    Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
  } else {
    Notification.Builder(context)
  }
  builder.setContentTitle(track.title)
    .setContentText(track.singer)
    .setLargeIcon(notificationCover(context, track))
    .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_media_play)
    .setStyle(Notification.MediaStyle().setMediaSession(mediaSession?.sessionToken))
  // Unknown action names add no button but still use up their index.
  playerOptions?.notificationActions?.forEachIndexed { index, name ->
    val (icon, title) = when (resolvePlayPause(name)) {
      "prev" -> android.R.drawable.ic_media_previous to "Previous"
      "next" -> android.R.drawable.ic_media_next to "Next"
      "play" -> android.R.drawable.ic_media_play to "Play"
      "pause" -> android.R.drawable.ic_media_pause to "Pause"
      "stop" -> android.R.drawable.ic_menu_close_clear_cancel to "Stop"
      else -> return@forEachIndexed
    }
    val intent = serviceIntent(context).setAction(NOTIFICATION_ACTION_PREFIX + name)
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    builder.addAction(icon, title, PendingIntent.getService(context, index, intent, flags))
  }
  return builder.build()
}

/**
 * Reported to callers as backgroundActive in the player state.
 */
fun setForegroundServiceRunning(running: Boolean) {
  foregroundServiceRunning = running
}

/**
 * STOP_FOREGROUND_REMOVE exists from API 24, and older versions use the boolean overload. Both
 * remove the notification.
 */
@Suppress("DEPRECATION")
fun stopForegroundCompat(service: Service) {
  if (Build.VERSION.SDK_INT >= 24) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
  } else {
    service.stopForeground(true)
  }
}

/**
 * The file is named from the URL's hashCode in hex, so the same URL maps to the same file across
 * runs.
 */
private fun coverCacheFile(context: Context, url: String) =
  File(context.cacheDir, "lizhao-bg-audio-cover-" + Integer.toHexString(url.hashCode()) + ".png")

/**
 * Write failures are logged and otherwise ignored.
 */
fun persistRemoteCoverToDisk(context: Context, url: String, bitmap: Bitmap) {
  try {
    FileOutputStream(coverCacheFile(context, url)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  } catch (e: Exception) {
    debugWarnAndroid("[lizhao-bg-audio][android] cover persist failed", e)
  }
}

private fun notificationCover(context: Context, track: BackgroundAudioTrack): Bitmap? {
  val cover = track.cover ?: return null
  // Only covers that decoded are stored here, so a null result is never memoized.
  if (cover == cachedNotificationCoverKey) return cachedNotificationCoverBitmap
  val remote = cover.startsWith("http://") || cover.startsWith("https://")
  val bitmap = if (remote) {
    remoteNotificationCoverCache[cover] ?: coverCacheFile(context, cover).takeIf { it.exists() }
      ?.let { BitmapFactory.decodeFile(it.path) }?.also { remoteNotificationCoverCache[cover] = it }
  } else {
    BitmapFactory.decodeFile(cover.removePrefix("file://"))
  }
  if (bitmap == null) {
    if (remote && remoteNotificationCoverLoading[cover] != true) {
      remoteNotificationCoverLoading[cover] = true
      Thread(NotificationCoverFetchRunnable(cover)).start()
    }
    return null
  }
  cachedNotificationCoverKey = cover
  cachedNotificationCoverBitmap = bitmap
  return bitmap
}
