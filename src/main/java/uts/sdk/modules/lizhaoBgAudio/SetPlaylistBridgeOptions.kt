/*
 * Playlist options for the bridge as a UTSObject: a required list of untyped track entries, an
 * optional tracks payload JSON string, an optional start index and optional callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

internal open class SetPlaylistBridgeOptions(
	tracks: UTSArray<Any>,
	tracksPayloadJson: String? = null,
	startIndex: Number? = null,
	success: ((res: Any) -> Unit)? = null,
	fail: ((err: BackgroundAudioFail) -> Unit)? = null,
	complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
	@JsonNotNull
	var tracks = tracks
	var tracksPayloadJson = tracksPayloadJson
	var startIndex = startIndex
	var success = success
	var fail = fail
	var complete = complete
}
