package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray

/**
 * tracks is required; tracksPayloadJson and startIndex are nullable and may be absent.
 */
open interface SetPlaylistOptions : BackgroundAudioCallbacks {
	open var tracks: UTSArray<BackgroundAudioTrack>
	open var tracksPayloadJson: String?
	open var startIndex: Number?
}
