/*
 * Internal UTSObject that carries a skip-to-index call. Unlike SkipToIndexOptions, its index may
 * be null, and the init block copies every constructor argument as given, nulls included.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSObject

internal open class SkipToIndexBridgeOptions(index: Number? = null, success: ((res: Any) -> Unit)? = null, fail: ((err: BackgroundAudioFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) : UTSObject() {
	var index: Number? = null
	var success: ((res: Any) -> Unit)? = null
	var fail: ((err: BackgroundAudioFail) -> Unit)? = null
	var complete: ((res: Any) -> Unit)? = null
	init {
		this.index = index
		this.success = success
		this.fail = fail
		this.complete = complete
	}
}
