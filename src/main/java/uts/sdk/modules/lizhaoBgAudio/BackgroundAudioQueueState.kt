/*
 * Pairs a queue's track list with the current track's index, as one UTS object.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class BackgroundAudioQueueState(
    @JsonNotNull
    var tracks: UTSArray<BackgroundAudioTrack>,
    @JsonNotNull
    var currentIndex: Number
) : UTSObject()
