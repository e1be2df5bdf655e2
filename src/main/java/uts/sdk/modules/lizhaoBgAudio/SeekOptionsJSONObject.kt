/*
 * JSON-object form of seek options; position is lateinit, so reading it before it is assigned
 * throws.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

internal open class SeekOptionsJSONObject() : UTSJSONObject() {
	lateinit var position: Number
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
