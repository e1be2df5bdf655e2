/*
 * Holds the options and callbacks for starting the player as plain mutable properties, each
 * starting as null, so a caller fills in only the ones it needs and the rest stay unset.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray

internal open class InitPlayerOptionsImpl : InitPlayerOptions {
	override var debug: Boolean? = null
	override var preloadNext: Boolean? = null
	override var preloadNextTime: Number? = null
	override var nextTrackTimeout: Number? = null
	override var autoRecover: Boolean? = null
	override var autoRegisterRemoteCommand: Boolean? = null
	override var notificationActions: UTSArray<String>? = null
	override var success: ((res: Any) -> Unit)? = null
	override var fail: ((err: BackgroundAudioFail) -> Unit)? = null
	override var complete: ((res: Any) -> Unit)? = null
}
