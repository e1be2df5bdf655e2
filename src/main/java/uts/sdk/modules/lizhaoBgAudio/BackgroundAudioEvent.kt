/*
 * One module-level event: a name, an optional payload and a numeric timestamp.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BackgroundAudioEvent (
  @JsonNotNull
  open var name: String,
  open var payload: Any? = null,
  @JsonNotNull
  open var timestamp: Number
) : UTSObject() {
  /**
   * 模块级事件数据
   */
}
