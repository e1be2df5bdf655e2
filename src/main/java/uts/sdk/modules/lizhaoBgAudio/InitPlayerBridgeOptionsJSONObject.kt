/*
 * Holds the same init settings as a UTSJSONObject subclass whose properties are all nullable and
 * open, so a subclass can override each one.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InitPlayerBridgeOptionsJSONObject : UTSJSONObject() {
    open var debug: Boolean? = null
    open var preloadNext: Boolean? = null
    open var preloadNextTime: Number? = null
    open var nextTrackTimeout: Number? = null
    open var autoRecover: Boolean? = null
    open var autoRegisterRemoteCommand: Boolean? = null
    open var notificationActions: UTSArray<String>? = null
    /**
     * The callbacks are untyped UTSCallback values here rather than the typed function types used
     * in InitPlayerBridgeOptions.
     */
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
