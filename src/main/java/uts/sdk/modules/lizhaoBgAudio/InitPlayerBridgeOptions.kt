/*
 * Holds the player's init settings as a UTS object, each optional and null by default, plus
 * success, fail and complete callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * The success and complete callbacks here take Any?, unlike the Any used by
 * BackgroundAudioCallbacks.
 */
open class InitPlayerBridgeOptions(
    var debug: Boolean? = null,
    var preloadNext: Boolean? = null,
    var preloadNextTime: Number? = null,
    var nextTrackTimeout: Number? = null,
    var autoRecover: Boolean? = null,
    var autoRegisterRemoteCommand: Boolean? = null,
    var notificationActions: UTSArray<String>? = null,
    var success: ((result: Any?) -> Unit)? = null,
    var fail: ((err: BackgroundAudioFail) -> Unit)? = null,
    var complete: ((result: Any?) -> Unit)? = null
) : UTSObject()
