/*
 * Holds the arguments of a set-playlist request: the constructor always stores the track array and
 * copies the start index and each callback only when given, so any that are omitted stay null.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray

open class SetPlaylistOptionsImpl : SetPlaylistOptions {
	override lateinit var tracks: UTSArray<BackgroundAudioTrack>;
	/**
	 * No constructor parameter sets this, so it stays null until it is assigned directly.
	 */
	override var tracksPayloadJson: String? = null
	override var startIndex: Number? = null
	override var success: ((res: Any) -> Unit)? = null;
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null;
	override var complete: ((res: Any) -> Unit)? = null;

	constructor(tracks: UTSArray<BackgroundAudioTrack>, startIndex: Number? = null, success: ((res: Any) -> Unit)? = null, fail: ((err: BackgroundAudioFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) {
		this.tracks = tracks
		startIndex?.let {
			this.startIndex = it
		}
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
