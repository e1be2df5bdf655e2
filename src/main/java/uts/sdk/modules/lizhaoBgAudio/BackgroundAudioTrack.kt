/*
 * Describes one playable track: id, url and title are required strings, while singer, album,
 * cover, duration hint, headers and extras may be null.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BackgroundAudioTrack(
    @JsonNotNull
    var id: String,
    @JsonNotNull
    var url: String,
    @JsonNotNull
    var title: String,
    var singer: String? = null,
    var album: String? = null,
    var cover: String? = null,
    var durationHint: Number? = null,
    var headers: Any? = null,
    var extras: Any? = null
) : UTSObject()
