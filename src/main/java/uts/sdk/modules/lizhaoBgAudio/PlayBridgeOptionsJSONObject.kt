/*
 * JSON-object form of the play bridge options, with callbacks typed as UTSCallback and every field
 * null at first.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

internal open class PlayBridgeOptionsJSONObject() : UTSJSONObject() {
	var startPosition: Number? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
