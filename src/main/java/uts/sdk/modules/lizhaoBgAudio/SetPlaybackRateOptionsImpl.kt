/*
 * Concrete playback-rate options whose constructor requires the rate and takes the callbacks as
 * optional arguments.
 */
package uts.sdk.modules.lizhaoBgAudio

internal open class SetPlaybackRateOptionsImpl : SetPlaybackRateOptions {
	override lateinit var playbackRate: Number
	override var success: ((res: Any) -> Unit)? = null
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null
	override var complete: ((res: Any) -> Unit)? = null

	constructor(
		playbackRate: Number,
		success: ((res: Any) -> Unit)? = null,
		fail: ((err: BackgroundAudioFail) -> Unit)? = null,
		complete: ((res: Any) -> Unit)? = null
	) {
		// The rate is always assigned, which initialises the lateinit property; the callbacks are
		// copied only when non-null and otherwise keep their null default.
		this.playbackRate = playbackRate
		if (success != null) {
			this.success = success
		}
		if (fail != null) {
			this.fail = fail
		}
		if (complete != null) {
			this.complete = complete
		}
	}
}
