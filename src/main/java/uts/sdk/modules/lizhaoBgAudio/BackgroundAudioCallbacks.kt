package uts.sdk.modules.lizhaoBgAudio

/**
 * Unlike ActionOptions, all three callbacks here are non-null and must be supplied.
 */
interface BackgroundAudioCallbacks {
  /**
   * 成功回调
   */
  var success: ((res: Any?) -> Unit)

  /**
   * 失败回调
   */
  var fail: ((res: BackgroundAudioFail) -> Unit)

  /**
   * 结束回调
   */
  var complete: ((res: Any?) -> Unit)
}
