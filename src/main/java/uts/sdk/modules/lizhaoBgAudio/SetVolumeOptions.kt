/*
 * Contract for a volume request: an optional volume added to the inherited callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface SetVolumeOptions : BackgroundAudioCallbacks {
	var volume: Number?
}
