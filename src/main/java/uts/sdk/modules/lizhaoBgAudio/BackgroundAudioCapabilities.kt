/*
 * Describes which background-audio features are available. The boolean flags default to false,
 * while sessionLevel, platform and adapter must be supplied, and every field is marked
 * JsonNotNull.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BackgroundAudioCapabilities (
  @JsonNotNull
  open var supported: Boolean = false,
  @JsonNotNull
  open var sessionLevel: String,
  @JsonNotNull
  open var backgroundAudio: Boolean = false,
  @JsonNotNull
  open var mediaSession: Boolean = false,
  @JsonNotNull
  open var remoteCommand: Boolean = false,
  @JsonNotNull
  open var queue: Boolean = false,
  @JsonNotNull
  open var playbackRate: Boolean = false,
  @JsonNotNull
  open var volume: Boolean = false,
  @JsonNotNull
  open var platform: String,
  @JsonNotNull
  open var adapter: String,
  @JsonNotNull
  open var requiresCustomBase: Boolean = false
) : UTSObject() {
  /**
   * 能力探测结果
   */
}
