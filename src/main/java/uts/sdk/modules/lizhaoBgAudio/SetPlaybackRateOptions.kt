package uts.sdk.modules.lizhaoBgAudio

open interface SetPlaybackRateOptions : BackgroundAudioCallbacks {
	/**
	 * playbackRate is required; this interface enforces no range on it.
	 */
	open var playbackRate: Number
}
