/*
 * Options type carrying only the BackgroundAudioCallbacks callbacks, with no fields of its own.
 */
package uts.sdk.modules.lizhaoBgAudio

interface GetPlayerStateOptions : BackgroundAudioCallbacks
