/*
 * Seek options for the bridge as a UTSObject, with a required position and optional callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

internal open class SeekOptions(
	position: Number,
	success: ((res: Any) -> Unit)? = null,
	fail: ((err: BackgroundAudioFail) -> Unit)? = null,
	complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
	@JsonNotNull
	var position = position
	var success = success
	var fail = fail
	var complete = complete
}
