/*
 * Error shape given to fail callbacks: a uni error with a numeric code and optional details.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uniapp.IUniError

interface BackgroundAudioFail : IUniError {
  override var errCode: Number
  var details: Any? // 可选的附加信息，用于描述错误
}
