/*
 * Concrete play options whose constructor takes every field as an optional argument.
 */
package uts.sdk.modules.lizhaoBgAudio

internal open class PlayOptionsImpl : PlayOptions {
	override var startPosition: Number? = null
	override var success: ((res: Any) -> Unit)? = null
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null
	override var complete: ((res: Any) -> Unit)? = null

	constructor(
		startPosition: Number? = null,
		success: ((res: Any) -> Unit)? = null,
		fail: ((err: BackgroundAudioFail) -> Unit)? = null,
		complete: ((res: Any) -> Unit)? = null
	) {
		// Each argument is stored only when it is non-null, and every property already defaults to
		// null, so passing null leaves that field null either way.
		if (startPosition != null) {
			this.startPosition = startPosition
		}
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
