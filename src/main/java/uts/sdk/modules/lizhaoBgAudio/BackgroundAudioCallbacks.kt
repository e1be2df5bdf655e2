package uts.sdk.modules.lizhaoBgAudio

/**
 * As in ActionOptions, all three callbacks may be null, so callers may leave out any of them.
 */
interface BackgroundAudioCallbacks {
  /**
   * 成功回调
   */
  var success: ((res: Any) -> Unit)?

  /**
   * 失败回调
   */
  var fail: ((res: BackgroundAudioFail) -> Unit)?

  /**
   * 结束回调
   */
  var complete: ((res: Any) -> Unit)?
}
