/*
 * Contract for a skip-to-index request: a required numeric index plus the inherited callbacks.
 */
package uts.sdk.modules.lizhaoBgAudio

interface SkipToIndexOptions : BackgroundAudioCallbacks {
	var index: Number
}
