package uts.sdk.modules.lizhaoBgAudio

/**
 * Inherits the required success, fail and complete callbacks. track is also required.
 */
interface AppendTrackOptions : BackgroundAudioCallbacks {
  /**
   * 追加曲目
   */
  var track: BackgroundAudioTrack
}
