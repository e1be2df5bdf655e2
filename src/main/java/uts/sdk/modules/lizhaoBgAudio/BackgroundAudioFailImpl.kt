/*
 * Builds a failure whose message is looked up in backgroundAudioErrors by errCode.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uniapp.UniError

open class BackgroundAudioFailImpl (
  override var errCode: Number,
  override var details: Any? = null
) : UniError(), BackgroundAudioFail {
  /**
   * Codes with no entry get an empty message, and details is also stored as the error's data.
   */
  init {
    this.setErrSubject(uniErrorSubject)
    this.setErrMsg(backgroundAudioErrors.get(this.errCode) ?: "")
    this.setData(details)
  }
}
