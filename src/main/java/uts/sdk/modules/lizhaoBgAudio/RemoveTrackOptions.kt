package uts.sdk.modules.lizhaoBgAudio

/**
 * trackId is required and non-null, unlike the inherited optional callbacks.
 */
open interface RemoveTrackOptions : BackgroundAudioCallbacks {
	open var trackId: String
}
