// Stand-in for the WebRTC media engine (org.webrtc, libjingle), whose native library cannot load here.
package org.webrtc;

/** Holder of the EGL context that renderers and hardware codecs share. */
public class EglBase {
    /** The shared context. */
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
