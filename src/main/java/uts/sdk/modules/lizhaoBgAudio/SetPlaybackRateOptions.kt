/*
 * Options for setting the playback rate, a required number, with the shared callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface SetPlaybackRateOptions : BackgroundAudioCallbacks {
	var playbackRate: Number
}
