/*
 * Fetches a cover image over HTTP on whatever thread runs it and decodes it into a bitmap. It
 * stores the bitmap in the shared in-memory cache and on disk, and makes it the current
 * notification cover. It then updates session metadata and redraws the media notification.
 * Whatever the outcome, it clears the URL's loading flag and closes the stream and connection.
 */
package uts.sdk.modules.lizhaoBgAudio

import android.graphics.BitmapFactory

import io.dcloud.uts.UTSAndroid

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal open class NotificationCoverFetchRunnable : Runnable {
	lateinit var coverUrl: String

	constructor(coverUrl: String) {
		this.coverUrl = coverUrl
	}

	override fun run() {
		var connection: HttpURLConnection? = null
		var inputStream: InputStream? = null
		try {
			connection = URL(coverUrl).openConnection() as HttpURLConnection
			connection.connectTimeout = 5000
			connection.readTimeout = 8000
			connection.doInput = true
			connection.useCaches = true
			connection.connect()
			val code = connection.responseCode
			// Any status outside 200–299, such as 404 or 304, ends the fetch quietly, and the
			// finally block still runs.
			if (code < 200 || code >= 300) {
				return
			}
			inputStream = connection.inputStream
			// If the body cannot be decoded, decodeStream returns null and the fetch stops before
			// anything is cached.
			val bitmap = BitmapFactory.decodeStream(inputStream) ?: return
			remoteNotificationCoverCache.set(coverUrl, bitmap)
			UTSAndroid.getAppContext()?.let { ctx ->
				persistRemoteCoverToDisk(ctx, coverUrl, bitmap)
			}
			cachedNotificationCoverKey = coverUrl
			cachedNotificationCoverBitmap = bitmap
			updateSessionMetaData()
			refreshMediaNotification()
		} catch (e: Throwable) {
			debugWarnAndroid("[lizhao-bg-audio] notification cover fetch failed", e)
		} finally {
			remoteNotificationCoverLoading.set(coverUrl, false)
			try {
				inputStream?.close()
			} catch (_: Throwable) {
			}
			try {
				connection?.disconnect()
			} catch (_: Throwable) {
			}
		}
	}
}
