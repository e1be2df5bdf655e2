package uts.sdk.modules.lizhaoBgAudio

open interface SetLoopModeOptions : BackgroundAudioCallbacks {
	/**
	 * loopMode is a required String; this type does not limit its values.
	 */
	open var loopMode: String
}
