package uts.lizhaobackgroundaudio;

public final class R {
    private R() {}
}
