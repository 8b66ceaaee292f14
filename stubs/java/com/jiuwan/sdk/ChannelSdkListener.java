// Stand-in for the channel SDK (com.jiuwan.sdk), a sign-in service that can't be had here.
package com.jiuwan.sdk;

import java.util.HashMap;

/** Receives the channel's results; status 0 is a finished login. */
public interface ChannelSdkListener {
    void onResult(int statusCode, String reason, HashMap<String, Object> map);
}
