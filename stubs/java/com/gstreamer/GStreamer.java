/*
 * Stand-in for com.gstreamer.GStreamer, the GStreamer for Android runtime's Java entry point,
 * which can't be had here. MediaPlayer.Init calls init(Context) before it opens any media; the
 * native player stand-in (stubs/native) needs no set-up, so init only checks its argument.
 */
package com.gstreamer;

import android.content.Context;

public final class GStreamer {
    private GStreamer() {
    }

    public static void init(Context context) throws Exception {
        if (context == null)
            throw new Exception("GStreamer needs a context");
    }
}
