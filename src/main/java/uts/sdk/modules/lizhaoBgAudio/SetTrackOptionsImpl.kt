/*
 * Builds a single-track request. The constructor always sets the required track, so the lateinit
 * field is ready once the object is built, and it stores each callback only when it is non-null,
 * leaving omitted ones null.
 */
package uts.sdk.modules.lizhaoBgAudio

open class SetTrackOptionsImpl : SetTrackOptions {
	override lateinit var track: BackgroundAudioTrack;
	override var success: ((res: Any) -> Unit)? = null;
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null;
	override var complete: ((res: Any) -> Unit)? = null;

	constructor(track: BackgroundAudioTrack, success: ((res: Any) -> Unit)? = null, fail: ((err: BackgroundAudioFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) {
		this.track = track
		success?.let {
			this.success = it
		}
		fail?.let {
			this.fail = it
		}
		complete?.let {
			this.complete = it
		}
	}
}
