// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
package com.jiuwan.sdk;

import android.app.Activity;

/** Keeps the game's main activity, on which the channel's dialogs show. */
public class ChannelSdk {
    private static final ChannelSdk instance = new ChannelSdk();
    Activity mainActivity;

    public static ChannelSdk getInstance() {
        return instance;
    }

    public void initMainActivity(Activity activity) {
        mainActivity = activity;
    }
}
