/*
 * Carries play options across the bridge as a UTSObject: an optional start position and optional
 * success, fail and complete callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSObject

internal open class PlayBridgeOptions(
	startPosition: Number? = null,
	success: ((res: Any) -> Unit)? = null,
	fail: ((err: BackgroundAudioFail) -> Unit)? = null,
	complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
	var startPosition = startPosition
	var success = success
	var fail = fail
	var complete = complete
}
