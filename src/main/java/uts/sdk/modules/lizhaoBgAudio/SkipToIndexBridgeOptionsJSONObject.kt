/*
 * UTSJSONObject form of the skip-to-index arguments, which holds its callbacks as UTSCallback
 * rather than as Kotlin function types.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

internal open class SkipToIndexBridgeOptionsJSONObject : UTSJSONObject() {
	open var index: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
