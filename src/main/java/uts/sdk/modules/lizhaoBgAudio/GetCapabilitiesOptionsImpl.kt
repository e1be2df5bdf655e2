/*
 * Implements GetCapabilitiesOptions by taking the three callbacks as constructor arguments and
 * storing them in its own mutable properties.
 */
package uts.sdk.modules.lizhaoBgAudio

open class GetCapabilitiesOptionsImpl(
    success: ((result: Any) -> Unit)? = null,
    fail: ((err: BackgroundAudioFail) -> Unit)? = null,
    complete: ((result: Any) -> Unit)? = null
) : GetCapabilitiesOptions {
    override var success: ((result: Any) -> Unit)? = null
    override var fail: ((err: BackgroundAudioFail) -> Unit)? = null
    override var complete: ((result: Any) -> Unit)? = null

    /**
     * Assigns only non-null arguments, so an omitted callback stays null and can be set
     * afterwards.
     */
    init {
        if (success != null) {
            this.success = success
        }
        if (fail != null) {
            this.fail = fail
        }
        if (complete != null) {
            this.complete = complete
        }
    }
}
