/*
 * Contract for a single-track request: one required track plus the inherited callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface SetTrackOptions : BackgroundAudioCallbacks {
	var track: BackgroundAudioTrack
}
