/*
 * Options for setting the loop mode, given as a string, with the shared callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface SetLoopModeOptions : BackgroundAudioCallbacks {
	var loopMode: String
}
