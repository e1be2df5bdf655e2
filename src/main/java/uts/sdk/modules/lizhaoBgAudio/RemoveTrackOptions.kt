/*
 * Options for removing one track, chosen by its required trackId.
 */
package uts.sdk.modules.lizhaoBgAudio

interface RemoveTrackOptions : BackgroundAudioCallbacks {
	var trackId: String
}
