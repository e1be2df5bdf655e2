package uts.lizhaobackgroundaudio

// 真实实现位于模块包内。
class BackgroundAudioForegroundService : uts.sdk.modules.lizhaoBgAudio.BackgroundAudioForegroundService() {
}
