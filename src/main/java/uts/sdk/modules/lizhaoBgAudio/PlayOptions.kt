/*
 * Play request options, which add an optional start position to the shared callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface PlayOptions : BackgroundAudioCallbacks {
	var startPosition: Number?
}
