/*
 * Playlist options with typed tracks, an optional payload string and an optional start index.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray

interface SetPlaylistOptions : BackgroundAudioCallbacks {
	var tracks: UTSArray<BackgroundAudioTrack>
	var tracksPayloadJson: String?
	var startIndex: Number?
}
