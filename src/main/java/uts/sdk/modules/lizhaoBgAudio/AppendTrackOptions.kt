package uts.sdk.modules.lizhaoBgAudio

/**
 * Inherits the optional success, fail and complete callbacks. track is required.
 */
interface AppendTrackOptions : BackgroundAudioCallbacks {
  /**
   * 追加曲目
   */
  var track: BackgroundAudioTrack
}
