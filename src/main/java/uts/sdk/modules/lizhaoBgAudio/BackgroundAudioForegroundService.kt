/*
 * Foreground service that keeps the media notification shown while playback runs. Each start
 * command forwards any media-button intent and the intent action to the module's dispatchers, then
 * rebuilds the notification. If no notification can be built, the service marks itself stopped and
 * ends; otherwise it enters the foreground and marks itself running. It cannot be bound.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class BackgroundAudioForegroundService : Service() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    debugLogAndroid("[lizhao-bg-audio][android] foreground onStartCommand", intent?.action)
    // 服务被系统重启时 intent 可能为空
    val handledByIntent = intent != null && dispatchMediaButtonIntent(intent)
    if (handledByIntent) {
      debugLogAndroid("[lizhao-bg-audio][android] foreground handled media button by service")
    }
    // Runs on every start, even when the media button was already handled and even when the action
    // is null.
    dispatchNotificationAction(intent?.action)
    val notification = buildMediaNotification(this)
    // With no notification there is nothing to show, so the service stops without asking the
    // system to restart it.
    if (notification == null) {
      setForegroundServiceRunning(false)
      stopForegroundCompat(this)
      stopSelf()
      return Service.START_NOT_STICKY
    }
    startForeground(MEDIA_NOTIFICATION_ID, notification)
    setForegroundServiceRunning(true)
    // START_STICKY lets the system recreate the service after it is killed, and in that case
    // intent arrives as null.
    return Service.START_STICKY
  }

  override fun onDestroy() {
    setForegroundServiceRunning(false)
    stopForegroundCompat(this)
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }
}
