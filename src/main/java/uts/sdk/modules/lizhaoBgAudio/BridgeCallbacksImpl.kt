/*
 * Concrete BackgroundAudioCallbacks holder whose success, fail and complete callbacks all start
 * null.
 */
package uts.sdk.modules.lizhaoBgAudio

open class BridgeCallbacksImpl : BackgroundAudioCallbacks {
    override var success: ((result: Any) -> Unit)? = null
    override var fail: ((err: BackgroundAudioFail) -> Unit)? = null
    override var complete: ((result: Any) -> Unit)? = null
}
