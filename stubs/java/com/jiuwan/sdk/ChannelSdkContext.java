// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
package com.jiuwan.sdk;

import android.app.Activity;

/** Keeps the listener that the channel's results are reported to. */
public class ChannelSdkContext {
    static ChannelSdkListener listener;

    public static void init(Activity activity, ChannelSdkListener sdkListener) {
        listener = sdkListener;
    }
}
