/*
 * Holds one snapshot of the player as a UTS object: the playback status, the current track,
 * timing, rate, volume, loop mode and queue position.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Every field except currentTrack has a non-null type, and initialized and backgroundActive
 * default to false.
 */
open class BackgroundAudioPlayerState(
    @JsonNotNull
    var initialized: Boolean = false,
    @JsonNotNull
    var status: String,
    var currentTrack: BackgroundAudioTrack? = null,
    @JsonNotNull
    var currentTime: Number,
    @JsonNotNull
    var duration: Number,
    @JsonNotNull
    var buffered: Number,
    @JsonNotNull
    var playbackRate: Number,
    @JsonNotNull
    var volume: Number,
    @JsonNotNull
    var loopMode: String,
    @JsonNotNull
    var queueIndex: Number,
    @JsonNotNull
    var queueLength: Number,
    @JsonNotNull
    var backgroundActive: Boolean = false
) : UTSObject()
