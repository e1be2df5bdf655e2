/*
 * Builds a skip-to-index request. The constructor always assigns the required index, so the
 * lateinit field is never read uninitialized after construction, and it keeps each callback only
 * when it is non-null.
 */
package uts.sdk.modules.lizhaoBgAudio

open class SkipToIndexOptionsImpl : SkipToIndexOptions {
	override lateinit var index: Number;
	override var success: ((res: Any) -> Unit)? = null;
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null;
	override var complete: ((res: Any) -> Unit)? = null;

	constructor(index: Number, success: ((res: Any) -> Unit)? = null, fail: ((err: BackgroundAudioFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) {
		this.index = index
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
