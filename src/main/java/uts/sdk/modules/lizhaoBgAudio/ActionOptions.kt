/*
 * Holds the optional success, fail and complete callbacks passed to module calls; fail receives a
 * BackgroundAudioFail.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSObject

open class ActionOptions (
  /**
   * 成功回调
   */
  open var success: ((res: Any?) -> Unit)? = null,
  /**
   * 失败回调
   */
  open var fail: ((res: BackgroundAudioFail) -> Unit)? = null,
  /**
   * 结束回调
   */
  open var complete: ((res: Any?) -> Unit)? = null
) : UTSObject() {
}
