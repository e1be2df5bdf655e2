package uts.sdk.modules.lizhaoBgAudio

/**
 * Play request options: startPosition may be null, and the callbacks come from
 * BackgroundAudioCallbacks.
 */
open interface PlayOptions : BackgroundAudioCallbacks {
	open var startPosition: Number?
}
