/*
 * Declares the init settings as interface properties on top of BackgroundAudioCallbacks, so an
 * implementation carries both settings and callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

import io.dcloud.uts.UTSArray

interface InitPlayerOptions : BackgroundAudioCallbacks {
    var debug: Boolean?
    var preloadNext: Boolean?
    var preloadNextTime: Number?
    var nextTrackTimeout: Number?
    var autoRecover: Boolean?
    var autoRegisterRemoteCommand: Boolean?
    var notificationActions: UTSArray<String>?
}
