/*
 * JSON-object form of the playlist bridge options; tracks is lateinit and must be assigned before
 * it is read, while every other field starts as null.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

internal open class SetPlaylistBridgeOptionsJSONObject() : UTSJSONObject() {
	lateinit var tracks: UTSArray<Any>
	var tracksPayloadJson: String? = null
	var startIndex: Number? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
